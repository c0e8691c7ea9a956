// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.model.GradientColor;
import java.util.List;

/** MPAndroidChart stand-in: what a bar renderer reads from a bar data set. */
public interface IBarDataSet {
    YAxis.AxisDependency getAxisDependency();
    int getEntryCount();
    BarEntry getEntryForIndex(int index);
    List<Integer> getColors();
    int getColor();
    int getColor(int index);
    GradientColor getGradientColor();
    List<GradientColor> getGradientColors();
    GradientColor getGradientColor(int index);
    int getBarBorderColor();
    float getBarBorderWidth();
    int getBarShadowColor();
    float getYMax();
    float getXMin();
    float getXMax();
}
