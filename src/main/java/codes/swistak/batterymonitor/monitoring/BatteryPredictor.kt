/*
 * Predicts the time until a charge or discharge target from how fast the level moved. A session
 * starts at each change between charging (status 2) and discharging (status 0 or 3); within it
 * each level change is recorded with its elapsed time. The rates, in milliseconds per percentage
 * point, come from the last five points, the last five minutes, the whole session and the stored
 * long-term average, and the prediction type picks among them: -1 since the status change, -2 the
 * long-term average, -3 conservative (session and long-term averaged), anything else sensitive
 * (five minutes, then five points). A missing choice falls back to the session, then the
 * long-term rate; with none there is no estimate. The first interval of a session is partial (the
 * level may have changed just before it started), so only later intervals feed the long-term
 * average.
 */
package codes.swistak.batterymonitor.monitoring

import kotlin.math.abs

internal class BatteryPredictor(stored: PredictorStoredState?) {
    var storedState: PredictorStoredState = stored ?: PredictorStoredState()
        private set

    private data class LevelChange(val elapsed: Long, val level: Int)

    private var direction: Int? = null
    private var sessionStartElapsed = 0L
    private var sessionStartLevel = 0
    private var lastLevel = 0
    private var lastChangeElapsed = 0L
    private val changes = ArrayDeque<LevelChange>()

    /** Returns true when the long-term state changed and should be saved. */
    fun update(status: Int, level: Int, elapsed: Long): Boolean {
        val newDirection = direction(status)
        if (newDirection == null || newDirection != direction) {
            startSession(newDirection, level, elapsed)
            return false
        }
        if (level == lastLevel) return false
        // A level moving against the session's direction starts over.
        if ((level - lastLevel) * newDirection < 0) {
            startSession(newDirection, level, elapsed)
            return false
        }
        val points = abs(level - lastLevel)
        val interval = elapsed - lastChangeElapsed
        val learned = changes.isNotEmpty() && interval > 0
        if (learned) learn(newDirection, interval.toDouble() / points, points)
        changes.addLast(LevelChange(elapsed, level))
        while (changes.size > MAX_CHANGES) changes.removeFirst()
        lastLevel = level
        lastChangeElapsed = elapsed
        return learned
    }

    fun recentState(predictionType: Int, status: Int, elapsed: Long): PredictorRecentState {
        val rates = rates(status, elapsed)
        val effective = effectiveRate(predictionType, rates)
        val currentLevelDuration = if (direction == null) 0L else elapsed - lastChangeElapsed
        return PredictorRecentState(
            predictionType,
            status,
            effective,
            rates.fiveMinute,
            rates.fivePoint,
            rates.session,
            rates.longTerm,
            if (direction == null) 0 else abs(lastLevel - sessionStartLevel),
            if (direction == null) 0L else elapsed - sessionStartElapsed,
            currentLevelDuration,
            effective.isFinite() && currentLevelDuration in 0 until effective.toLong(),
        )
    }

    /**
     * A charge target counts as reached at or above it and a discharge target at or below it;
     * outside charging or discharging there is no estimate.
     */
    fun predict(predictionType: Int, status: Int, level: Int, target: Int, elapsed: Long): BatteryInfo.Prediction {
        val sign = direction(status)
            ?: return BatteryInfo.Prediction(BatteryInfo.Prediction.NONE, target, false, BatteryInfo.RelativeTime(0, 0, 0))
        val reached = if (sign > 0) level >= target else level <= target
        val state = recentState(predictionType, status, elapsed)
        if (reached) {
            return BatteryInfo.Prediction(BatteryInfo.Prediction.PREDICTED, target, true, BatteryInfo.RelativeTime(0, 0, 0))
        }
        val rate = state.effectiveMsPerPoint
        if (!rate.isFinite()) {
            return BatteryInfo.Prediction(BatteryInfo.Prediction.NONE, target, false, BatteryInfo.RelativeTime(0, 0, 0))
        }
        val partial = if (state.usesPartial) state.currentLevelDurationMillis else 0L
        val remaining = (abs(target - level) * rate).toLong() - partial
        return BatteryInfo.Prediction(
            BatteryInfo.Prediction.PREDICTED,
            target,
            false,
            BatteryInfo.RelativeTime.fromMillis(remaining),
        )
    }

    private data class Rates(val fiveMinute: Double, val fivePoint: Double, val session: Double, val longTerm: Double)

    private fun rates(status: Int, elapsed: Long): Rates {
        val sign = direction(status)
        val longTerm = when (sign) {
            1 -> storedState.chargingMsPerPoint
            -1 -> storedState.dischargingMsPerPoint
            else -> Double.NaN
        }
        if (sign == null || sign != direction) return Rates(Double.NaN, Double.NaN, Double.NaN, longTerm)
        val session = if (lastLevel != sessionStartLevel) {
            (lastChangeElapsed - sessionStartElapsed).toDouble() / abs(lastLevel - sessionStartLevel)
        } else Double.NaN
        val lastFive = changes.toList().takeLast(6)
        val fivePoint = rate(lastFive)
        val fiveMinute = rate(changes.filter { elapsed - it.elapsed in 0..FIVE_MINUTES })
        return Rates(fiveMinute, fivePoint, session, longTerm)
    }

    private fun rate(window: List<LevelChange>): Double {
        if (window.size < 2) return Double.NaN
        val points = abs(window.last().level - window.first().level)
        return if (points == 0) Double.NaN else (window.last().elapsed - window.first().elapsed).toDouble() / points
    }

    private fun effectiveRate(predictionType: Int, rates: Rates): Double {
        val chosen = when (predictionType) {
            -1 -> rates.session
            -2 -> rates.longTerm
            -3 -> listOf(rates.session, rates.longTerm).filter { it.isFinite() }.takeIf { it.isNotEmpty() }?.average()
                ?: Double.NaN
            else -> rates.fiveMinute.takeIf { it.isFinite() } ?: rates.fivePoint
        }
        return listOf(chosen, rates.session, rates.longTerm).firstOrNull { it.isFinite() } ?: Double.NaN
    }

    private fun learn(sign: Int, msPerPoint: Double, points: Int) {
        val state = storedState
        fun average(old: Double, count: Int): Pair<Double, Int> {
            val total = (count + points).coerceAtMost(MAX_LONG_TERM_POINTS)
            val weight = points.toDouble() / total
            return (if (old.isFinite() && count > 0) old + (msPerPoint - old) * weight else msPerPoint) to total
        }
        storedState = if (sign > 0) {
            val (value, count) = average(state.chargingMsPerPoint, state.chargingPoints)
            state.copy(chargingMsPerPoint = value, chargingPoints = count)
        } else {
            val (value, count) = average(state.dischargingMsPerPoint, state.dischargingPoints)
            state.copy(dischargingMsPerPoint = value, dischargingPoints = count)
        }
    }

    private fun startSession(newDirection: Int?, level: Int, elapsed: Long) {
        direction = newDirection
        sessionStartElapsed = elapsed
        sessionStartLevel = level
        lastLevel = level
        lastChangeElapsed = elapsed
        changes.clear()
    }

    companion object {
        private const val MAX_CHANGES = 32
        private const val MAX_LONG_TERM_POINTS = 100
        private const val FIVE_MINUTES = 5 * 60_000L

        /** 1 while charging, -1 while discharging, null otherwise. */
        fun direction(status: Int): Int? = when (status) {
            2 -> 1
            0, 3 -> -1
            else -> null
        }
    }
}
