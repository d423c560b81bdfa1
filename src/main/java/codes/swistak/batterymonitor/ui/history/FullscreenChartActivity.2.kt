/*
 * Shows a battery history chart full screen without the status bar, built from a metric, a start
 * and end time and a label carried as intent extras under keys shared by the companion builder and
 * onCreate. onCreate checks the request, passes it with any saved chart state to the view model,
 * and renders its state flow, wiring the view model's handlers as screen callbacks.
 * onSaveInstanceState stores the view model's bundle for the next recreation.
 */
package codes.swistak.batterymonitor.ui.history

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.ui.theme.AppBatteryTheme

class FullscreenChartActivity : AppCompatActivity() {
    lateinit var viewModel: FullscreenChartViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.bi_compose_theme)
        super.onCreate(savedInstanceState)
        // Missing start or end extras arrive as -1; a null request finishes the activity before
        // the view model is created.
        val request = fullscreenChartRequest(
            intent.getStringExtra("chart.metric"),
            intent.getLongExtra("chart.start", -1L),
            intent.getLongExtra("chart.end", -1L),
        ) ?: return finish()
        enableEdgeToEdge(); hideStatusBar()
        // Landscape is forced only outside multi-window mode.
        if (!isInMultiWindowMode) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        viewModel = ViewModelProvider(this)[FullscreenChartViewModel::class.java]
        viewModel.initialize(
            request.metric,
            request.range,
            intent.getStringExtra("chart.label") ?: "custom",
            savedInstanceState?.getBundle("chart_state"),
        )
        setContent { AppBatteryTheme { val state=viewModel.state.collectAsStateWithLifecycle()
            // Nothing is drawn until the state holds a value.
            HistoryChangeEffect(viewModel::historyChanged, viewModel::historyChanged); state.value?.let { FullscreenChartScreen(it,viewModel::metric,
                viewModel::comparison,viewModel::range,viewModel::viewport,viewModel::scale,viewModel::style,
                viewModel::valueScale,viewModel::select,viewModel::refresh,::finish,viewModel::observeViewport
            ) } }
        }
    }

    /**
     * Hiding again on every focus gain keeps the status bar off after it was swiped into view or
     * the window lost focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideStatusBar()
    }

    fun hideStatusBar() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.statusBars())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The check matters because onCreate may finish before assigning viewModel, and reading
        // the unset lateinit would throw.
        if (::viewModel.isInitialized) outState.putBundle("chart_state", viewModel.save())
        super.onSaveInstanceState(outState)
    }

    companion object {
        internal fun intent(context: Context, metric: HistoryMetric, rangeState: HistoryRangeState, title: String): Intent =
            Intent(context, FullscreenChartActivity::class.java)
                .putExtra("chart.metric", metric.name).putExtra("chart.start", rangeState.start)
                .putExtra("chart.end", rangeState.end).putExtra("chart.label", title)
    }
}
