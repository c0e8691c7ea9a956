// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.Transformer;

/** MPAndroidChart stand-in: what a bar renderer reads from its chart. */
public interface BarDataProvider {
    BarData getBarData();
    Transformer getTransformer(YAxis.AxisDependency axis);
    boolean isInverted(YAxis.AxisDependency axis);
    boolean isDrawBarShadowEnabled();
}
