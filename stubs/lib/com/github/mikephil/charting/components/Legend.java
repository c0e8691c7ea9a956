// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/** MPAndroidChart stand-in: the legend under a chart, from custom entries. */
public class Legend extends ComponentBase {
    public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }

    private final List<LegendEntry> mEntries = new ArrayList<>();
    private float mXEntrySpace = 6f;

    public void setCustom(List<LegendEntry> entries) { mEntries.clear(); mEntries.addAll(entries); }
    public List<LegendEntry> getEntries() { return mEntries; }
    /** The space between two entries, in dp. */
    public void setXEntrySpace(float space) { mXEntrySpace = space; }
    public float getXEntrySpace() { return mXEntrySpace; }
}
