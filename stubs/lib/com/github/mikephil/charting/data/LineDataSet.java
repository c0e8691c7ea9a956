// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** MPAndroidChart stand-in: a line through its entries, with circles at the values. */
public class LineDataSet extends DataSet<Entry> {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private Mode mMode = Mode.LINEAR;
    private float mLineWidth = 1f;
    private float mCircleRadius = 4f;
    private List<Integer> mCircleColors = new ArrayList<>();
    private int mCircleHoleColor = 0xFFFFFFFF;
    private float[] mDashIntervals = null;

    public LineDataSet(List<Entry> entries, String label) { super(entries, label); }

    public void setMode(Mode mode) { mMode = mode; }
    public Mode getMode() { return mMode; }
    /**
     * Stores the width as given; the library clamps it to 0–10 dp and converts it to pixels.
     */
    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }
    public void setCircleRadius(float radius) { mCircleRadius = radius; }
    public float getCircleRadius() { return mCircleRadius; }
    public void setCircleColor(int color) { mCircleColors = new ArrayList<>(); mCircleColors.add(color); }
    public void setCircleColors(List<Integer> colors) { mCircleColors = new ArrayList<>(colors); }
    public List<Integer> getCircleColors() { return mCircleColors; }
    public void setCircleHoleColor(int color) { mCircleHoleColor = color; }

    /** Draws the line dashed: lineLength on, spaceLength off. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) { mDashIntervals = new float[] { lineLength, spaceLength }; }
    /**
     * enableDashedLine drops its phase, which the library keeps in the DashPathEffect it builds.
     */
    public float[] getDashIntervals() { return mDashIntervals; }
}
