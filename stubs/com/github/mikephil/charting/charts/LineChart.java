/*
 * Stand-in for MPAndroidChart's LineChart (the chart library is not served here): a View that
 * draws the data sets of its LineData as lines and circles over a left and an optional right value
 * axis and an x axis, with highlights, and keeps the library's viewport: the content rectangle
 * inside the axis labels, zoomed and panned through its ViewPortHandler, read back through
 * lowestVisibleX / highestVisibleX and moved with fitScreen, zoom, zoomToCenter and viewport jobs
 * (a resize keeps the lowest visible x when asked to); a viewport-changed listener hears every such
 * move. Touches go to a
 * BarLineChartTouchListener; a tap highlights the nearest value and tells the
 * OnChartValueSelectedListener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * In this stub the chart extends View and draws everything itself with its own paints.
 * MPAndroidChart's LineChart instead extends BarLineChartBase and Chart, which is a ViewGroup, and
 * draws through separate renderer classes.
 */
public class LineChart extends View {
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Transformer leftTransformer = new Transformer(viewPortHandler);
    private final Transformer rightTransformer = new Transformer(viewPortHandler);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final List<Runnable> viewportJobs = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private XAxisRenderer rendererXAxis;
    private ChartTouchListener chartTouchListener;
    private LineData data;
    private Highlight highlight;
    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    private Runnable viewportChangedListener;
    private String noDataText = "No chart data available.";
    private boolean drawGridBackground;
    private boolean dragXEnabled = true;
    private boolean dragYEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoomEnabled;
    private boolean doubleTapToZoomEnabled = true;
    private boolean highlightPerDragEnabled = true;
    private boolean keepPositionOnRotation;
    private float minOffset = 15f;
    private float visibleXRangeMinimum;
    private float visibleXRangeMaximum;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        rendererXAxis = new XAxisRenderer(viewPortHandler, xAxis, leftTransformer);
        chartTouchListener = new BarLineChartTouchListener(this);
        backgroundPaint.setColor(Color.rgb(240, 240, 240));
        gridPaint.setStyle(Paint.Style.STROKE);
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    // ----- data and axes -----

    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public ViewPortHandler getViewPortHandler() { return viewPortHandler; }
    public XAxisRenderer getRendererXAxis() { return rendererXAxis; }
    public void setRendererXAxis(XAxisRenderer renderer) { rendererXAxis = renderer; }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? rightTransformer : leftTransformer;
    }

    /** Recomputes the axis ranges from the data (where no custom bounds are set) and the offsets. */
    public void notifyDataSetChanged() {
        float xMin = Float.POSITIVE_INFINITY;
        float xMax = Float.NEGATIVE_INFINITY;
        float[] left = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
        float[] right = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                if (set.getEntryCount() == 0) continue;
                xMin = Math.min(xMin, set.getXMin());
                xMax = Math.max(xMax, set.getXMax());
                float[] target = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? right : left;
                target[0] = Math.min(target[0], set.getYMin());
                target[1] = Math.max(target[1], set.getYMax());
            }
        }
        // With data null or every set empty, this stub falls back to ranges of 0 to 1 and still
        // recomputes the transformers and offsets. The library's notifyDataSetChanged returns at
        // once when the chart holds no data.
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 1f;
        }
        if (left[0] > left[1]) {
            left[0] = right[0] <= right[1] ? right[0] : 0f;
            left[1] = right[0] <= right[1] ? right[1] : 1f;
        }
        if (right[0] > right[1]) {
            right[0] = left[0];
            right[1] = left[1];
        }
        xAxis.calculate(xMin, xMax);
        axisLeft.calculate(left[0], left[1]);
        axisRight.calculate(right[0], right[1]);
        prepareTransformers();
        calculateOffsets();
        applyVisibleRange();
        invalidate();
    }

    private void prepareTransformers() {
        leftTransformer.prepareMatrixValuePx(xAxis.getAxisMinimum(), xAxis.getAxisRange(), axisLeft.getAxisRange(), axisLeft.getAxisMinimum());
        rightTransformer.prepareMatrixValuePx(xAxis.getAxisMinimum(), xAxis.getAxisRange(), axisRight.getAxisRange(), axisRight.getAxisMinimum());
    }

    private float maxLabelWidth(YAxis axis) {
        if (!axis.isEnabled()) return 0f;
        applyLabelPaint(axis);
        float width = 0f;
        for (float value : axis.computeLabels(axis.getAxisMinimum(), axis.getAxisMaximum())) {
            width = Math.max(width, labelPaint.measureText(axis.getValueFormatter().getFormattedValue(value, axis)));
        }
        return width + 4f * density();
    }

    private void calculateOffsets() {
        float offset = minOffset * density();
        float labels = rendererXAxis.labelSpace();
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        viewPortHandler.restrainViewPort(
                offset + maxLabelWidth(axisLeft),
                offset + (bottom ? 0f : labels),
                offset + maxLabelWidth(axisRight),
                offset + (bottom ? labels : 0f));
    }

    private void applyVisibleRange() {
        float range = xAxis.getAxisRange();
        viewPortHandler.setMaximumScaleX(visibleXRangeMinimum > 0f ? range / visibleXRangeMinimum : Float.MAX_VALUE);
        viewPortHandler.setMinimumScaleX(visibleXRangeMaximum > 0f ? range / visibleXRangeMaximum : 1f);
    }

    public void setVisibleXRangeMinimum(float minXRange) {
        visibleXRangeMinimum = minXRange;
        applyVisibleRange();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
        applyVisibleRange();
    }

    // ----- viewport -----

    /** Told after every zoom, pan, fit or data change that may move the visible window. */
    public void setOnViewportChangedListener(Runnable listener) {
        viewportChangedListener = listener;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (viewportChangedListener != null) viewportChangedListener.run();
    }

    public float getLowestVisibleX() {
        MPPointD point = leftTransformer.getValuesByTouchPoint(viewPortHandler.getContentLeft(), viewPortHandler.getContentBottom());
        return (float) Math.max(xAxis.getAxisMinimum(), point.x);
    }

    public float getHighestVisibleX() {
        MPPointD point = leftTransformer.getValuesByTouchPoint(viewPortHandler.getContentRight(), viewPortHandler.getContentBottom());
        return (float) Math.min(xAxis.getAxisMaximum(), point.x);
    }

    public void getValuesByTouchPoint(float x, float y, YAxis.AxisDependency axis, MPPointD outputPoint) {
        getTransformer(axis).getValuesByTouchPoint(x, y, outputPoint);
    }

    public void fitScreen() {
        viewPortHandler.fitScreen();
        invalidate();
    }

    /** Zooms by the factors around the pixel (x, y). */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        viewPortHandler.zoom(scaleX, scaleY, x, y);
        invalidate();
    }

    public void zoomToCenter(float scaleX, float scaleY) {
        zoom(scaleX, scaleY, viewPortHandler.getContentCenterX(), viewPortHandler.getContentCenterY());
    }

    /** Pans by the pixel distances. */
    public void translate(float dx, float dy) {
        viewPortHandler.translate(dx, dy);
        invalidate();
    }

    /** Pans so that the x value lands on the left edge of the content. */
    private void moveViewToX(float xValue) {
        viewPortHandler.translate(viewPortHandler.getContentLeft() - leftTransformer.pixelX(xValue), 0f);
        invalidate();
    }

    /** Runs the job once the chart knows its size, posted to the view's queue. */
    public void addViewportJob(Runnable job) {
        if (viewPortHandler.hasChartDimens()) {
            post(job);
        } else {
            viewportJobs.add(job);
        }
    }

    /** With keepPositionOnRotation a new size keeps the lowest visible x; otherwise the zoom and pan in pixels stay. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boolean keep = keepPositionOnRotation && viewPortHandler.hasChartDimens();
        float lowest = keep ? getLowestVisibleX() : 0f;
        viewPortHandler.setChartDimens(w, h);
        calculateOffsets();
        if (keep) moveViewToX(lowest);
        for (Runnable job : viewportJobs) post(job);
        viewportJobs.clear();
    }

    // ----- options -----

    public void setNoDataText(String text) { noDataText = text; }
    /** This chart draws no icon with the no-data text, so there is nothing to switch. */
    public void setNoDataIconEnabled(boolean enabled) { }
    public void setDrawGridBackgroundEnabled(boolean enabled) { drawGridBackground = enabled; }
    public boolean isDragXEnabled() { return dragXEnabled; }
    public void setDragXEnabled(boolean enabled) { dragXEnabled = enabled; }
    public boolean isDragYEnabled() { return dragYEnabled; }
    public void setDragYEnabled(boolean enabled) { dragYEnabled = enabled; }
    public boolean isScaleXEnabled() { return scaleXEnabled; }
    public void setScaleXEnabled(boolean enabled) { scaleXEnabled = enabled; }
    public boolean isScaleYEnabled() { return scaleYEnabled; }
    public void setScaleYEnabled(boolean enabled) { scaleYEnabled = enabled; }
    public boolean isPinchZoomEnabled() { return pinchZoomEnabled; }
    public void setPinchZoomEnabled(boolean enabled) { pinchZoomEnabled = enabled; }
    public boolean isDoubleTapToZoomEnabled() { return doubleTapToZoomEnabled; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { doubleTapToZoomEnabled = enabled; }
    public boolean isHighlightPerDragEnabled() { return highlightPerDragEnabled; }
    public void setHighlightPerDragEnabled(boolean enabled) { highlightPerDragEnabled = enabled; }
    /**
     * The value axes span the data or their set bounds, never only the visible entries: the
     * library's behaviour with auto-scaling off, the one setting the app makes.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) { }
    public void setKeepPositionOnRotation(boolean keep) { keepPositionOnRotation = keep; }
    public void setMinOffset(float offset) { minOffset = offset; }
    public ChartTouchListener getChartTouchListener() { return chartTouchListener; }
    public OnChartGestureListener getOnChartGestureListener() { return gestureListener; }
    public void setOnChartGestureListener(OnChartGestureListener listener) { gestureListener = listener; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { selectionListener = listener; }

    // ----- highlights -----

    public void highlightValue(Highlight h, boolean callListener) {
        Entry entry = h == null ? null : entryFor(h);
        highlight = entry == null ? null : h;
        if (callListener && selectionListener != null) {
            if (highlight == null) selectionListener.onNothingSelected();
            else selectionListener.onValueSelected(entry, highlight);
        }
        invalidate();
    }

    private Entry entryFor(Highlight h) {
        LineDataSet set = data == null ? null : data.getDataSetByIndex(h.getDataSetIndex());
        if (set == null) return null;
        for (Entry entry : set.getEntries()) {
            if (entry.getX() == h.getX() && entry.getY() == h.getY()) return entry;
        }
        return null;
    }

    /** Highlights the visible value nearest to the pixel, or nothing when none lies close enough. */
    public void highlightTouch(float x, float y) {
        Highlight best = null;
        float bestDistance = 500f * density();
        if (data != null) {
            for (int index = 0; index < data.getDataSetCount(); index++) {
                LineDataSet set = data.getDataSetByIndex(index);
                if (!set.isVisible()) continue;
                Transformer transformer = getTransformer(set.getAxisDependency());
                for (Entry entry : set.getEntries()) {
                    float distance = (float) Math.hypot(transformer.pixelX(entry.getX()) - x, (transformer.pixelY(entry.getY()) - y) / 4f);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = new Highlight(entry.getX(), entry.getY(), index);
                    }
                }
            }
        }
        highlightValue(best, true);
    }

    // ----- touch -----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return chartTouchListener != null && chartTouchListener.onTouch(this, event);
    }

    @Override
    public void computeScroll() {
        if (chartTouchListener instanceof BarLineChartTouchListener) {
            ((BarLineChartTouchListener) chartTouchListener).computeScroll();
        }
    }

    // ----- drawing -----

    private void applyLabelPaint(AxisBase axis) {
        labelPaint.setTextSize(axis.getTextSize() * density());
        labelPaint.setColor(axis.getTextColor());
        labelPaint.setTypeface(axis.getTypeface());
    }

    /**
     * The description and legend are kept but never drawn in this stub, while the library's chart
     * draws both when they are enabled. Only straight line segments, circles, grid, axis labels
     * and the highlight lines are painted here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            drawNoData(canvas);
            return;
        }
        float left = viewPortHandler.getContentLeft();
        float top = viewPortHandler.getContentTop();
        float right = viewPortHandler.getContentRight();
        float bottom = viewPortHandler.getContentBottom();
        if (drawGridBackground) canvas.drawRect(left, top, right, bottom, backgroundPaint);
        rendererXAxis.renderGridLines(canvas);
        drawValueGrid(canvas, axisLeft, leftTransformer);
        if (axisRight.isEnabled()) drawValueGrid(canvas, axisRight, rightTransformer);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (LineDataSet set : data.getDataSets()) {
            if (set.isVisible()) drawDataSet(canvas, set);
        }
        drawHighlight(canvas);
        canvas.restore();
        rendererXAxis.renderAxisLabels(canvas);
        drawValueLabels(canvas, axisLeft, leftTransformer, left - 2f * density(), Paint.Align.RIGHT);
        if (axisRight.isEnabled()) drawValueLabels(canvas, axisRight, rightTransformer, right + 2f * density(), Paint.Align.LEFT);
    }

    private void drawNoData(Canvas canvas) {
        if (noDataText == null || noDataText.isEmpty()) return;
        labelPaint.setTextSize(12f * density());
        labelPaint.setColor(Color.rgb(247, 189, 51));
        labelPaint.setTypeface(null);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        EmptyStateLayout layout = new EmptyStateLayout(getWidth(), getHeight(), 0f, 0f, 0f,
                labelPaint.measureText(noDataText), metrics.descent - metrics.ascent, Paint.Align.CENTER);
        canvas.drawText(noDataText, layout.getTextX(), layout.getTextTop() - metrics.ascent, labelPaint);
    }

    private void drawValueGrid(Canvas canvas, YAxis axis, Transformer transformer) {
        float left = viewPortHandler.getContentLeft();
        float right = viewPortHandler.getContentRight();
        if (axis.isEnabled() && axis.isDrawGridLinesEnabled()) {
            gridPaint.setColor(axis.getGridColor());
            gridPaint.setStrokeWidth(density());
            for (float value : visibleValueLabels(axis, transformer)) {
                float y = transformer.pixelY(value);
                canvas.drawLine(left, y, right, y, gridPaint);
            }
        }
        if (axis.isEnabled() && axis.isDrawAxisLineEnabled()) {
            gridPaint.setColor(axis.getTextColor());
            float x = axis.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
            canvas.drawLine(x, viewPortHandler.getContentTop(), x, viewPortHandler.getContentBottom(), gridPaint);
        }
    }

    private List<Float> visibleValueLabels(YAxis axis, Transformer transformer) {
        MPPointD low = transformer.getValuesByTouchPoint(viewPortHandler.getContentLeft(), viewPortHandler.getContentBottom());
        MPPointD high = transformer.getValuesByTouchPoint(viewPortHandler.getContentLeft(), viewPortHandler.getContentTop());
        return axis.computeLabels((float) Math.max(low.y, axis.getAxisMinimum()), (float) Math.min(high.y, axis.getAxisMaximum()));
    }

    private void drawValueLabels(Canvas canvas, YAxis axis, Transformer transformer, float x, Paint.Align align) {
        if (!axis.isEnabled()) return;
        applyLabelPaint(axis);
        labelPaint.setTextAlign(align);
        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        for (float value : visibleValueLabels(axis, transformer)) {
            float y = transformer.pixelY(value) - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(axis.getValueFormatter().getFormattedValue(value, axis), x, y, labelPaint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getEntries();
        if (entries.isEmpty()) return;
        Transformer transformer = getTransformer(set.getAxisDependency());
        float lowest = getLowestVisibleX();
        float highest = getHighestVisibleX();
        int from = 0;
        while (from < entries.size() - 1 && entries.get(from + 1).getX() < lowest) from++;
        int to = entries.size() - 1;
        while (to > 0 && entries.get(to - 1).getX() > highest) to--;
        if (Color.alpha(set.getColor()) != 0 && to > from) {
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density());
            linePaint.setPathEffect(set.getDashPathEffect());
            Path path = new Path();
            for (int index = from; index <= to; index++) {
                Entry entry = entries.get(index);
                float x = transformer.pixelX(entry.getX());
                float y = transformer.pixelY(entry.getY());
                if (index == from) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, linePaint);
        }
        if (!set.isDrawCirclesEnabled()) return;
        float radius = set.getCircleRadius() * density();
        float holeRadius = set.getCircleHoleRadius() * density();
        circlePaint.setStyle(Paint.Style.FILL);
        for (int index = from; index <= to; index++) {
            Entry entry = entries.get(index);
            float x = transformer.pixelX(entry.getX());
            float y = transformer.pixelY(entry.getY());
            circlePaint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, radius, circlePaint);
            if (set.isDrawCircleHoleEnabled() && holeRadius < radius) {
                circlePaint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, holeRadius, circlePaint);
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (highlight == null || data == null) return;
        LineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
        if (set == null || !set.isVisible()) return;
        Transformer transformer = getTransformer(set.getAxisDependency());
        float x = transformer.pixelX(highlight.getX());
        float y = transformer.pixelY(highlight.getY());
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(null);
        linePaint.setColor(set.getHighlightColor());
        linePaint.setStrokeWidth(density());
        canvas.drawLine(x, viewPortHandler.getContentTop(), x, viewPortHandler.getContentBottom(), linePaint);
        if (set.isHorizontalHighlightIndicatorEnabled()) {
            canvas.drawLine(viewPortHandler.getContentLeft(), y, viewPortHandler.getContentRight(), y, linePaint);
        }
        if (set.isDrawHighlightCircleEnabled()) {
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(set.getHighlightColor());
            canvas.drawCircle(x, y, set.getHighlightCircleRadius() * density(), circlePaint);
        }
    }
}
