// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** MPAndroidChart stand-in: the chart's size and the rectangle its content is drawn in. */
public class ViewPortHandler {
    protected final RectF mContentRect = new RectF();
    protected float mChartWidth = 0f;
    protected float mChartHeight = 0f;

    /**
     * Leaves the content rectangle as it was until restrainViewPort runs, where the library
     * recomputes it with the current offsets.
     */
    public void setChartDimens(float width, float height) { mChartWidth = width; mChartHeight = height; }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContentRect.set(offsetLeft, offsetTop, mChartWidth - offsetRight, mChartHeight - offsetBottom);
    }

    public RectF getContentRect() { return mContentRect; }
    public float contentTop() { return mContentRect.top; }
    public float contentLeft() { return mContentRect.left; }
    public float contentRight() { return mContentRect.right; }
    public float contentBottom() { return mContentRect.bottom; }
    public boolean isInBoundsLeft(float x) { return mContentRect.left <= x + 1; }
    public boolean isInBoundsRight(float x) { return mContentRect.right >= ((int) (x * 100f)) / 100f - 1; }
}
