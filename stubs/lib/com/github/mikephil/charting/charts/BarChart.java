// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * MPAndroidChart stand-in: a bar chart with an x axis and a left and right y axis. It draws the
 * grid, the axis lines, the labels and the limit lines plainly, and the bars through its renderer.
 */
public class BarChart extends Chart implements BarDataProvider {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Transformer mLeftTransformer = new Transformer(mViewPortHandler);
    private final Transformer mRightTransformer = new Transformer(mViewPortHandler);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarChartRenderer mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
    private BarData mData;
    private boolean mDrawBarShadow = false;

    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public BarChartRenderer getRenderer() { return mRenderer; }
    public void setRenderer(BarChartRenderer renderer) { mRenderer = renderer; }
    public void setData(BarData data) { mData = data; invalidate(); }
    public BarData getData() { return mData; }
    public void clear() { mData = null; invalidate(); }

    /**
     * Places the bars of each x index side by side: group i spans fromX + i * groupWidth, where a
     * group is every data set's bar plus barSpace each, and groupSpace.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // With no data this stub returns without a change, whereas MPAndroidChart throws when bars
        // are grouped before data is set.
        if (mData == null) return;
        // Any number of data sets is grouped here, even one, whereas MPAndroidChart throws unless
        // at least two are present.
        int setCount = mData.getDataSetCount();
        float barWidth = mData.getBarWidth();
        float groupWidth = setCount * (barWidth + barSpace) + groupSpace;
        for (int s = 0; s < setCount; s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                set.getEntryForIndex(i).setX(fromX + i * groupWidth + groupSpace / 2f + s * (barWidth + barSpace) + barSpace / 2f + barWidth / 2f);
            }
        }
        invalidate();
    }

    @Override public BarData getBarData() { return mData; }
    @Override public boolean isDrawBarShadowEnabled() { return mDrawBarShadow; }
    /**
     * Always false in this stub, whatever the axis's inverted setting, which MPAndroidChart
     * returns instead.
     */
    @Override public boolean isInverted(YAxis.AxisDependency axis) { return false; }
    @Override public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftTransformer : mRightTransformer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, leftMax = 0f, rightMax = 0f;
        for (IBarDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            if (set.getAxisDependency() == YAxis.AxisDependency.LEFT) leftMax = Math.max(leftMax, set.getYMax());
            else rightMax = Math.max(rightMax, set.getYMax());
        }
        if (xMin > xMax) { xMin = 0f; xMax = 0f; }
        float half = mData.getBarWidth() / 2f;
        mXAxis.calculate(xMin - half, xMax + half);
        // Zero is passed as the least y whatever the data holds, whereas MPAndroidChart passes the
        // data's least y, so negative bars can fall outside this stub's axis range.
        mAxisLeft.calculate(0f, leftMax);
        mAxisRight.calculate(0f, rightMax);

        float textSize = Utils.convertDpToPixel(mXAxis.getTextSize());
        float labelWidth = Utils.convertDpToPixel(32f);
        float bottom = Utils.convertDpToPixel(mExtraBottomOffset) + legendHeight() + (mXAxis.isEnabled() ? textSize * 1.5f : 0f);
        mViewPortHandler.restrainViewPort(mAxisLeft.isEnabled() ? labelWidth : Utils.convertDpToPixel(4f),
            textSize, mAxisRight.isEnabled() ? labelWidth : Utils.convertDpToPixel(4f), bottom);
        float dx = mXAxis.mAxisMaximum - mXAxis.mAxisMinimum;
        mLeftTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, dx, mAxisLeft.mAxisMaximum - mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMinimum);
        mRightTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, dx, mAxisRight.mAxisMaximum - mAxisRight.mAxisMinimum, mAxisRight.mAxisMinimum);

        drawYAxis(canvas, mAxisLeft, mLeftTransformer, true);
        drawYAxis(canvas, mAxisRight, mRightTransformer, false);
        drawXAxis(canvas);
        mRenderer.drawData(canvas);
        drawLimitLines(canvas, mAxisLeft, mLeftTransformer);
        drawLimitLines(canvas, mAxisRight, mRightTransformer);
        drawLegend(canvas);
        drawDescription(canvas);
    }

    private void styleText(AxisBase axis) {
        mTextPaint.setTypeface(axis.getTypeface());
        mTextPaint.setTextSize(Utils.convertDpToPixel(axis.getTextSize()));
        mTextPaint.setColor(axis.getTextColor());
    }

    private void drawYAxis(Canvas canvas, YAxis axis, Transformer trans, boolean left) {
        if (!axis.isEnabled()) return;
        styleText(axis);
        int count = axis.getLabelCount();
        float[] pt = new float[2];
        for (int i = 0; i < count; i++) {
            float value = axis.mAxisMinimum + (axis.mAxisMaximum - axis.mAxisMinimum) * i / (count - 1);
            pt[0] = 0f; pt[1] = value;
            trans.pointValuesToPixel(pt);
            if (axis.isDrawGridLinesEnabled()) {
                mLinePaint.setColor(axis.getGridColor());
                mLinePaint.setStrokeWidth(Utils.convertDpToPixel(axis.getGridLineWidth()));
                canvas.drawLine(mViewPortHandler.contentLeft(), pt[1], mViewPortHandler.contentRight(), pt[1], mLinePaint);
            }
            String label = axis.getFormattedLabel(value);
            float x = left ? mViewPortHandler.contentLeft() - mTextPaint.measureText(label) - 4f : mViewPortHandler.contentRight() + 4f;
            canvas.drawText(label, x, pt[1] + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) return;
        styleText(mXAxis);
        float[] pt = new float[2];
        int first = (int) Math.ceil(mXAxis.mAxisMinimum), last = (int) Math.floor(mXAxis.mAxisMaximum);
        for (int x = first; x <= last; x++) {
            pt[0] = x; pt[1] = 0f;
            mLeftTransformer.pointValuesToPixel(pt);
            if (mXAxis.isDrawGridLinesEnabled()) {
                mLinePaint.setColor(mXAxis.getGridColor());
                mLinePaint.setStrokeWidth(Utils.convertDpToPixel(mXAxis.getGridLineWidth()));
                canvas.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(), mLinePaint);
            }
            String label = mXAxis.getFormattedLabel(x);
            canvas.drawText(label, pt[0] - mTextPaint.measureText(label) / 2f, mViewPortHandler.contentBottom() + mTextPaint.getTextSize() * 1.2f, mTextPaint);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mXAxis.getAxisLineColor());
            mLinePaint.setStrokeWidth(Utils.convertDpToPixel(mXAxis.getAxisLineWidth()));
            canvas.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom(), mViewPortHandler.contentRight(), mViewPortHandler.contentBottom(), mLinePaint);
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis, Transformer trans) {
        float[] pt = new float[2];
        for (LimitLine line : axis.getLimitLines()) {
            pt[0] = 0f; pt[1] = line.getLimit();
            trans.pointValuesToPixel(pt);
            mLinePaint.setColor(line.getLineColor());
            mLinePaint.setStrokeWidth(Utils.convertDpToPixel(line.getLineWidth()));
            canvas.drawLine(mViewPortHandler.contentLeft(), pt[1], mViewPortHandler.contentRight(), pt[1], mLinePaint);
        }
    }
}
