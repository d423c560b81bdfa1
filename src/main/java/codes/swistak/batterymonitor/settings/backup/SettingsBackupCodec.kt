/*
 * Rebuilds preferences from a backup map in which each vital-sign and chip item has its own
 * boolean key and its own position key. restore copies ordinary entries through putSetting, then
 * folds the per-item keys into one content set and one serialized order per group. The key tables
 * pair each backup key with its item name. Their insertion order sets both the order of the
 * restored sets and each item's default position, with power always last.
 */
package codes.swistak.batterymonitor.settings.backup

import android.content.SharedPreferences

import codes.swistak.batterymonitor.settings.ChipContentOrder
import codes.swistak.batterymonitor.settings.SettingsContract
import codes.swistak.batterymonitor.settings.VitalSignsOrder

import timber.log.Timber

internal object SettingsBackupCodec {
    val vitalSignsContentByBackupKey = linkedMapOf(
        "vital_signs_health" to "health",
        "vital_signs_temperature" to "temperature",
        "vital_signs_voltage" to "voltage",
        "vital_signs_current" to "current",
        "vital_signs_charge" to "charge",
        "vital_signs_status_duration" to "status_duration"
    )

    val vitalSignsOrderByBackupKey = linkedMapOf(
        "vital_signs_health_order" to "health",
        "vital_signs_temperature_order" to "temperature",
        "vital_signs_voltage_order" to "voltage",
        "vital_signs_current_order" to "current",
        "vital_signs_charge_order" to "charge",
        "vital_signs_status_duration_order" to "status_duration"
    )

    /**
     * Map plus yields a new LinkedHashMap, so power follows the six base items; the order table
     * has no power entry because orderFromBackup places power on its own.
     */
    val vitalSignsContentWithPower = vitalSignsContentByBackupKey +
        ("vital_signs_power" to "power")

    val chipContentByBackupKey = linkedMapOf(
        "chip_content_percentage" to "percentage",
        "chip_content_temperature" to "temperature",
        "chip_content_voltage" to "voltage",
        "chip_content_current" to "current",
        "chip_content_charge" to "charge"
    )

    val chipContentOrderByBackupKey = linkedMapOf(
        "chip_content_percentage_order" to "percentage",
        "chip_content_temperature_order" to "temperature",
        "chip_content_voltage_order" to "voltage",
        "chip_content_current_order" to "current",
        "chip_content_charge_order" to "charge"
    )

    val chipContentWithPower = chipContentByBackupKey +
        ("chip_content_power" to "power")

    /**
     * Every per-item selection and position key, power included; restore skips these in its copy
     * loop because it rebuilds them as aggregated entries afterwards.
     */
    private val vitalSignsBackupKeys = vitalSignsContentWithPower.keys +
        vitalSignsOrderByBackupKey.keys +
        "vital_signs_power_order"

    private val chipContentBackupKeys = chipContentWithPower.keys +
        chipContentOrderByBackupKey.keys +
        "chip_content_power_order"

    fun restore(editor: SharedPreferences.Editor, map: Map<String, Any?>) {
        for ((key, value) in map) {
            if (key in vitalSignsBackupKeys || key in chipContentBackupKeys) continue

            if (key == "use_privileged_battery_current") {
                // The legacy flag fills in use_privileged_access only when the backup lacks the
                // newer key, so an explicit new value is never overwritten.
                if (!map.containsKey("use_privileged_access")) {
                    editor.putBoolean("use_privileged_access", value as Boolean)
                }
                continue
            }

            putSetting(editor, key, value)
        }

        // The loop never writes the legacy key, so this removal clears any value the edited
        // preferences still hold under that name.
        editor.remove("use_privileged_battery_current")
        editor.putStringSet("vital_signs_content", vitalSignsContentFromBackup(map))
        // A null order from an invalid backup is handed to serialize unchanged.
        editor.putString("vital_signs_order", VitalSignsOrder.serialize(vitalSignsOrderFromBackup(map)))
        editor.putStringSet("chip_content", chipContentFromBackup(map))
        editor.putString("chip_content_order", ChipContentOrder.serialize(chipContentOrderFromBackup(map)))

        if (map.containsKey("battery_current_multiplier")) {
            editor.remove("battery_current_multiplier_detection_pending")
        }
    }

    internal fun vitalSignsContentFromBackup(map: Map<String, Any?>): Set<String> {
        return vitalSignsContentWithPower.mapNotNullTo(linkedSetOf()) { (backupKey, contentKey) ->
            val selected = map[backupKey] as? Boolean ?: (contentKey in SettingsContract.DEFAULT_VITAL_SIGNS_CONTENT)
            contentKey.takeIf { selected }
        }
    }

    internal fun chipContentFromBackup(map: Map<String, Any?>): Set<String> {
        val restored = chipContentWithPower.mapNotNullTo(linkedSetOf()) { (backupKey, contentKey) ->
            val selected = map[backupKey] as? Boolean ?: (contentKey in SettingsContract.DEFAULT_CHIP_CONTENT)
            contentKey.takeIf { selected }
        }
        // Unlike vital signs, an all-deselected chip falls back to the default chip content rather
        // than an empty set.
        return restored.ifEmpty { SettingsContract.DEFAULT_CHIP_CONTENT }
    }

    internal fun vitalSignsOrderFromBackup(map: Map<String, Any?>): List<String>? {
        return orderFromBackup(
            map = map,
            orderByKey = vitalSignsOrderByBackupKey,
            powerOrderKey = "vital_signs_power_order",
            powerName = "power"
        )
    }

    internal fun chipContentOrderFromBackup(map: Map<String, Any?>): List<String>? {
        return orderFromBackup(
            map = map,
            orderByKey = chipContentOrderByBackupKey,
            powerOrderKey = "chip_content_power_order",
            powerName = "power"
        )
    }

    private fun orderFromBackup(
        map: Map<String, Any?>,
        orderByKey: Map<String, String>,
        powerOrderKey: String,
        powerName: String
    ): List<String>? {
        // One slot per base item, where an empty string marks a position not yet taken.
        val itemsByPosition = MutableList(orderByKey.size) { "" }
        for ((index, entry) in orderByKey.entries.withIndex()) {
            val (key, name) = entry
            // A missing position falls back to the entry's default index.
            val position = map[key] as? Int ?: index

            // An out-of-range or already-filled position rejects the whole order, and since n
            // items fill n slots without repeats, every slot ends up filled. Example: chip
            // percentage_order=1 and temperature_order=0, with the rest missing, gives
            // [temperature, percentage, voltage, current, charge]. percentage_order=2 would
            // instead collide with voltage's default 2 and return null.
            if (position !in itemsByPosition.indices || itemsByPosition[position].isNotEmpty()) {
                Timber.e("Invalid or duplicate position for '$key'")
                return null
            }
            itemsByPosition[position] = name
        }

        // Power is inserted last, by default at the end of the list.
        val powerPosition = map[powerOrderKey] as? Int ?: itemsByPosition.size
        // The range includes size so power may follow the last item; power_order 2 turns the
        // example above into [temperature, percentage, power, voltage, current, charge].
        if (powerPosition !in 0..itemsByPosition.size) {
            Timber.e("Invalid position for '$powerOrderKey'")
            return null
        }
        itemsByPosition.add(powerPosition, powerName)
        return itemsByPosition
    }
}
