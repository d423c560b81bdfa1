/*
 * The settings backup document: {"version": 4, "settings": {...}}. export writes every key of the
 * newest schema, taking the default for a key that was never stored, with the vital-sign and chip
 * selections and orders spelled out per item as SettingsBackupCodec reads them back. restore
 * checks each value the document's schema version names against its class, then resets the
 * current settings and hands the values to that version's importer; documents from before the
 * per-item layout also get their single-value chip, vital-sign and Fahrenheit settings converted.
 */
package codes.swistak.batterymonitor.settings.backup

import android.content.SharedPreferences
import codes.swistak.batterymonitor.settings.ChipContentOrder
import codes.swistak.batterymonitor.settings.SettingsContract
import codes.swistak.batterymonitor.settings.SettingsReset
import codes.swistak.batterymonitor.settings.VitalSignsOrder
import codes.swistak.batterymonitor.settings.migration.ChipContentMigration
import codes.swistak.batterymonitor.settings.migration.VitalSignsContentMigration
import org.json.JSONObject

internal object SettingsBackupFile {
    const val VERSION = 4

    fun export(preferences: SharedPreferences, defaults: Map<String, Any?>): JSONObject {
        val stored = preferences.all
        val settings = JSONObject()
        val codec = SettingsBackupCodec
        val perItemKeys = codec.vitalSignsContentWithPower.keys + codec.vitalSignsOrderByBackupKey.keys +
            codec.chipContentWithPower.keys + codec.chipContentOrderByBackupKey.keys +
            "vital_signs_power_order" + "chip_content_power_order"
        for ((key, type) in Version4SettingsImporter.INSTANCE.schema) {
            if (key in perItemKeys) continue
            val value = stored[key] ?: defaults[key] ?: continue
            if (hasType(value, type)) settings.put(key, value)
        }
        val vitalSigns = stored["vital_signs_content"] as? Set<*> ?: SettingsContract.DEFAULT_VITAL_SIGNS_CONTENT
        codec.vitalSignsContentWithPower.forEach { (backupKey, item) -> settings.put(backupKey, item in vitalSigns) }
        putOrder(settings, VitalSignsOrder.parse(stored["vital_signs_order"] as? String), codec.vitalSignsOrderByBackupKey, "vital_signs_power_order")
        val chips = stored["chip_content"] as? Set<*> ?: SettingsContract.DEFAULT_CHIP_CONTENT
        codec.chipContentWithPower.forEach { (backupKey, item) -> settings.put(backupKey, item in chips) }
        putOrder(settings, ChipContentOrder.parse(stored["chip_content_order"] as? String), codec.chipContentOrderByBackupKey, "chip_content_power_order")
        return JSONObject().put("version", VERSION).put("settings", settings)
    }

    /** Positions count among the items other than power; power's own position is in the full order. */
    private fun putOrder(settings: JSONObject, order: List<String>, orderByKey: Map<String, String>, powerKey: String) {
        val base = order - "power"
        orderByKey.forEach { (backupKey, item) -> settings.put(backupKey, base.indexOf(item)) }
        settings.put(powerKey, order.indexOf("power"))
    }

    /** Throws IllegalArgumentException for an unknown version or a value of the wrong type. */
    fun restore(editor: SharedPreferences.Editor, document: JSONObject) {
        val version = document.getInt("version")
        val importer = requireNotNull(settingsImporterForVersion(version)) { "Unsupported settings version $version" }
        val source = document.getJSONObject("settings")
        val values = buildMap {
            importer.schema.forEach { (key, type) ->
                if (!source.has(key) || source.isNull(key)) return@forEach
                val value = source.get(key)
                require(hasType(value, type)) { "Invalid value for '$key'" }
                put(key, value)
            }
        }
        SettingsReset.INSTANCE.reset(editor)
        importer.restore(editor, values)
        if (version < 3) {
            Version3SettingsImporter.restoreTemperatureUnit(editor, values)
            VitalSignsContentMigration.INSTANCE.restoreImportedSettings(editor, values)
            ChipContentMigration.restoreImportedSettings(editor, values)
        }
    }

    private fun hasType(value: Any, type: Class<*>?): Boolean = when (type) {
        Boolean::class.javaPrimitiveType -> value is Boolean
        Int::class.javaPrimitiveType -> value is Int
        null -> true
        else -> type.isInstance(value)
    }
}
