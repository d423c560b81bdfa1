/*
 * Hosts a LineChart view in Compose. The view is created once; onCreated sees it first, and on
 * every update the current data is set before update styles the chart, so update works on the
 * data about to be drawn. The ChartSlot holds the latest state and marker for the view, and the
 * state is attached to the view so its viewport calls reach it.
 */
package com.github.mikephil.charting.charts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import com.github.mikephil.charting.compose.ChartSlot
import com.github.mikephil.charting.compose.ChartState
import com.github.mikephil.charting.compose.ComposeMarker
import com.github.mikephil.charting.data.LineData

@Composable
fun LineChart(
    data: LineData?,
    modifier: Modifier,
    state: ChartState,
    contentDescription: String,
    marker: ComposeMarker?,
    onCreated: (LineChart) -> Unit = {},
    update: (LineChart) -> Unit = {},
) {
    val slot = remember { ChartSlot() }
    slot.state = state
    slot.marker = marker
    AndroidView(
        factory = { context ->
            LineChart(context).also { chart ->
                slot.state?.attach(chart)
                onCreated(chart)
            }
        },
        modifier = modifier.semantics { this.contentDescription = contentDescription },
        update = { chart ->
            slot.state?.attach(chart)
            if (chart.data !== data) chart.data = data
            update(chart)
            chart.invalidate()
        },
    )
}
