/*
 * Describes one export: time window, format, append mode and watermark handling.
 */
package codes.swistak.batterymonitor.logs

data class HistoryExportRequest(
    val after: Long?,
    val through: Long,
    val format: LogExportFormat,
    val append: Boolean,
    val advanceWatermark: Boolean
)
