// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** MPAndroidChart stand-in: a data set's bars as left, top, right, bottom values, four floats a bar. */
public class BarBuffer {
    public final float[] buffer;
    protected int index = 0;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    protected float mBarWidth = 1f;
    protected boolean mInverted = false;
    protected int mDataSetIndex = 0;

    public BarBuffer(int size) { buffer = new float[size]; }

    public void setPhases(float phaseX, float phaseY) { this.phaseX = phaseX; this.phaseY = phaseY; }
    public void setDataSet(int index) { mDataSetIndex = index; }
    public void setInverted(boolean inverted) { mInverted = inverted; }
    public void setBarWidth(float barWidth) { mBarWidth = barWidth; }
    public int size() { return index; }

    public void feed(IBarDataSet data) {
        index = 0;
        int count = (int) Math.ceil(data.getEntryCount() * phaseX);
        float half = mBarWidth / 2f;
        // Each entry gives one rectangle here, even a stacked one, whereas MPAndroidChart splits a
        // stacked entry into one rectangle per stacked value.
        for (int i = 0; i < count && index + 3 < buffer.length; i++) {
            BarEntry e = data.getEntryForIndex(i);
            float y = e.getY() * phaseY;
            float top = y >= 0 ? y : 0f;
            float bottom = y <= 0 ? y : 0f;
            buffer[index++] = e.getX() - half;
            buffer[index++] = mInverted ? bottom : top;
            buffer[index++] = e.getX() + half;
            buffer[index++] = mInverted ? top : bottom;
        }
    }
}
