package codes.swistak.batterymonitor.widgets

import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.ui.current.CurrentMeasurement
import codes.swistak.batterymonitor.ui.navigation.SectionOwner

/** A widget target: a section with an optional measurement, history range and history metric. */
data class WidgetDestination(
    val section: SectionOwner,
    val measurement: CurrentMeasurement? = null,
    val historyHours: Int? = null,
    val historyMetric: HistoryMetric? = null,
)
