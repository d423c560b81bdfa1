/*
 * The Compose side's handle on a LineChart: the chart that the LineChart composable attached, the
 * viewport calls that act on it, and its visible x window. Reading the window reads a snapshot
 * state that the chart bumps whenever its viewport moves, so snapshotFlow and composition see
 * zooms and pans. The Saver keeps the window across recreation, and a restored state reports it
 * until a chart is attached again.
 */
package com.github.mikephil.charting.compose

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.saveable.listSaver
import com.github.mikephil.charting.charts.LineChart

class ChartState(
    private val savedLowestX: Float = 0f,
    private val savedHighestX: Float = 0f,
) {
    internal var chart: LineChart? = null
        private set

    private val viewportVersion = mutableIntStateOf(0)

    internal fun attach(chart: LineChart) {
        if (this.chart === chart) return
        this.chart = chart
        // Not read-observed: the chart moves inside AndroidView updates, which would otherwise
        // see their own write and run again.
        chart.setOnViewportChangedListener {
            Snapshot.withoutReadObservation { viewportVersion.intValue++ }
        }
    }

    val lowestVisibleX: Float
        get() {
            viewportVersion.intValue
            return chart?.lowestVisibleX ?: savedLowestX
        }

    val highestVisibleX: Float
        get() {
            viewportVersion.intValue
            return chart?.highestVisibleX ?: savedHighestX
        }

    /** Resets the attached chart's zoom and pan so the whole x axis shows. */
    fun fitScreen() {
        chart?.fitScreen()
    }

    companion object {
        val Saver: Saver<ChartState, *> = listSaver(
            save = { listOf(it.lowestVisibleX, it.highestVisibleX) },
            restore = { ChartState(it[0], it[1]) },
        )
    }
}
