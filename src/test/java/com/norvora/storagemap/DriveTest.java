package com.norvora.storagemap;

import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static com.norvora.storagemap.FolderSizerTest.runningTask;
import static com.norvora.storagemap.TestSupport.makeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;
    private File inner;
    private Drive drive;

    @Before
    public void scanTree() throws Exception {
        root = temp.newFolder("root");
        inner = new File(root, "zqa/zqb");
        makeFile(new File(inner, "deep.bin"), 2);
        makeFile(new File(root, "zqa/top.bin"), 3);
        drive = new Drive(null, root, RuntimeEnvironment.getApplication());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        drive.scanInBackground(() -> { }, new ProgressBar(RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Drive withSpace(final long total, final long free) {
        File root = new File("/volume") {
            @Override
            public long getTotalSpace() {
                return total;
            }

            @Override
            public long getFreeSpace() {
                return free;
            }
        };
        return new Drive(null, root, RuntimeEnvironment.getApplication());
    }

    @Test
    public void percentTextIsUsedShareAndHundredForZeroTotal() {
        assertEquals("25%", withSpace(120, 90).getPercentText());
        assertEquals("100%", withSpace(0, 0).getPercentText());
    }

    @Test
    public void delete2RefreshesParentsAndFailsWhenNothingIsDeleted() {
        assertEquals(5, drive.sizeOf(root));
        assertTrue(drive.delete2(new File(inner, "deep.bin"), runningTask()));
        assertEquals(3, drive.sizeOf(root));
        assertEquals(1, drive.countOf(root));
        assertEquals(0, drive.countOf(inner));

        assertFalse(drive.delete2(new File(inner, "missing.bin"), runningTask()));
    }

    @Test
    public void filterAndClearFilterChooseWhichSizesAreRead() {
        drive.filter("DEEP", runningTask());
        assertEquals(2, drive.sizeOf(root));
        assertEquals(1, drive.countOf(root));
        drive.clearFilter();
        assertEquals(5, drive.sizeOf(root));
        assertEquals(2, drive.countOf(root));
    }

    @Test
    public void matchesFilterLooksAtWholePath() {
        assertTrue(drive.matchesFilter(new File(root, "anything")));
        drive.filter("zqb", runningTask());
        assertTrue(drive.matchesFilter(new File(inner, "deep.bin")));
        assertFalse(drive.matchesFilter(new File(root, "zqa/top.bin")));
    }
}
