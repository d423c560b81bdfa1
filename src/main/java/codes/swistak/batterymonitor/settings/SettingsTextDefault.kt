/*
 * The default of a choice setting: either a fixed value or a string resource (so that it may
 * differ by locale), resolved only when defaults are needed.
 */
package codes.swistak.batterymonitor.settings

sealed interface SettingsTextDefault {
    fun resolve(resolveString: (Int) -> String): String

    data class Literal(val value: String) : SettingsTextDefault {
        override fun resolve(resolveString: (Int) -> String): String = value
    }

    data class Resource(val resId: Int) : SettingsTextDefault {
        override fun resolve(resolveString: (Int) -> String): String = resolveString(resId)
    }
}
