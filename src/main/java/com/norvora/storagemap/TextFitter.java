/*
 * Finds the largest text size, growing by a factor of 1.2 from 4, at which a label fits a
 * rectangle, and the origin that centers it horizontally with its top on the rectangle's top. Both
 * methods return null when not even size 4 fits. On success they copy the placed text bounds into
 * labelRect, and the truncating variant shortens an over-wide label in place and starts over.
 */
package com.norvora.storagemap;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;

public class TextFitter {
    public static Pair<Point, Float> fitText(Paint textPaint, String label, Rect parent, Rect labelRect) {
        Pair<Point, Float> best = null;
        Rect test = new Rect();
        Rect local = new Rect();
        float size = 4;
        while(true) {
            textPaint.setTextSize(size);
            textPaint.getTextBounds(label, 0, label.length(), test);

            // Blank text has empty bounds at every size, so it never fits.
            if (test.isEmpty() || test.height() > parent.height() ||
                    test.width() > parent.width()) break;

            // ox and oy cancel the bounds' offset from the baseline origin, so drawing there puts
            // the text's top-left at the parent's top, dx in from the left.
            int dx = (parent.width() - test.width()) / 2;
            int ox = parent.left - test.left + dx;
            int oy = parent.top - test.top;
            local.set(test);

            best = new Pair<>(new Point(ox, oy), size);
            size *= 1.2F;
        }

        if (best != null) {
            local.offset(best.first.x, best.first.y);
            labelRect.set(local);
        }
        return best;
    }

    public static Pair<Point, Float> fitTextTruncated(Paint textPaint, StringBuilder label, Rect parent, Rect labelRect) {
        Pair<Point, Float> best = null;
        Rect test = new Rect();
        Rect local = new Rect();
        float size = 4;
        int maxHeight = (int) (0.7F * parent.height());
        while(true) {
            textPaint.setTextSize(size);
            textPaint.getTextBounds(label.toString(), 0, label.length(), test);

            if (test.isEmpty() || test.height() > parent.height()) break;
            if (test.width() > parent.width()) {
                // Shortening is tried only for labels of at least 10 characters whose text is
                // under 70% of the parent's height; otherwise the last fitting size stands.
                if (label.length() >= 10 && test.height() < maxHeight) {
                    float width = 1F * test.width() / label.length();
                    // Estimates overflowing characters from the average width; 120 px wide text in
                    // a 100 px parent with 12 characters gives 10 px each and adj 2, raised to 3.
                    int adj = (int) ((test.width() - parent.width()) / width);

                    int goal = Math.max(3, adj);
                    label.replace(0, label.length(),
                            TextUtils.abbreviateMiddle(label.toString(), goal));
                    // The caller's builder now holds the shortened text, and sizing restarts at 4.
                    return fitTextTruncated(textPaint, label, parent, labelRect);
                }
                break;
            }

            int dx = (parent.width() - test.width()) / 2;
            int ox = parent.left - test.left + dx;
            int oy = parent.top - test.top;
            local.set(test);

            best = new Pair<>(new Point(ox, oy), size);
            size *= 1.2F;
        }

        if (best != null) {
            local.offset(best.first.x, best.first.y);
            labelRect.set(local);
        }
        return best;
    }
}
