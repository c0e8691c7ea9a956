// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.data;

/** MPAndroidChart stand-in: one value of a chart, at x. */
public class Entry {
    private float x;
    private float y;

    public Entry() {}
    public Entry(float x, float y) { this.x = x; this.y = y; }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
}
