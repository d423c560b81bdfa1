/*
 * Declares an empty internal abstract class that holds no state and no code.
 */
package codes.swistak.batterymonitor.advancedstats

internal abstract class AdvancedBatteryStatsCollectorExternalSyntheticApiModelOutline0
