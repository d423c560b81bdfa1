/*
 * Holds one charging diagnostic capture as an immutable value: its condition, the capture time in
 * epoch milliseconds, a nullable plug flag, and one loosely typed map per gathered section.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

data class ChargingDiagnosticSnapshot(
    val condition: ChargingDiagnosticCondition,
    val capturedAtEpochMillis: Long,
    val plugged: Boolean?,
    val device: Map<*, *>,
    val discoveryAccess: Map<*, *>,
    val sectionStatus: Map<*, *>,
    val settings: Map<*, *>,
    val properties: Map<*, *>,
    val systemPackages: Map<*, *>,
    val powerSupplyNodes: Map<*, *>,
    val batteryState: Map<*, *>,
    val adapterStates: Map<*, *>,
)
