/*
 * Stand-in for MPAndroidChart's XAxisRenderer (the chart library is not served here): draws the x
 * axis's vertical grid lines and its labels for the visible part of the axis. Subclasses may draw
 * more with the grid lines or the labels.
 */
package com.github.mikephil.charting.renderer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class XAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
        mGridPaint.setStyle(Paint.Style.STROKE);
    }

    protected static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    protected void applyLabelPaint() {
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize() * density());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
    }

    /** Height the labels take below (or above) the content, gap included. */
    public float labelSpace() {
        if (!mXAxis.isEnabled()) return 0f;
        applyLabelPaint();
        Paint.FontMetrics metrics = mAxisLabelPaint.getFontMetrics();
        return metrics.descent - metrics.ascent + 4f * density();
    }

    protected List<Float> visibleLabels() {
        MPPointD low = mTrans.getValuesByTouchPoint(mViewPortHandler.getContentLeft(), mViewPortHandler.getContentBottom());
        MPPointD high = mTrans.getValuesByTouchPoint(mViewPortHandler.getContentRight(), mViewPortHandler.getContentBottom());
        return mXAxis.computeLabels((float) Math.max(low.x, mXAxis.getAxisMinimum()), (float) Math.min(high.x, mXAxis.getAxisMaximum()));
    }

    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) return;
        mGridPaint.setColor(mXAxis.getGridColor());
        // Grid lines are always one density unit wide in this stub, whereas MPAndroidChart takes
        // the stroke width from the axis's grid line width setting.
        mGridPaint.setStrokeWidth(density());
        for (float value : visibleLabels()) {
            float x = mTrans.pixelX(value);
            c.drawLine(x, mViewPortHandler.getContentTop(), x, mViewPortHandler.getContentBottom(), mGridPaint);
        }
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled()) return;
        applyLabelPaint();
        mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics metrics = mAxisLabelPaint.getFontMetrics();
        float baseline = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? mViewPortHandler.getContentBottom() + 4f * density() - metrics.ascent
                : mViewPortHandler.getContentTop() - 4f * density() - metrics.descent;
        for (float value : visibleLabels()) {
            String label = mXAxis.getValueFormatter().getFormattedValue(value, mXAxis);
            float width = mAxisLabelPaint.measureText(label);
            float left = mTrans.pixelX(value) - width / 2f;
            // This stub clamps every label inside the chart width, whereas MPAndroidChart moves
            // only the first and last labels to keep them from being clipped.
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                left = Math.max(0f, Math.min(mViewPortHandler.getChartWidth() - width, left));
            }
            c.drawText(label, left, baseline, mAxisLabelPaint);
        }
    }
}
