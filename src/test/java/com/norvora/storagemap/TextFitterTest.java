package com.norvora.storagemap;

import android.graphics.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TextFitterTest {
    private final Paint paint = new Paint();
    private final Rect fitted = new Rect();

    @Test
    public void labelThatFitsKeepsItsTextInsideTile() {
        Rect tile = new Rect(10, 20, 410, 120);
        StringBuilder label = new StringBuilder("Music");
        assertNotNull(TextFitter.fitTextTruncated(paint, label, tile, fitted));
        assertEquals("Music", label.toString());
        assertTrue(tile.contains(fitted));
    }

    @Test
    public void longLabelIsAbbreviatedInTheMiddle() {
        StringBuilder label = new StringBuilder("holiday_pictures_from_the_mountains_2019.zip");
        assertNotNull(TextFitter.fitTextTruncated(paint, label, new Rect(0, 0, 60, 40), fitted));
        String text = label.toString();
        assertTrue(text, text.startsWith("hol") && text.contains("...") && text.endsWith("ip"));
        assertFalse(text, text.contains("mountains"));
    }

    @Test
    public void sizeTextThatCannotFitOrIsBlankGivesNull() {
        assertNull(TextFitter.fitText(paint, "12.5 Mb", new Rect(0, 0, 3, 3), fitted));
        assertNull(TextFitter.fitText(paint, " ", new Rect(0, 0, 60, 40), fitted));
    }

    @Test
    public void abbreviateMiddleKeepsBothEnds() {
        assertEquals("abcdefg...nopqrst", TextUtils.abbreviateMiddle("abcdefghijklmnopqrst", 6));
    }
}
