// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * MPAndroidChart stand-in: the base of the charts. It lays out the content rectangle, animates the
 * phases and draws the description and the legend plainly on the Canvas.
 */
public abstract class Chart extends ViewGroup {
    protected Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final ChartAnimator mAnimator = new ChartAnimator(animation -> postInvalidate());
    protected boolean mTouchEnabled = true;
    protected float mExtraBottomOffset = 0f;
    protected boolean mDoubleTapToZoomEnabled = true;
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) { this(context, null); }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public Description getDescription() { return mDescription; }
    /** Null draws no description. */
    public void setDescription(Description desc) { mDescription = desc; }
    public Legend getLegend() { return mLegend; }
    public ChartAnimator getAnimator() { return mAnimator; }
    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }
    /**
     * The touch and double-tap zoom flags are only stored; this stub handles no touch, while
     * MPAndroidChart pans, zooms and highlights on touch.
     */
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    /** In dp. */
    public void setExtraBottomOffset(float offset) { mExtraBottomOffset = offset; }
    /**
     * Returns the dp value as it was set, whereas MPAndroidChart converts the offset to pixels
     * when it is set and returns pixels.
     */
    public float getExtraBottomOffset() { return mExtraBottomOffset; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { mDoubleTapToZoomEnabled = enabled; }
    public boolean isDoubleTapToZoomEnabled() { return mDoubleTapToZoomEnabled; }

    public void animateX(int durationMillis, Easing.EasingFunction easing) { mAnimator.animateX(durationMillis, easing); }
    public void animateY(int durationMillis, Easing.EasingFunction easing) { mAnimator.animateY(durationMillis, easing); }
    public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingFunction easingX, Easing.EasingFunction easingY) {
        mAnimator.animateXY(durationMillisX, durationMillisY, easingX, easingY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
    }

    /** The height the legend takes at the bottom, in pixels. */
    protected float legendHeight() {
        if (!mLegend.isEnabled() || mLegend.getEntries().isEmpty()) return 0f;
        return Utils.convertDpToPixel(mLegend.getTextSize()) * 2f;
    }

    protected void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled() || mLegend.getEntries().isEmpty()) return;
        mTextPaint.setTypeface(mLegend.getTypeface());
        mTextPaint.setTextSize(Utils.convertDpToPixel(mLegend.getTextSize()));
        mTextPaint.setColor(mLegend.getTextColor());
        float x = mViewPortHandler.contentLeft();
        float y = getHeight() - mTextPaint.getTextSize() * 0.5f;
        for (LegendEntry entry : mLegend.getEntries()) {
            float form = Utils.convertDpToPixel(entry.formSize);
            mFormPaint.setColor(entry.formColor);
            canvas.drawRect(x, y - form, x + form, y, mFormPaint);
            x += form + Utils.convertDpToPixel(4f);
            if (entry.label != null) {
                canvas.drawText(entry.label, x, y, mTextPaint);
                x += mTextPaint.measureText(entry.label);
            }
            x += Utils.convertDpToPixel(mLegend.getXEntrySpace());
        }
    }

    protected void drawDescription(Canvas canvas) {
        if (mDescription == null || !mDescription.isEnabled() || mDescription.getText().isEmpty()) return;
        mTextPaint.setTextSize(Utils.convertDpToPixel(mDescription.getTextSize()));
        mTextPaint.setColor(mDescription.getTextColor());
        canvas.drawText(mDescription.getText(), getWidth() - mTextPaint.measureText(mDescription.getText()), getHeight() - 4f, mTextPaint);
    }
}
