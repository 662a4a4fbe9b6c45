package com.norvora.storagemap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FormattingTest {
    @Test
    public void formatSizeSwitchesUnitsAtKbAndMbBoundaries() {
        assertEquals("1,023 kb", FolderSizer.formatSize(1023));
        assertEquals("1 Mb", FolderSizer.formatSize(1024));
        assertEquals("1.5 Mb", FolderSizer.formatSize(1536));
        assertEquals("1 Gb", FolderSizer.formatSize(1048576));
    }

    private static String percentText(final long total, final long free) {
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
        return new Drive(null, root, RuntimeEnvironment.getApplication()).getPercentText();
    }

    @Test
    public void percentTextIsUsedShareAndHundredForZeroTotal() {
        assertEquals("25%", percentText(120, 90));
        assertEquals("100%", percentText(0, 0));
    }
}
