// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.data;

/** MPAndroidChart stand-in: one bar. */
public class BarEntry extends Entry {
    public BarEntry(float x, float y) { super(x, y); }
}
