// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.model;

/** MPAndroidChart stand-in: a bar's gradient from its bottom (start) to its top (end). */
public class GradientColor {
    private int startColor;
    private int endColor;

    public GradientColor(int startColor, int endColor) { this.startColor = startColor; this.endColor = endColor; }

    public int getStartColor() { return startColor; }
    public void setStartColor(int startColor) { this.startColor = startColor; }
    public int getEndColor() { return endColor; }
    public void setEndColor(int endColor) { this.endColor = endColor; }
}
