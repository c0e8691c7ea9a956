// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** MPAndroidChart stand-in: maps values (x, y) of one axis dependency to pixels of the content rectangle. */
public class Transformer {
    protected final ViewPortHandler mViewPortHandler;
    private float mXMin = 0f, mXRange = 1f, mYMin = 0f, mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) { mViewPortHandler = viewPortHandler; }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXMin = xChartMin;
        mXRange = deltaX != 0f ? deltaX : 1f;
        mYMin = yChartMin;
        mYRange = deltaY != 0f ? deltaY : 1f;
    }

    private float px(float x) {
        RectF r = mViewPortHandler.getContentRect();
        return r.left + (x - mXMin) / mXRange * r.width();
    }

    private float py(float y) {
        RectF r = mViewPortHandler.getContentRect();
        return r.bottom - (y - mYMin) / mYRange * r.height();
    }

    /** Points given as x, y pairs. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = px(pts[i]);
            pts[i + 1] = py(pts[i + 1]);
        }
    }

    /** A rectangle of values (left/right in x, top/bottom in y). */
    public void rectValueToPixel(RectF r) {
        float left = px(r.left), right = px(r.right), top = py(r.top), bottom = py(r.bottom);
        r.set(left, top, right, bottom);
    }
}
