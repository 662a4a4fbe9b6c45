package com.norvora.storagemap;

import android.os.AsyncTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.HashMap;

import static com.norvora.storagemap.TestSupport.makeFile;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FolderSizerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final HashMap<File, Integer> counts = new HashMap<>();
    private final SizeCache sizes = new SizeCache();

    static AsyncTask<Void, Void, Void> runningTask() {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        };
    }

    private long size(File folder, FileFilter filter) {
        return FolderSizer.folderSize(folder, true, counts, null, sizes, filter, false, runningTask());
    }

    @Test
    public void sizesAreInKbAndFilesUnderOneKbCountAsNothing() throws Exception {
        File root = temp.newFolder("root");
        makeFile(new File(root, "two.bin"), 2);
        new File(root, "small.txt").createNewFile();
        Files.write(new File(root, "small.txt").toPath(), new byte[1023]);
        File sub = new File(root, "sub");
        makeFile(new File(sub, "three.bin"), 3);

        assertEquals(5, size(root, null));
        assertEquals(2, counts.get(root).intValue());
        assertEquals(3L, sizes.getSizeFor(sub).longValue());
        assertEquals(1, counts.get(sub).intValue());
    }

    @Test
    public void symbolicLinkIsSkippedNotFollowed() throws Exception {
        File root = temp.newFolder("root");
        File elsewhere = temp.newFolder("elsewhere");
        makeFile(new File(elsewhere, "big.bin"), 50);
        makeFile(new File(root, "own.bin"), 4);
        Files.createSymbolicLink(new File(root, "link").toPath(), elsewhere.toPath());

        assertEquals(4, size(root, null));
        assertEquals(1, counts.get(root).intValue());
    }

    @Test
    public void filteredPassKeepsMatchingFilesAndWholeMatchingFolders() throws Exception {
        File root = temp.newFolder("root");
        makeFile(new File(root, "keep.txt"), 2);
        makeFile(new File(root, "drop.txt"), 3);
        makeFile(new File(root, "keepers/anything.bin"), 4);
        makeFile(new File(root, "other/drop.bin"), 5);

        assertEquals(6, size(root, f -> f.getName().contains("keep")));
        assertEquals(2, counts.get(root).intValue());
    }

    @Test
    public void formatSizeSwitchesUnitsAtKbAndMbBoundaries() {
        assertEquals("1,023 kb", FolderSizer.formatSize(1023));
        assertEquals("1 Mb", FolderSizer.formatSize(1024));
        assertEquals("1.5 Mb", FolderSizer.formatSize(1536));
        assertEquals("1 Gb", FolderSizer.formatSize(1048576));
    }

    @Test
    public void extensionIsTextAfterLastDotOrWholeName() {
        assertEquals("gz", FolderSizer.getExtension(new File("/x/a.tar.gz")));
        assertEquals("README", FolderSizer.getExtension(new File("/x/README")));
    }
}
