/*
 * Carries a general backup archive, the areas it offers, and newer-schema and alarm-channel flags.
 */
package codes.swistak.batterymonitor.settings

import codes.swistak.batterymonitor.devicebackup.GeneralBackupArchive

internal data class GeneralBackupImportPreview(
    val archive: GeneralBackupArchive,
    val available: Set<GeneralBackupArea>,
    val newerSchema: Boolean,
    val alarmChannelsMayChange: Boolean,
)
