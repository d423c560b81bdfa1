/*
 * A marker drawn in Compose for one chart value. The LineChart composable takes one, or null for
 * none, and keeps it in the ChartSlot beside the chart's state.
 */
package com.github.mikephil.charting.compose

import androidx.compose.runtime.Composable
import com.github.mikephil.charting.data.Entry

fun interface ComposeMarker {
    @Composable
    fun Content(entry: Entry)
}
