/*
 * Holds one component's identity, version, license and attribution, with its sources and files as
 * lists.
 */
package codes.swistak.batterymonitor.ui.help

internal data class LicenseComponent(
    val id: String,
    val name: String,
    val version: String,
    val group: String,
    val license: String,
    val attribution: String,
    val sources: List<String>,
    val files: List<String>,
)
