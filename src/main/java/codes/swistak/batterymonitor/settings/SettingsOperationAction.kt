/*
 * The long-running settings operations whose outcome the settings screen reports once it is
 * resumed: exports and imports of each backup kind, and the reset to defaults.
 */
package codes.swistak.batterymonitor.settings

enum class SettingsOperationAction {
    EXPORT_GENERAL,
    IMPORT_GENERAL,
    EXPORT_SETTINGS,
    IMPORT_SETTINGS,
    EXPORT_ALARMS,
    IMPORT_ALARMS,
    EXPORT_DEVICE_DATA,
    IMPORT_DEVICE_DATA,
    IMPORT_LOGS_CSV,
    RESET_DEFAULTS,
}
