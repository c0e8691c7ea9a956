// A stand-in for MPAndroidChart, which no registry serves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * MPAndroidChart stand-in: a line chart with an x axis and a left and right y axis. It draws each
 * data set as straight segments with a circle at every value, the y labels and the x labels.
 */
public class LineChart extends Chart {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Transformer mLeftTransformer = new Transformer(mViewPortHandler);
    private final Transformer mRightTransformer = new Transformer(mViewPortHandler);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;

    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public void setData(LineData data) { mData = data; invalidate(); }
    public LineData getData() { return mData; }
    public void clear() { mData = null; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, leftMax = 0f, rightMax = 0f;
        for (LineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            if (set.getAxisDependency() == YAxis.AxisDependency.LEFT) leftMax = Math.max(leftMax, set.getYMax());
            else rightMax = Math.max(rightMax, set.getYMax());
        }
        if (xMin > xMax) { xMin = 0f; xMax = 0f; }
        mXAxis.calculate(xMin, xMax);
        // Zero is passed as the least y whatever the data holds, unlike MPAndroidChart, which uses
        // the data's least y.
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

        // Only labels are drawn for the axes; MPAndroidChart also draws enabled grid lines, axis
        // lines and limit lines, which this stub leaves out.
        drawYLabels(canvas, mAxisLeft, mLeftTransformer, true);
        drawYLabels(canvas, mAxisRight, mRightTransformer, false);
        drawXLabels(canvas);
        for (LineDataSet set : mData.getDataSets()) drawDataSet(canvas, set);
        drawLegend(canvas);
        drawDescription(canvas);
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        Transformer trans = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mLeftTransformer : mRightTransformer;
        // Only the y phase is applied here; MPAndroidChart also draws just the share of entries
        // that the x phase allows.
        float phase = mAnimator.getPhaseY();
        Path path = new Path();
        float[] pt = new float[2];
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            pt[0] = e.getX(); pt[1] = e.getY() * phase;
            trans.pointValuesToPixel(pt);
            if (i == 0) path.moveTo(pt[0], pt[1]); else path.lineTo(pt[0], pt[1]);
        }
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(set.getColor());
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
        float[] dash = set.getDashIntervals();
        mLinePaint.setPathEffect(dash != null ? new DashPathEffect(new float[] { Utils.convertDpToPixel(dash[0]), Utils.convertDpToPixel(dash[1]) }, 0f) : null);
        canvas.drawPath(path, mLinePaint);
        mLinePaint.setPathEffect(null);
        mLinePaint.setStyle(Paint.Style.FILL);
        // Circles are drawn solid for every entry, whereas MPAndroidChart by default draws a hole
        // in each and can turn circles off.
        float radius = Utils.convertDpToPixel(set.getCircleRadius());
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            pt[0] = e.getX(); pt[1] = e.getY() * phase;
            trans.pointValuesToPixel(pt);
            mLinePaint.setColor(set.getCircleColors().isEmpty() ? set.getColor() : set.getCircleColors().get(i % set.getCircleColors().size()));
            canvas.drawCircle(pt[0], pt[1], radius, mLinePaint);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, Transformer trans, boolean left) {
        if (!axis.isEnabled()) return;
        mTextPaint.setTypeface(axis.getTypeface());
        mTextPaint.setTextSize(Utils.convertDpToPixel(axis.getTextSize()));
        mTextPaint.setColor(axis.getTextColor());
        int count = axis.getLabelCount();
        float[] pt = new float[2];
        for (int i = 0; i < count; i++) {
            float value = axis.mAxisMinimum + (axis.mAxisMaximum - axis.mAxisMinimum) * i / (count - 1);
            pt[0] = 0f; pt[1] = value;
            trans.pointValuesToPixel(pt);
            String label = axis.getFormattedLabel(value);
            float x = left ? mViewPortHandler.contentLeft() - mTextPaint.measureText(label) - 4f : mViewPortHandler.contentRight() + 4f;
            canvas.drawText(label, x, pt[1] + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
    }

    private void drawXLabels(Canvas canvas) {
        if (!mXAxis.isEnabled()) return;
        mTextPaint.setTypeface(mXAxis.getTypeface());
        mTextPaint.setTextSize(Utils.convertDpToPixel(mXAxis.getTextSize()));
        mTextPaint.setColor(mXAxis.getTextColor());
        float[] pt = new float[2];
        int first = (int) Math.ceil(mXAxis.mAxisMinimum), last = (int) Math.floor(mXAxis.mAxisMaximum);
        for (int x = first; x <= last; x++) {
            pt[0] = x; pt[1] = 0f;
            mLeftTransformer.pointValuesToPixel(pt);
            String label = mXAxis.getFormattedLabel(x);
            canvas.drawText(label, pt[0] - mTextPaint.measureText(label) / 2f, mViewPortHandler.contentBottom() + mTextPaint.getTextSize() * 1.2f, mTextPaint);
        }
    }
}
