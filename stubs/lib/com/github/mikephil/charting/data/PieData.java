// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.data;

/** MPAndroidChart stand-in: the one data set of a pie chart. */
public class PieData {
    private final PieDataSet mDataSet;

    public PieData(PieDataSet dataSet) { mDataSet = dataSet; }

    public PieDataSet getDataSet() { return mDataSet; }
}
