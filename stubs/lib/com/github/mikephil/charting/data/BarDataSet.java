// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;
import java.util.List;

/** MPAndroidChart stand-in: bars, with their colours or gradients. */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private GradientColor mGradientColor = null;
    private List<GradientColor> mGradientColors = null;
    private int mBarBorderColor = Color.BLACK;
    private float mBarBorderWidth = 0f;
    private int mBarShadowColor = Color.rgb(215, 215, 215);

    /**
     * Counts no stacked values, unlike the library's constructor, which tallies stack sizes and
     * stacked entries.
     */
    public BarDataSet(List<BarEntry> entries, String label) { super(entries, label); }

    @Override public GradientColor getGradientColor() { return mGradientColor; }
    public void setGradientColor(int startColor, int endColor) { mGradientColor = new GradientColor(startColor, endColor); }
    @Override public List<GradientColor> getGradientColors() { return mGradientColors; }
    public void setGradientColors(List<GradientColor> gradientColors) { mGradientColors = gradientColors; }
    @Override public GradientColor getGradientColor(int index) { return mGradientColors.get(index % mGradientColors.size()); }
    @Override public int getBarBorderColor() { return mBarBorderColor; }
    public void setBarBorderColor(int color) { mBarBorderColor = color; }
    @Override public float getBarBorderWidth() { return mBarBorderWidth; }
    public void setBarBorderWidth(float width) { mBarBorderWidth = width; }
    @Override public int getBarShadowColor() { return mBarShadowColor; }
}
