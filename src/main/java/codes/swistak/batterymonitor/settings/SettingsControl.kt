/*
 * Describes settings row kinds, from plain actions to toggles, choices and bounded numbers, with
 * what each needs to show and default its value.
 */
package codes.swistak.batterymonitor.settings

import android.content.res.Resources

sealed interface SettingsControl {
    data object Action : SettingsControl

    data class Toggle(val defaultValue: Boolean) : SettingsControl

    data class Choice(
        val valuesResId: Int,
        val defaultValue: SettingsTextDefault,
        val dialogTitle: Int? = null,
        val summaryResId: Int? = null,
        val entriesProvider: (Resources) -> List<CharSequence>,
    ) : SettingsControl {
        /**
         * Reads labels from a string array resource each time labels is invoked with a Resources.
         */
        constructor(
            entriesResId: Int,
            valuesResId: Int,
            defaultValue: SettingsTextDefault,
            dialogTitle: Int? = null,
            summaryResId: Int? = null,
        ) : this(
            valuesResId = valuesResId,
            defaultValue = defaultValue,
            dialogTitle = dialogTitle,
            summaryResId = summaryResId,
            entriesProvider = { resources -> resources.getTextArray(entriesResId).asList() },
        )
    }

    data class Number(
        val defaultValue: Int,
        val min: Int,
        val max: Int,
    ) : SettingsControl

    /**
     * Toggles and numbers return their stored default, a choice resolves its SettingsTextDefault
     * through resolveString, and an action yields null.
     */
    fun defaultValue(resolveString: (Int) -> String): Any? =
        when (val control = this) {
            Action -> null
            is Toggle -> control.defaultValue
            is Choice -> control.defaultValue.resolve(resolveString)
            is Number -> control.defaultValue
        }
}
