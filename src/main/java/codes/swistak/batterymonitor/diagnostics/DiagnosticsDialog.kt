/*
 * The dialogs the diagnostics section can show; the name is the key of the saved dialog state.
 */
package codes.swistak.batterymonitor.diagnostics

enum class DiagnosticsDialog {
    CHARGING_CONDITION,
    FIXED_CHARGING_LIMIT,
    STOP_MONITOR,
    CLEAR_DIAGNOSTICS,
    CLEAR_CHARGING_SNAPSHOTS,
}
