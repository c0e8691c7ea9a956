// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.ArrayList;
import java.util.List;

/** MPAndroidChart stand-in: the data sets of a bar chart and the bars' width (in x units). */
public class BarData {
    private final List<IBarDataSet> mDataSets;
    private float mBarWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) { mDataSets = new ArrayList<>(dataSets); }
    public BarData(IBarDataSet... dataSets) { mDataSets = new ArrayList<>(java.util.Arrays.asList(dataSets)); }

    public List<IBarDataSet> getDataSets() { return mDataSets; }
    public int getDataSetCount() { return mDataSets.size(); }
    public IBarDataSet getDataSetByIndex(int index) { return mDataSets.get(index); }
    public void setBarWidth(float width) { mBarWidth = width; }
    public float getBarWidth() { return mBarWidth; }
}
