/*
 * Bundles the multiplier, Fahrenheit flag and locale passed into normalized-group building.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import java.util.Locale

internal data class DiagnosticsFormat(val multiplier: Int, val fahrenheit: Boolean, val locale: Locale)
