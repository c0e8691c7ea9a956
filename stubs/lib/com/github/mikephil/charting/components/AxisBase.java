// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import com.github.mikephil.charting.formatter.ValueFormatter;
import java.util.ArrayList;
import java.util.List;

/** MPAndroidChart stand-in: an axis's range, lines, labels and limit lines. */
public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter mAxisValueFormatter;
    protected int mGridColor = Color.GRAY;
    protected float mGridLineWidth = 1f;
    protected int mAxisLineColor = Color.GRAY;
    protected float mAxisLineWidth = 1f;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected int mLabelCount = 6;
    protected boolean mForceLabels = false;
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    protected float mGranularity = 1f;
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;
    protected final List<LimitLine> mLimitLines = new ArrayList<>();

    public void setValueFormatter(ValueFormatter f) { mAxisValueFormatter = f; }
    /**
     * Returns null until a formatter is set, unlike the library, whose getter creates a default
     * axis formatter when none is set.
     */
    public ValueFormatter getValueFormatter() { return mAxisValueFormatter; }
    public void setGridColor(int color) { mGridColor = color; }
    /**
     * Stores the width as given, where the library converts it from dp to pixels; setAxisLineWidth
     * does the same.
     */
    public void setGridLineWidth(float width) { mGridLineWidth = width; }
    public void setAxisLineWidth(float width) { mAxisLineWidth = width; }
    public int getGridColor() { return mGridColor; }
    public float getGridLineWidth() { return mGridLineWidth; }
    public int getAxisLineColor() { return mAxisLineColor; }
    public float getAxisLineWidth() { return mAxisLineWidth; }
    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public void setDrawAxisLine(boolean enabled) { mDrawAxisLine = enabled; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }
    public boolean isDrawAxisLineEnabled() { return mDrawAxisLine; }
    public void setLabelCount(int count, boolean force) { mLabelCount = Math.max(2, Math.min(25, count)); mForceLabels = force; }
    public int getLabelCount() { return mLabelCount; }
    public void setAxisMinimum(float min) { mCustomAxisMin = true; mAxisMinimum = min; }
    public float getAxisMinimum() { return mAxisMinimum; }
    public void setGranularity(float granularity) { mGranularity = granularity; }
    public float getGranularity() { return mGranularity; }
    public void setAxisMaximum(float max) { mCustomAxisMax = true; mAxisMaximum = max; }
    public void resetAxisMinimum() { mCustomAxisMin = false; }
    public void resetAxisMaximum() { mCustomAxisMax = false; }
    public void addLimitLine(LimitLine l) { mLimitLines.add(l); }
    public void removeAllLimitLines() { mLimitLines.clear(); }
    public List<LimitLine> getLimitLines() { return mLimitLines; }

    /** Sets the range from the data, unless a custom minimum or maximum is set. */
    public void calculate(float dataMin, float dataMax) {
        if (!mCustomAxisMin) mAxisMinimum = dataMin;
        if (!mCustomAxisMax) mAxisMaximum = dataMax;
        // An empty or inverted range only raises the maximum by 1 here, while the library widens a
        // zero range by 1 on both sides.
        if (mAxisMaximum <= mAxisMinimum) mAxisMaximum = mAxisMinimum + 1f;
    }

    /** The label of value: the formatter's, or the value itself. */
    public String getFormattedLabel(float value) {
        return mAxisValueFormatter != null ? mAxisValueFormatter.getAxisLabel(value, this) : String.valueOf(Math.round(value));
    }
}
