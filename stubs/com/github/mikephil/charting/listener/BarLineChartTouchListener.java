/*
 * Stand-in for MPAndroidChart's BarLineChartTouchListener (the chart library is not served here):
 * turns touches on a LineChart into drags (with a decelerating fling afterwards), pinch zooms,
 * taps that highlight the nearest value and double taps that zoom in, and reports each to the
 * chart's gesture listener. stopDeceleration ends a running fling.
 */
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.charts.LineChart;

/**
 * Tracks one gesture at a time in mode, which is set on the first move past the touch slop or by a
 * second finger, and hands drags, zooms and taps to the chart.
 */
public class BarLineChartTouchListener extends ChartTouchListener {
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int PINCH = 2;
    private static final int HIGHLIGHT_DRAG = 3;

    private final LineChart chart;
    private int mode = NONE;
    private float startX;
    private float startY;
    private float lastX;
    private float lastY;
    private float savedXDist = 1f;
    private float savedYDist = 1f;
    private long lastTapTime;
    private float lastTapX;
    private float lastTapY;
    private VelocityTracker velocityTracker;
    private float decelerationVelocityX;
    private float decelerationVelocityY;
    private long decelerationLastTime;

    public BarLineChartTouchListener(LineChart chart) {
        this.chart = chart;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        OnChartGestureListener listener = chart.getOnChartGestureListener();
        float slop = ViewConfiguration.get(chart.getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopDeceleration();
                if (listener != null) listener.onChartGestureStart(event, lastGesture);
                mode = NONE;
                startX = lastX = event.getX();
                startY = lastY = event.getY();
                chart.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2 && (chart.isScaleXEnabled() || chart.isScaleYEnabled())) {
                    savedXDist = Math.max(1f, Math.abs(event.getX(0) - event.getX(1)));
                    savedYDist = Math.max(1f, Math.abs(event.getY(0) - event.getY(1)));
                    mode = PINCH;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == PINCH && event.getPointerCount() >= 2) {
                    float xDist = Math.max(1f, Math.abs(event.getX(0) - event.getX(1)));
                    float yDist = Math.max(1f, Math.abs(event.getY(0) - event.getY(1)));
                    // Pinch zoom scales both axes alike; otherwise each axis follows its own distance.
                    float both = (float) (Math.hypot(xDist, yDist) / Math.hypot(savedXDist, savedYDist));
                    float scaleX = chart.isScaleXEnabled() ? (chart.isPinchZoomEnabled() ? both : xDist / savedXDist) : 1f;
                    float scaleY = chart.isScaleYEnabled() ? (chart.isPinchZoomEnabled() ? both : yDist / savedYDist) : 1f;
                    float midX = (event.getX(0) + event.getX(1)) / 2f;
                    float midY = (event.getY(0) + event.getY(1)) / 2f;
                    chart.zoom(scaleX, scaleY, midX, midY);
                    lastGesture = ChartGesture.PINCH_ZOOM;
                    if (listener != null) listener.onChartScale(event, scaleX, scaleY);
                    savedXDist = xDist;
                    savedYDist = yDist;
                } else if (mode == NONE && Math.hypot(event.getX() - startX, event.getY() - startY) > slop) {
                    mode = chart.isHighlightPerDragEnabled() && chart.getViewPortHandler().isFullyZoomedOut()
                            ? HIGHLIGHT_DRAG : DRAG;
                }
                if (mode == DRAG) {
                    float dx = chart.isDragXEnabled() ? event.getX() - lastX : 0f;
                    float dy = chart.isDragYEnabled() ? event.getY() - lastY : 0f;
                    chart.translate(dx, dy);
                    lastGesture = ChartGesture.DRAG;
                    if (listener != null) listener.onChartTranslate(event, dx, dy);
                } else if (mode == HIGHLIGHT_DRAG) {
                    chart.highlightTouch(event.getX(), event.getY());
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == PINCH) mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                if (mode == DRAG) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = chart.isDragXEnabled() ? velocityTracker.getXVelocity() : 0f;
                    float vy = chart.isDragYEnabled() ? velocityTracker.getYVelocity() : 0f;
                    // A fling starts above a fixed 50 pixels per second here, and the chart's
                    // switch for drag deceleration is never checked; the library uses the
                    // platform's minimum fling velocity.
                    if (Math.abs(vx) > 50f || Math.abs(vy) > 50f) {
                        lastGesture = ChartGesture.FLING;
                        decelerationVelocityX = vx;
                        decelerationVelocityY = vy;
                        decelerationLastTime = event.getEventTime();
                        chart.postInvalidateOnAnimation();
                        // The first event is always null here, where the library passes the touch
                        // that began the gesture.
                        if (listener != null) listener.onChartFling(null, event, vx, vy);
                    }
                } else if (mode == NONE) {
                    long time = event.getEventTime();
                    boolean doubleTap = time - lastTapTime < ViewConfiguration.getDoubleTapTimeout()
                            && Math.hypot(event.getX() - lastTapX, event.getY() - lastTapY) < slop * 2;
                    if (doubleTap) {
                        lastGesture = ChartGesture.DOUBLE_TAP;
                        if (chart.isDoubleTapToZoomEnabled()) {
                            chart.zoom(chart.isScaleXEnabled() ? 1.4f : 1f, chart.isScaleYEnabled() ? 1.4f : 1f, event.getX(), event.getY());
                        }
                        if (listener != null) listener.onChartDoubleTapped(event);
                        lastTapTime = 0L;
                    } else {
                        lastGesture = ChartGesture.SINGLE_TAP;
                        chart.highlightTouch(event.getX(), event.getY());
                        if (listener != null) listener.onChartSingleTapped(event);
                        lastTapTime = time;
                        lastTapX = event.getX();
                        lastTapY = event.getY();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                velocityTracker.recycle();
                velocityTracker = null;
                if (listener != null) listener.onChartGestureEnd(event, lastGesture);
                break;
            default:
                break;
        }
        return true;
    }

    /** Moves the chart on by the fling's velocity, which decays each frame; called from computeScroll. */
    public void computeScroll() {
        if (decelerationVelocityX == 0f && decelerationVelocityY == 0f) return;
        long now = android.os.SystemClock.uptimeMillis();
        float seconds = Math.max(0f, (now - decelerationLastTime) / 1000f);
        decelerationLastTime = now;
        float dx = decelerationVelocityX * seconds;
        float dy = decelerationVelocityY * seconds;
        chart.translate(dx, dy);
        OnChartGestureListener listener = chart.getOnChartGestureListener();
        if (listener != null) {
            // Listeners take a non-null event, so the fling's moves are reported as a move at the last touch.
            MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, lastX, lastY, 0);
            listener.onChartTranslate(move, dx, dy);
            move.recycle();
        }
        // A fixed factor of 0.9 per frame, whatever the frame's length, takes the place of the
        // library's configurable friction coefficient, and the fling stops below 10 rather than
        // 0.01.
        decelerationVelocityX *= 0.9f;
        decelerationVelocityY *= 0.9f;
        if (Math.abs(decelerationVelocityX) < 10f && Math.abs(decelerationVelocityY) < 10f) {
            stopDeceleration();
        } else {
            chart.postInvalidateOnAnimation();
        }
    }

    public void stopDeceleration() {
        decelerationVelocityX = 0f;
        decelerationVelocityY = 0f;
    }
}
