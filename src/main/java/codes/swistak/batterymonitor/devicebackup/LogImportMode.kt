/*
 * How imported log records meet the stored ones: they replace the whole log, or are added to it.
 */
package codes.swistak.batterymonitor.devicebackup

enum class LogImportMode {
    REPLACE,
    APPEND,
}
