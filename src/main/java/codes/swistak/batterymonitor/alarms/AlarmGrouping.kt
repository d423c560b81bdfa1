/*
 * Lists the known alarm types and decides which stored rules are valid and which ones count as the
 * same logical alarm. projectAlarms sorts valid rules into rows per type and keeps invalid ones
 * apart. requireAlarmMembers checks that an expected group still matches stored state.
 * thresholdCollision finds existing alarms that a new type and threshold would duplicate.
 */
package codes.swistak.batterymonitor.alarms

/**
 * Ranges are inclusive bounds on the integer threshold; types without a range ignore their
 * threshold.
 */
internal val ALARM_TYPES = listOf(
    AlarmTypeDefinition("fully_charged", AlarmGroup.LEVEL),
    AlarmTypeDefinition("charge_rises", AlarmGroup.LEVEL, 0..100),
    AlarmTypeDefinition("charge_drops", AlarmGroup.LEVEL, 0..100, true),
    AlarmTypeDefinition("charging_limit_met", AlarmGroup.TARGETS),
    AlarmTypeDefinition("discharging_limit_met", AlarmGroup.TARGETS),
    AlarmTypeDefinition("temp_rises", AlarmGroup.TEMPERATURE, -500..1000),
    AlarmTypeDefinition("temp_drops", AlarmGroup.TEMPERATURE, -500..1000, true),
    AlarmTypeDefinition("health_failure", AlarmGroup.STATUS)
)

internal fun validStoredAlarm(rule: AlarmRule): Boolean {
    val definition = ALARM_TYPES.find { it.type == rule.type } ?: return false
    val bounds = definition.bounds ?: return true
    // Example: temp_rises with "1200" is outside -500..1000, and "abc" cannot be parsed, so both
    // are invalid.
    return rule.threshold.toIntOrNull()?.let { it in bounds } == true
}

internal fun sameAlarmKey(first: AlarmRule, second: AlarmRule): Boolean {
    if (first.type != second.type) return false
    val bounds = ALARM_TYPES.find { it.type == first.type }?.bounds
    // Unbounded types form one alarm per type; bounded types match on the parsed value, so "80"
    // and "080" count as the same.
    return bounds == null ||
        first.threshold.toIntOrNull() != null && first.threshold.toIntOrNull() == second.threshold.toIntOrNull()
}

fun projectAlarms(rules: List<AlarmRule>): AlarmProjection {
    val valid = rules.filter(::validStoredAlarm)
    val byType = valid.groupBy { it.type }
    val types = ALARM_TYPES.map { definition ->
        val logical = byType[definition.type].orEmpty()
            .groupBy { if (definition.bounds == null) null else it.threshold.toIntOrNull() }
            .values
            .map(::LogicalAlarm)
        AlarmTypeRows(
            definition,
            if (definition.descending) logical.sortedByDescending { it.threshold } else logical.sortedBy { it.threshold }
        )
    }
    return AlarmProjection(types, rules.filterNot(::validStoredAlarm))
}

fun requireAlarmMembers(rules: List<AlarmRule>, expected: List<AlarmRule>) {
    if (expected.isEmpty()) throw AlarmConflictException()
    val first = expected.first()
    val current = if (validStoredAlarm(first)) {
        rules.filter { sameAlarmKey(it, first) }
    } else {
        rules.filter { rule -> expected.any { rule.id == it.id } }
    }.sortedBy { it.id }
    // Whole rules are compared, so a changed enabled flag or changed threshold text is also a
    // conflict.
    if (current != expected.sortedBy { it.id }) throw AlarmConflictException()
}

fun thresholdCollision(rules: List<AlarmRule>, type: String, threshold: String, excludedIds: List<Int>): LogicalAlarm? {
    // The id -1 is only used for the key check; a bounded threshold that cannot be parsed matches
    // nothing.
    val candidates = rules.filter { it.id !in excludedIds && validStoredAlarm(it) && sameAlarmKey(it, AlarmRule(-1, true, type, threshold)) }
    return if (candidates.isEmpty()) null else LogicalAlarm(candidates)
}
