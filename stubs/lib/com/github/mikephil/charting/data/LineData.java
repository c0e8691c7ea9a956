// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** MPAndroidChart stand-in: the lines of a line chart. */
public class LineData {
    private final List<LineDataSet> mDataSets;

    public LineData(List<LineDataSet> dataSets) {
        mDataSets = new ArrayList<>();
        for (LineDataSet set : dataSets) if (set != null) mDataSets.add(set);
    }

    public List<LineDataSet> getDataSets() { return mDataSets; }
    public int getDataSetCount() { return mDataSets.size(); }
}
