/*
 * Reads the predictor backup from the app's data directory and pairs the Result with the
 * wall-clock time taken after the read.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import android.content.Context

import codes.swistak.batterymonitor.devicebackup.PredictorBackupReader

import java.io.File

internal suspend fun readSavedPredictor(context: Context) =
    runCatching {
        PredictorBackupReader.read(File(context.applicationInfo.dataDir))
    } to System.currentTimeMillis()
