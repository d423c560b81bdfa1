/*
 * Describes one export: time window, format, append mode and watermark handling.
 */
package codes.swistak.batterymonitor.logs

data class HistoryExportRequest(
    val after: Long?,
    val through: Long,
    val format: LogExportFormat,
    val append: Boolean,
    val advanceWatermark: Boolean,
    // The id of the last row written at time after, for an export that keeps its own watermark.
    val afterId: Long? = null,
)
