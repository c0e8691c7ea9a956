// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;
import java.util.ArrayList;
import java.util.List;

/** MPAndroidChart stand-in: a labelled list of entries, with their colours. */
public abstract class DataSet<T extends Entry> {
    protected List<T> mEntries;
    private final String mLabel;
    protected List<Integer> mColors = new ArrayList<>();
    private boolean mDrawValues = true;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private ValueFormatter mValueFormatter;

    public DataSet(List<T> entries, String label) {
        mEntries = entries != null ? entries : new ArrayList<>();
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public String getLabel() { return mLabel; }
    public void setValueFormatter(ValueFormatter f) { mValueFormatter = f; }
    public ValueFormatter getValueFormatter() { return mValueFormatter; }
    public int getEntryCount() { return mEntries.size(); }
    public T getEntryForIndex(int index) { return mEntries.get(index); }
    public List<T> getValues() { return mEntries; }
    public List<Integer> getColors() { return mColors; }
    public int getColor() { return mColors.get(0); }
    /** Colours repeat when there are more entries than colours. */
    public int getColor(int index) { return mColors.get(index % mColors.size()); }
    public void setColors(List<Integer> colors) { mColors = new ArrayList<>(colors); }
    public void setColor(int color) { mColors = new ArrayList<>(); mColors.add(color); }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public void setAxisDependency(YAxis.AxisDependency dependency) { mAxisDependency = dependency; }
    public YAxis.AxisDependency getAxisDependency() { return mAxisDependency; }

    /**
     * Starts from zero, so entries that are all below zero give 0, where the library gives their
     * largest y.
     */
    public float getYMax() { float m = 0f; for (T e : mEntries) m = Math.max(m, e.getY()); return m; }
    public float getXMin() { float m = Float.MAX_VALUE; for (T e : mEntries) m = Math.min(m, e.getX()); return mEntries.isEmpty() ? 0f : m; }
    public float getXMax() { float m = -Float.MAX_VALUE; for (T e : mEntries) m = Math.max(m, e.getX()); return mEntries.isEmpty() ? 0f : m; }
}
