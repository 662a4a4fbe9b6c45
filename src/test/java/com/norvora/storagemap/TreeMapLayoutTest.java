/*
 * Checks a treemap layout under Robolectric by building layouts from integer weights named item0,
 * item1 and so on over a 400 by 300 rectangle, then testing the tiles it assigns and its hit
 * lookup.
 */
package com.norvora.storagemap;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TreeMapLayoutTest {
    // inset() keeps the origin at least at 1, so these are the bounds of a layout at (0, 0, 400, 300)
    private static final Rect LAYOUT_BOUNDS = new Rect(1, 1, 401, 301);

    /**
     * Each weight i is stored under the key "item" + i, and layout runs with all four extra
     * arguments zero.
     */
    private static TreeMapLayout layout(int... weights) {
        TreeMapLayout treemap = new TreeMapLayout();
        for (int i = 0; i < weights.length; i++) treemap.put("item" + i, weights[i]);
        treemap.layout(new Rect(0, 0, 400, 300), 0, 0, 0, 0);
        return treemap;
    }

    @Test
    public void tilesLieInsideBoundsWithoutOverlapAndItemAtFindsThem() {
        TreeMapLayout treemap = layout(500, 300, 120, 50, 20, 8, 2);
        int area = 0;
        for (Object key : treemap.keys()) {
            Rect tile = treemap.getBounds(key);
            area += tile.width() * tile.height();
            assertTrue(key + " " + tile, LAYOUT_BOUNDS.contains(tile));
            assertFalse(tile.isEmpty());
            // The exact centre of a non-empty tile lies inside it, so the hit lookup must return
            // that tile's own key.
            assertEquals(key, treemap.itemAt(tile.exactCenterX(), tile.exactCenterY()));
            for (Object other : treemap.keys()) {
                assertTrue(key == other || !Rect.intersects(tile, treemap.getBounds(other)));
            }
        }
        // With tiles disjoint and inside bounds of the same 400 by 300 size, a total of 120000
        // means they cover the whole area with no gap.
        assertEquals(400 * 300, area);
        // Points outside the bounds, to the upper left and to the right, hit no tile.
        assertNull(treemap.itemAt(-5, -5));
        assertNull(treemap.itemAt(450, 100));
    }

    @Test
    public void singleItemTakesWholeArea() {
        assertEquals(LAYOUT_BOUNDS, layout(7).getBounds("item0"));
    }
}
