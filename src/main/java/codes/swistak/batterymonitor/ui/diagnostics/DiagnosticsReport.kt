/*
 * Builds the plain-text diagnostics report that the preview shows and the export writes: device
 * and app details, the privileged access status, every group of the battery, charging and raw
 * tabs with each value's source, access method and read time, the predictor, the monitor's state,
 * the captured charging snapshots and, when asked for, the debug log.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.diagnostics.DebugLogFiles
import java.text.DateFormat
import java.util.Date

/** The text a row shows: the value's label or formatted value, with its unit. */
internal fun diagnosticValueText(row: DiagnosticRow, strings: (Int) -> String): String {
    val value = when {
        row.valueLabel != 0 -> strings(row.valueLabel)
        row.value != null -> row.value
        else -> return strings(R.string.diag_value_not_available)
    }
    return if (row.unit.isEmpty()) value else "$value ${row.unit}"
}

/** The row's label, or its raw key for rows that have none. */
internal fun diagnosticLabelText(row: DiagnosticRow, strings: (Int) -> String): String =
    if (row.label != 0) strings(row.label) else row.rawKey

internal class DiagnosticReportInput(
    val appVersion: String,
    val state: DiagnosticsState,
    val format: DiagnosticsFormat,
    val predictor: PredictorDiagnosticsProjection?,
    val monitor: List<Pair<String, String>>,
    val chargingSnapshots: List<String>,
    val debugLogs: DebugLogFiles?,
)

internal fun buildDiagnosticReport(
    input: DiagnosticReportInput,
    projectionCache: DiagnosticsProjectionCache,
    strings: (Int) -> String,
    now: Long = System.currentTimeMillis(),
): String {
    val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, input.format.locale)
    val builder = StringBuilder()
    builder.append(strings(R.string.diag_report_title)).append('\n')
    builder.append(strings(R.string.diag_report_generated)).append(": ").append(time.format(Date(now))).append('\n')
    builder.append(strings(R.string.diag_report_app)).append(": ").append(input.appVersion).append('\n')
    builder.append(strings(R.string.diag_report_device)).append(": ")
        .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" (").append(Build.DEVICE).append("), Android ")
        .append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
    builder.append(strings(R.string.pref_cat_privileged_access)).append(": ")
        .append(strings(input.state.privilegedAccessStatus)).append('\n')
    val snapshots = listOf(input.state.basic, input.state.advanced, input.state.appRaw)
    for (tab in 1..3) {
        val groups = diagnosticGroups(projectionCache, snapshots, input.format, tab)
        for (group in groups.filter { it.rows.isNotEmpty() }) {
            builder.append('\n').append("== ").append(strings(group.title)).append(" ==\n")
            for (row in group.rows) {
                builder.append(diagnosticLabelText(row, strings)).append(": ").append(diagnosticValueText(row, strings))
                if (row.rawValue != null && row.rawValue != row.value) builder.append(" (").append(row.rawValue).append(')')
                builder.append(" [").append(row.source).append("; ").append(row.accessMethod).append("; ")
                    .append(time.format(Date(row.observedAtMillis)))
                if (row.checkFailed) builder.append("; ").append(strings(R.string.diag_check_failed))
                if (row.retained) builder.append("; ").append(strings(R.string.diag_retained))
                builder.append("]\n")
            }
        }
    }
    input.predictor?.takeIf { it.hasData }?.let { predictor ->
        builder.append('\n').append("== ").append(strings(R.string.device_data_predictor)).append(" ==\n")
        predictor.rows.forEach { (label, value) -> builder.append(label).append(": ").append(value).append('\n') }
    }
    if (input.monitor.isNotEmpty()) {
        builder.append('\n').append("== ").append(strings(R.string.diag_monitor_operation)).append(" ==\n")
        input.monitor.forEach { (label, value) -> builder.append(label).append(": ").append(value).append('\n') }
    }
    if (input.chargingSnapshots.isNotEmpty()) {
        builder.append('\n').append("== ").append(strings(R.string.charging_diagnostics_title)).append(" ==\n")
        input.chargingSnapshots.forEach { builder.append(it).append('\n') }
    }
    input.debugLogs?.appendTo(builder)
    return builder.toString()
}

/**
 * The preview to export, or null when it changed meanwhile: another include choice was made or a
 * newer preview replaced the one shown.
 */
internal fun readyDiagnosticReport(
    requestedInclude: Boolean,
    previewState: MutableState<String?>,
    includeState: MutableState<Boolean>,
    currentPreviewState: State<String?>,
): String? {
    val preview = previewState.value ?: return null
    if (includeState.value != requestedInclude || currentPreviewState.value != preview) return null
    return preview
}
