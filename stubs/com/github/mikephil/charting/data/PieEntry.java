// Stand-in for MPAndroidChart's PieEntry (the library is not served by Maven Central): only the
// members this app calls. The stand-in chart draws no entry labels.
package com.github.mikephil.charting.data;

public class PieEntry {
    private final float value;

    public PieEntry(float value, String label) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
