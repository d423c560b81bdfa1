/*
 * Runs automatic log export and export scheduling in the process hosting this provider, and serves
 * the stored export watermarks. Companion helpers call the provider at a package-derived URI.
 * `call` dispatches on the method name and encodes the outcome into a Bundle: a success flag, or
 * an error message with a recovery flag. `request` turns that Bundle back into exceptions on the
 * caller's side. Snapshot application and scheduler operations run inside
 * `LogExport.withWatermarkLock`.
 */
package codes.swistak.batterymonitor.logs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import androidx.core.net.toUri
import codes.swistak.batterymonitor.settings.SettingsSnapshot

class AutoLogExportProvider : ContentProvider() {
    companion object {
        /**
         * These keys are owned by the provider: they are stripped from incoming snapshots and are
         * the only keys the "watermarks" call returns.
         */
        private val watermarkKeys = listOf(
            "last_log_export_id",
            "last_auto_log_export_id",
            "last_log_export_time",
            "last_auto_log_export_time",
        )

        fun uri(context: Context): Uri {
            return "content://${context.packageName}.log-export".toUri()
        }

        fun export(context: Context, createWhenEmpty: Boolean) {
            request(
                context,
                "export",
                Bundle().apply { putBoolean("createWhenEmpty", createWhenEmpty) },
            )
        }

        fun schedule(context: Context, operation: String) {
            // Only "after", "ensure", "cancel" and "reschedule" are accepted by `call`; any other
            // operation comes back as an error result and is thrown by `request`.
            request(context, "scheduler.$operation")
        }

        // Applies the snapshot while keeping the export watermarks currently stored by the provider.
        fun applyMonitoringSnapshot(
            context: Context,
            preferences: SharedPreferences,
            values: Bundle,
        ): Boolean = runCatching {
            // Any exception here, including a null watermarks result, is caught by runCatching, so
            // the function returns false instead of throwing.
            LogExport.withWatermarkLock(context) {
                val watermarks = context.contentResolver.call(
                    uri(context),
                    "watermarks",
                    null,
                    null,
                ) ?: error("Could not read export watermarks")
                // If the snapshot holds last_log_export_id=5 and the provider stores 9, then 9 is
                // applied. A key the provider lacks is dropped from the snapshot entirely.
                val protectedValues = Bundle(values).apply {
                    watermarkKeys.forEach(::remove)
                    putAll(watermarks)
                }
                SettingsSnapshot.apply(preferences, protectedValues)
            }
        }.getOrDefault(false)

        private fun request(context: Context, method: String, extras: Bundle? = null) {
            val result = context.contentResolver.call(
                uri(context),
                method,
                null,
                extras,
            ) ?: throw IllegalStateException("Automatic export did not return a result")
            // A bundle without "success" reads as false, so error results fall through to the
            // checks below.
            if (result.getBoolean("success")) return
            val message = result.getString("error") ?: "Automatic export failed"
            val error = IllegalStateException(message)
            // With "recovery" set, the caller gets a `LogExportRecoveryException` carrying the
            // same message, with the `IllegalStateException` as its cause.
            if (!result.getBoolean("recovery")) throw error
            throw LogExportRecoveryException(requireNotNull(error.message), error)
        }
    }

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val appContext = requireNotNull(context)
        // This branch sits outside the try, so a failure while reading watermarks propagates to
        // the caller rather than being encoded in a result Bundle.
        if (method == "watermarks") {
            val preferences = appContext.getSharedPreferences(
                "codes.swistak.batterymonitor_preferences",
                Context.MODE_PRIVATE,
            )
            return Bundle().apply {
                watermarkKeys.forEach { key ->
                    if (preferences.contains(key)) putLong(key, preferences.getLong(key, 0L))
                }
            }
        }
        return try {
            // Export runs without taking the watermark lock; only scheduler operations take it
            // here.
            if (method == "export") {
                AutoLogExporter.exportInMainProcess(
                    appContext,
                    createWhenEmpty = extras?.getBoolean("createWhenEmpty") == true,
                )
            } else LogExport.withWatermarkLock(appContext) {
                when (method) {
                    "scheduler.after" ->
                        AutoLogExportScheduler.scheduleAfterRunInMainProcess(appContext)
                    "scheduler.ensure" ->
                        AutoLogExportScheduler.ensureScheduledInMainProcess(appContext)
                    "scheduler.cancel" -> AutoLogExportScheduler.cancelInMainProcess(appContext)
                    "scheduler.reschedule" ->
                        AutoLogExportScheduler.rescheduleInMainProcess(appContext)
                    else -> throw IllegalArgumentException("Unknown automatic export operation")
                }
            }
            Bundle().apply { putBoolean("success", true) }
        } catch (error: Exception) {
            Bundle().apply {
                // When the exception has no message, its class's simple name is sent instead.
                putString("error", error.message ?: error::class.java.simpleName)
                putBoolean("recovery", error is LogExportRecoveryException)
            }
        }
    }

    /**
     * Only `call` is served; all cursor-based operations throw.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = throw UnsupportedOperationException()

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()

    /**
     * No MIME type is reported for any URI.
     */
    override fun getType(uri: Uri): String? = null
}
