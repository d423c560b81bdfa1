/*
 * Exposes diagnosticAccessName as a singleton (AdvancedBatterySnapshot) -> String function, so the
 * mapping can be passed wherever a function value is expected.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot

/** Maps one snapshot to its diagnostics access label. */
internal object DiagnosticAccessNameMapper : (AdvancedBatterySnapshot) -> String {
    override fun invoke(snapshot: AdvancedBatterySnapshot): String =
        diagnosticAccessName(snapshot)
}
