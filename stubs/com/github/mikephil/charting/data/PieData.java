// Stand-in for MPAndroidChart's PieData (the library is not served by Maven Central): only the
// members this app calls. The stand-in chart draws no values.
package com.github.mikephil.charting.data;

public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setDrawValues(boolean enabled) {
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
