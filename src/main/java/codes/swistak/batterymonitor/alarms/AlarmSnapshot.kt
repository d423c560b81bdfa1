/*
 * Stored rules with configurations per type and per rule; lookup uses the rule's custom entry
 * first, then the type's shared entry, then defaults.
 */
package codes.swistak.batterymonitor.alarms

data class AlarmSnapshot(
    val rules: List<AlarmRule>,
    val shared: Map<String, AlarmConfiguration> = emptyMap(),
    val custom: Map<Int, AlarmConfiguration> = emptyMap()
) {
    fun effective(type: String, id: Int? = null): AlarmConfiguration =
        custom[id] ?: shared[type] ?: AlarmConfiguration()
}
