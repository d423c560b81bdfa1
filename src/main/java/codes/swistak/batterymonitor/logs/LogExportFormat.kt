/*
 * The file formats history is exported in; the stored preference values are "csv" and "json".
 */
package codes.swistak.batterymonitor.logs

enum class LogExportFormat {
    CSV,
    JSON,
}
