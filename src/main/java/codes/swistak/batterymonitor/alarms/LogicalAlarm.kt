/*
 * Treats several alarm rules as one alarm, taking identity, type, threshold and enabled state from
 * the members.
 */
package codes.swistak.batterymonitor.alarms

data class LogicalAlarm(val members: List<AlarmRule>) {
    /**
     * Members must be non-empty, since minOf and first() throw otherwise.
     */
    val id: Int get() = members.minOf { it.id }
    val type: String get() = members.first().type
    val threshold: Int? get() = members.first().threshold.toIntOrNull()
    val thresholdKey: AlarmThresholdKey? get() {
        val value = threshold ?: return null
        val definition = ALARM_TYPES.firstOrNull { it.type == type }
        // A key exists only for a known type whose bounds contain the threshold; bounds 1..100
        // with threshold 150 give null.
        return if (definition == null || definition.bounds?.contains(value) != true) null
        else AlarmThresholdKey(type, value)
    }
    val enabled: Boolean get() = members.any { it.enabled }
    val memberIds: List<Int> get() = members.map { it.id }
}
