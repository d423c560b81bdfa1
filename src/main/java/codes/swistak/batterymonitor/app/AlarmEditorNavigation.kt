/*
 * Describes where the alarm editor should open and converts that to and from a Bundle so it
 * survives saved state. route builds an intent-driven instance from selected intent extras. save
 * writes only the fields that are set, and restore depends on this.
 */
package codes.swistak.batterymonitor.app

import android.content.Intent
import android.os.Bundle
import codes.swistak.batterymonitor.ui.navigation.SectionOwner

/** Alarm editor destination that can be saved to and restored from a [Bundle]. */
internal data class AlarmEditorNavigation(
    val destination: AlarmEditorDestination,
    val section: SectionOwner? = null,
    val alarmId: Int? = null,
    val intentExtras: Bundle? = null,
) {
    /**
     * Fields that are null get no key at all, so restore can tell that they are absent.
     */
    fun save(): Bundle =
        Bundle().apply {
            putString(KeyDestination, destination.name)
            section?.let { putString(KeySection, it.route) }
            alarmId?.let { putInt(KeyAlarmId, it) }
            intentExtras?.let { putBundle(KeyIntentExtras, it) }
        }

    companion object {
        private const val KeyDestination = "destination"
        private const val KeySection = "section"
        private const val KeyAlarmId = "alarm_id"
        private const val KeyIntentExtras = "intent_extras"

        /**
         * Returns null if the bundle is null or the destination name matches no entry. It also
         * returns null for SECTION without a known section route, and for INTENT without extras.
         */
        fun restore(bundle: Bundle?): AlarmEditorNavigation? {
            if (bundle == null) return null
            val destination = AlarmEditorDestination.entries.firstOrNull { it.name == bundle.getString(KeyDestination) } ?: return null
            val section = SectionOwner.entries.firstOrNull { it.route == bundle.getString(KeySection) }
            val intentExtras = bundle.getBundle(KeyIntentExtras)
            if (destination == AlarmEditorDestination.SECTION && section == null) return null
            if (destination == AlarmEditorDestination.INTENT && intentExtras == null) return null
            // The containsKey check is needed because getInt returns 0 for a missing key, and a
            // missing id must come back as null.
            return AlarmEditorNavigation(destination, section, bundle.takeIf { it.containsKey(KeyAlarmId) }?.getInt(KeyAlarmId), intentExtras)
        }

        /**
         * Always yields INTENT with a non-null extras bundle, possibly empty, so restore will not
         * reject it. Only keys present on the intent are copied.
         */
        fun route(intent: Intent): AlarmEditorNavigation {
            val extras = Bundle().apply {
                listOf(
                    "codes.swistak.batterymonitor.EXTRA_SECTION",
                    "codes.swistak.batterymonitor.EXTRA_DETAIL",
                    "codes.swistak.batterymonitor.EXTRA_HISTORY_METRIC",
                ).forEach { key -> if (intent.hasExtra(key)) putString(key, intent.getStringExtra(key)) }
                // If one of these extras holds a non-int value, -1 is stored in its place.
                listOf(
                    "codes.swistak.batterymonitor.EXTRA_HISTORY_HOURS",
                    "codes.swistak.batterymonitor.AlarmID",
                ).forEach { key ->
                    if (intent.hasExtra(key)) putInt(key, intent.getIntExtra(key, -1))
                }
                // The flag is stored as true whenever the key is present, whatever its value.
                if (intent.hasExtra("codes.swistak.batterymonitor.EXTRA_EDIT_ALARMS")) {
                    putBoolean("codes.swistak.batterymonitor.EXTRA_EDIT_ALARMS", true)
                }
            }
            return AlarmEditorNavigation(AlarmEditorDestination.INTENT, intentExtras = extras)
        }
    }
}
