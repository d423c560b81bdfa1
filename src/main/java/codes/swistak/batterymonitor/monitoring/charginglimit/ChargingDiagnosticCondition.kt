/*
 * Represents the charging-protection mode shown in diagnostics, each mode carrying a report label,
 * and converts modes to and from a stored string. Writing a mode with toStorageValue and reading
 * it back gives an equal mode.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

sealed class ChargingDiagnosticCondition(val reportLabel: String) {
    data object Off : ChargingDiagnosticCondition("Protection off / unrestricted")
    data object Adaptive : ChargingDiagnosticCondition("Adaptive / smart charging")
    data object Scheduled : ChargingDiagnosticCondition("Scheduled charging")
    data object Other : ChargingDiagnosticCondition("Other OEM mode")
    class Fixed internal constructor(val percent: Int) : ChargingDiagnosticCondition("Fixed charging target $percent%") {
        init {
            // Throws IllegalArgumentException outside 60..100, so parsing checks the range before
            // constructing.
            require(percent in 60..100)
        }

        /**
         * The singleton modes compare by identity, while two Fixed values are equal whenever their
         * percents match.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Fixed) return false

            return percent == other.percent
        }

        override fun hashCode(): Int = percent.hashCode()

        override fun toString(): String = "Fixed(percent=$percent)"
    }

    fun toStorageValue(): String = when (this) {
        Off -> "OFF"
        is Fixed -> "FIXED:$percent"
        Adaptive -> "ADAPTIVE"
        Scheduled -> "SCHEDULED"
        Other -> "OTHER"
    }

    companion object {
        // Besides the toStorageValue forms, also accepts "MAXIMUM_100" and "FIXED_<n>"; anything unknown maps to Other.
        fun fromStorageValue(value: String): ChargingDiagnosticCondition = when (value) {
            "OFF" -> Off
            "ADAPTIVE" -> Adaptive
            "SCHEDULED" -> Scheduled
            "OTHER" -> Other
            "MAXIMUM_100" -> Fixed(100)
            else -> when {
                // For example, "FIXED:85" yields "85" and becomes Fixed(85).
                value.startsWith("FIXED:") -> parseFixed(value.substringAfter(':'))
                // For example, "FIXED_55" yields "55", which is below 60, so it becomes Other.
                value.startsWith("FIXED_") -> parseFixed(value.substringAfter('_'))
                else -> Other
            }
        }

        /**
         * Returns Other rather than throwing when the text is not a number or falls outside
         * 60..100.
         */
        fun parseFixed(value: String): ChargingDiagnosticCondition =
            value.toIntOrNull()?.takeIf { it in 60..100 }?.let(::Fixed) ?: Other
    }
}
