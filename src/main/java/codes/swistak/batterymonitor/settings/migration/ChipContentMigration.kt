/*
 * Normalises the chip_content preference into a set of known chip identifiers and rewrites the
 * chip order. This happens both as the version 3 migration and when imported settings are
 * restored. Migration accepts a stored set, filtered against SettingsContract.ALL_CHIP_CONTENT, or
 * a legacy single string mapped through migratedContent. Restoring accepts only the string form
 * and resets the order to all chips.
 */
package codes.swistak.batterymonitor.settings.migration

import android.content.SharedPreferences
import codes.swistak.batterymonitor.settings.ChipContentOrder
import codes.swistak.batterymonitor.settings.SettingsContract

internal object ChipContentMigration : SettingsMigration {
    override val version: Int = 3

    override fun migrate(preferences: SharedPreferences, editor: SharedPreferences.Editor) {
        val valueKindBefore = preferences.all["chip_content"]
        // A set holding only unknown entries falls back to the defaults rather than saving an
        // empty selection. A missing or other-typed value also gets the defaults.
        val migrated = when (valueKindBefore) {
            is Set<*> -> valueKindBefore.filterIsInstance<String>()
                .filterTo(linkedSetOf()) { it in SettingsContract.ALL_CHIP_CONTENT }
                .ifEmpty { SettingsContract.DEFAULT_CHIP_CONTENT }
            is String -> migratedContent(valueKindBefore)
            else -> SettingsContract.DEFAULT_CHIP_CONTENT
        }

        editor.putStringSet("chip_content", migrated)
        // The legacy order is comma-separated, so "temperature,percentage" gives two entries. An
        // absent value means all chips in contract order.
        val legacyOrder = preferences.getString("chip_content_order", null)
            ?.split(",")
            ?: SettingsContract.ALL_CHIP_CONTENT
        editor.putString(
            "chip_content_order",
            ChipContentOrder.serialize(legacyOrder)
        )
    }

    fun restoreImportedSettings(editor: SharedPreferences.Editor, values: Map<String, Any?>) {
        val restored = values["chip_content"]
        // A restored set is not a String, so it becomes percentage only.
        editor.putStringSet(
            "chip_content",
            migratedContent(restored as? String)
        )
        editor.putString(
            "chip_content_order",
            ChipContentOrder.serialize(SettingsContract.ALL_CHIP_CONTENT)
        )
    }

    /**
     * "switching" yields both chips. Any other value, including null, yields percentage alone.
     */
    internal fun migratedContent(current: String?): Set<String> =
        when (current) {
            "temperature" -> setOf(
                "temperature"
            )
            "switching" -> setOf(
                "percentage",
                "temperature"
            )
            else -> setOf("percentage")
        }
}
