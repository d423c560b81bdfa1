/*
 * Keeps screen state across recompositions and caches a 24-hour battery level chart, rebuilding it
 * only when the history revision, the affected range or the chart gap changes. refreshTrend loops
 * until the revision it recorded still matches after building.
 */
package codes.swistak.batterymonitor.ui.current

import androidx.lifecycle.ViewModel
import codes.swistak.batterymonitor.logs.HistoryChartModel
import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.logs.HistoryRangeState
import codes.swistak.batterymonitor.logs.LogsRepository
import codes.swistak.batterymonitor.monitoring.BatteryCurrentReading
import kotlinx.coroutines.sync.Mutex

class CurrentStateViewModel : ViewModel() {
    var reading: BatteryCurrentReading? = null
    internal var trend: HistoryChartModel? = null
    private var trendGapMillis: Long? = null
    var trendRevision: Long? = null
    val currentOwner = Mutex()

    internal suspend fun refreshTrend(
        logsRepository: LogsRepository,
        force: Boolean,
        nowMillis: () -> Long = System::currentTimeMillis,
    ): HistoryChartModel? {
        // force makes the first pass rebuild regardless; later passes rely on the change check
        // alone.
        var checkBefore = force
        while (true) {
            val range = HistoryRangeState.lastHours(24, nowMillis())
            val observed = logsRepository.historyChanges(trendRevision, range)
            val gapMillis = logsRepository.chartGapMillis
            // Nothing relevant changed: keep the cached chart but advance the revision so the next
            // call compares against it.
            if (!(checkBefore || observed.affectsRange || gapMillis != trendGapMillis)) {
                trendRevision = observed.revision
                return trend
            }
            val chart = logsRepository.chart(range, metrics = listOf(HistoryMetric.LEVEL), gapMillis = gapMillis)
            trend = chart
            trendGapMillis = gapMillis
            trendRevision = observed.revision
            // Rebuild if the history changed while the chart was being built.
            val settled = logsRepository.historyChanges(trendRevision, range)
            // For example, recorded revision 5 but settled reports 6: loop and ask again from 5.
            if (trendRevision == null || settled.revision != trendRevision) {
                checkBefore = false
                continue
            }
            return trend
        }
    }
}
