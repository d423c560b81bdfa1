/*
 * The document operations of the history section, remembered while the document picker is open:
 * exports in either format and imports from a device-data backup (JSON) or a CSV log.
 */
package codes.swistak.batterymonitor.ui.history

import codes.swistak.batterymonitor.logs.LogExportFormat

internal enum class HistoryOperation(val exportFormat: LogExportFormat?, val mimeType: String, val fileName: String) {
    EXPORT_CSV(LogExportFormat.CSV, "text/csv", "battery-history.csv"),
    EXPORT_JSON(LogExportFormat.JSON, "application/json", "battery-history.json"),
    IMPORT_JSON(null, "application/json", ""),
    IMPORT_CSV(null, "text/*", ""),
}
