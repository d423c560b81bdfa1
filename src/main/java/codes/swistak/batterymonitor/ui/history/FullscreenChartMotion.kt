/*
 * Tracks gesture activity on the fullscreen chart through MPAndroidChart callbacks. revision is
 * bumped on every gesture start, pan and zoom, so a reader can compare it with an earlier value to
 * tell whether the user moved the viewport. touching is true only between gesture start and end.
 * active is Compose state, so composables reading it recompose when it first turns true.
 */
package codes.swistak.batterymonitor.ui.history

import android.view.MotionEvent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener

class FullscreenChartMotion : OnChartGestureListener {
    var revision: Long = 0
    var touching: Boolean = false
    /**
     * Only ever set to true here; once a gesture has started it stays true.
     */
    var active by mutableStateOf(false)

    override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {
        touching = true
        active = true
        revision++
    }

    override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {
        // Only touching is cleared; active and revision are left as they are.
        touching = false
    }

    override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {
        revision++
    }

    override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {
        revision++
    }

    /**
     * Taps, flings and long presses leave the motion state unchanged.
     */
    override fun onChartDoubleTapped(me: MotionEvent) = Unit
    override fun onChartFling(me1: MotionEvent?, me2: MotionEvent, velocityX: Float, velocityY: Float) = Unit
    override fun onChartLongPressed(me: MotionEvent) = Unit
    override fun onChartSingleTapped(me: MotionEvent) = Unit
}
