/*
 * One kernel power-supply node under /sys/class/power_supply: its name, its type as the kernel
 * reports it (Battery, USB, Mains, Wireless...) and the POWER_SUPPLY_* properties read from its
 * uevent file, keyed without the prefix.
 */
package codes.swistak.batterymonitor.advancedstats

import android.os.Bundle
import java.util.Locale

data class BatterySupply(
    val name: String,
    val type: String?,
    val properties: Map<String, String>,
) {
    val path: String get() = "$PowerSupplyRoot/$name"
    val ueventPath: String get() = "$path/uevent"

    /** Battery-type supplies hold the cell's readings; the rest are chargers. */
    val isBattery: Boolean
        get() = type.equals("Battery", ignoreCase = true) ||
            type == null && name.lowercase(Locale.ROOT) in PreferredBatteryNames

    fun toBundle(): Bundle = Bundle().apply {
        putString("name", name)
        putString("type", type)
        putBundle("properties", Bundle().apply { properties.forEach { (key, value) -> putString(key, value) } })
    }

    companion object {
        const val PowerSupplyRoot = "/sys/class/power_supply"
        internal val PreferredBatteryNames = listOf("battery", "bms", "main-battery", "bat", "battery0")

        fun fromBundle(bundle: Bundle): BatterySupply? {
            val name = bundle.getString("name") ?: return null
            val properties = bundle.getBundle("properties")
            return BatterySupply(
                name,
                bundle.getString("type"),
                properties?.keySet()?.associateWith { properties.getString(it).orEmpty() }.orEmpty(),
            )
        }

        /**
         * Orders supply names: the usual battery node names first, in their preferred order, then
         * every other name alphabetically without regard to case.
         */
        fun batterySupplyNames(names: Collection<String>): List<String> =
            names.map { it to PreferredBatteryNames.indexOf(it.lowercase(Locale.ROOT)).takeIf { index -> index >= 0 } }
                .map { (name, index) -> name to (index ?: Int.MAX_VALUE) }
                .sortedWith(BatterySupplyNamesThenBy(BatterySupplyNamesCompareBy()))
                .map { it.first }
    }
}
