// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

/** MPAndroidChart stand-in: a ring of slices, each sweeping its share of the total, around a hole. */
public class PieChart extends Chart {
    private PieData mData;
    /**
     * Entry labels and the transparent circle alpha are only stored; this stub draws neither the
     * labels nor the transparent circle that MPAndroidChart draws.
     */
    private boolean mDrawEntryLabels = true;
    private int mTransparentCircleAlpha = 100;
    private float mHoleRadiusPercent = 50f;
    private int mHoleColor = Color.WHITE;
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircle = new RectF();

    public PieChart(Context context) { super(context); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(PieData data) { mData = data; invalidate(); }
    public PieData getData() { return mData; }
    public void setDrawEntryLabels(boolean enabled) { mDrawEntryLabels = enabled; }
    public void setTransparentCircleAlpha(int alpha) { mTransparentCircleAlpha = alpha; }
    /** In percent of the radius. */
    public void setHoleRadius(float percent) { mHoleRadiusPercent = percent; }
    public void setHoleColor(int color) { mHoleColor = color; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        PieDataSet set = mData.getDataSet();
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) total += Math.max(0f, set.getEntryForIndex(i).getValue());
        if (total <= 0f) return;
        float size = Math.min(getWidth(), getHeight() - legendHeight());
        float radius = size / 2f;
        float cx = getWidth() / 2f, cy = radius;
        mCircle.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Drawn in a layer, so a transparent hole can clear the middle of the ring.
        int layer = canvas.saveLayer(null, null);
        float start = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = 360f * Math.max(0f, set.getEntryForIndex(i).getValue()) / total * mAnimator.getPhaseY();
            mSlicePaint.setColor(set.getColor(i));
            canvas.drawArc(mCircle, start, sweep, true, mSlicePaint);
            start += sweep;
        }
        mSlicePaint.setColor(mHoleColor);
        if (Color.alpha(mHoleColor) > 0) {
            canvas.drawCircle(cx, cy, radius * mHoleRadiusPercent / 100f, mSlicePaint);
        } else {
            mSlicePaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
            canvas.drawCircle(cx, cy, radius * mHoleRadiusPercent / 100f, mSlicePaint);
            mSlicePaint.setXfermode(null);
        }
        canvas.restoreToCount(layer);
        drawLegend(canvas);
        drawDescription(canvas);
    }
}
