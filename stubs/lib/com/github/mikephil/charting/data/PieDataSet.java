// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.data;

import java.util.List;

/** MPAndroidChart stand-in: the slices of a pie. */
public class PieDataSet extends DataSet<PieEntry> {
    public PieDataSet(List<PieEntry> entries, String label) { super(entries, label); }
}
