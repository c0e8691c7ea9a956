// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.components;

/** MPAndroidChart stand-in: a vertical axis, on the left or on the right. */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mAxisDependency;

    public YAxis(AxisDependency position) { mAxisDependency = position; }

    public AxisDependency getAxisDependency() { return mAxisDependency; }
}
