/*
 * Forwards taps on chart points to the history selection callback, but only once the viewport is
 * ready. A tap counts only when its entry carries a HistoryKey and its data set is visible and
 * labelled with a known metric name; otherwise it is dropped silently.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import codes.swistak.batterymonitor.logs.HistoryKey
import codes.swistak.batterymonitor.logs.HistoryMetric

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

internal class FullscreenChartValueListener(
    private val thisUpdate: LineChart,
    private val metrics: List<HistoryMetric>,
    private val viewportReady: MutableState<Boolean>,
    private val selectPoint: State<(HistoryKey?, HistoryMetric?) -> Unit>
) : OnChartValueSelectedListener {
    override fun onValueSelected(entry: Entry, h: Highlight) {
        if (!viewportReady.value) return
        val key = entry.data as? HistoryKey ?: return
        // getOrNull drops a highlight whose index no longer exists in the chart data.
        val dataSet = thisUpdate.data?.dataSets?.getOrNull(h.dataSetIndex) ?: return
        if (!dataSet.isVisible) return
        val metric = metrics.firstOrNull { it.name == dataSet.label } ?: return
        selectPoint.value(key, metric)
    }

    override fun onNothingSelected() {
        // Clearing reports null for both key and metric.
        if (viewportReady.value) selectPoint.value(null, null)
    }
}
