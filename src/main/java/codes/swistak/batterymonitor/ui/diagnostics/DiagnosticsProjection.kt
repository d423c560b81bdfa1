/*
 * Turns advanced battery snapshots into the rows the diagnostics tabs show. Snapshots are given in
 * priority order (null entries are skipped) and each field shows the first snapshot's value, with
 * the source, access method and times of that snapshot. The normalized groups come in a fixed
 * order, each kept even when empty: overview and capacity (the battery tab), then charging,
 * current and charger (the charging tab); device groups list the kernel power-supply nodes, battery nodes on the battery tab and
 * charger nodes on the charging tab. Raw groups keep every source's unprocessed items.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot.Companion as Keys
import codes.swistak.batterymonitor.common.DisplayStrings
import codes.swistak.batterymonitor.common.operatingStatusLabel
import codes.swistak.batterymonitor.monitoring.BatteryCurrent
import java.text.NumberFormat
import java.util.Locale

/** How a field is labelled and formatted. */
private class FieldSpec(
    val key: String,
    val label: Int,
    val unit: (DiagnosticsFormat) -> String = { "" },
    val valueLabel: (String) -> Int = { 0 },
    val format: (String, DiagnosticsFormat) -> String? = { value, _ -> value },
)

/**
 * Formats with the given locale's grouping and decimal marks, keeping up to fractionDigits
 * decimals and dropping trailing zeros; with three digits, 3.85 prints as "3.85" and 3.8 as "3.8",
 * both in an English locale. A new NumberFormat is made on each call.
 */
private fun number(locale: Locale, value: Double, fractionDigits: Int): String =
    NumberFormat.getNumberInstance(locale).apply {
        maximumFractionDigits = fractionDigits
        minimumFractionDigits = 0
    }.format(value)

/**
 * Builds a field formatter that parses the raw text as a double and divides it by divisor. For
 * example, voltage "3850" with divisor 1000 and three digits gives "3.85", and a charge time of
 * "5400000" over 60000 gives "90". Text that does not parse yields null, which the row shows as
 * not available.
 */
private fun milli(divisor: Double, fractionDigits: Int = 0): (String, DiagnosticsFormat) -> String? = { value, format ->
    value.toDoubleOrNull()?.let { number(format.locale, it / divisor, fractionDigits) }
}

/**
 * Raw current must parse as a Long. It is scaled by the user's multiplier through BatteryCurrent
 * before being formatted in mA, and anything else yields null.
 */
private val current: (String, DiagnosticsFormat) -> String? = { value, format ->
    value.toLongOrNull()?.let { BatteryCurrent.formatMilliAmps(BatteryCurrent.scaleMicroAmps(it, format.multiplier), format.locale) }
}

/**
 * Only codes 2 to 7 get their own label; every other code, including 0 and 1, falls back to the
 * unknown status.
 */
internal fun healthLabel(code: Int): Int = when (code) {
    2 -> R.string.diag_health_good
    3 -> R.string.diag_health_overheat
    4 -> R.string.diag_health_dead
    5 -> R.string.diag_health_over_voltage
    6 -> R.string.diag_health_failure
    7 -> R.string.diag_health_cold
    else -> R.string.status_unknown
}

/**
 * The first set bit wins, checked in the order 1, 2, 4, 8, so flags 3 label as AC and 6 as USB.
 * Flags with none of these bits, such as 16, fall to unknown.
 */
internal fun pluggedLabel(flags: Int): Int = when {
    flags == 0 -> R.string.diag_plugged_none
    flags and 1 != 0 -> R.string.diag_plugged_ac
    flags and 2 != 0 -> R.string.diag_plugged_usb
    flags and 4 != 0 -> R.string.diag_plugged_wireless
    flags and 8 != 0 -> R.string.diag_plugged_dock
    else -> R.string.status_unknown
}

/**
 * Group order here is the order of rows on the tabs and in the report. FieldSpec defaults mean no
 * unit, a valueLabel of 0 so the formatted value is shown, and the raw text passed through
 * unchanged. A valueLabel lambda returns 0 for text that is not a number, so such values fall back
 * to the formatted text.
 */
private val normalizedGroups: List<Pair<Int, List<FieldSpec>>> = listOf(
    R.string.diag_overview to listOf(
        FieldSpec(Keys.LEVEL, R.string.diag_field_level, { "%" }),
        FieldSpec(Keys.STATUS, R.string.diag_field_status, valueLabel = { it.toIntOrNull()?.let(::operatingStatusLabel) ?: 0 }),
        FieldSpec(Keys.HEALTH, R.string.diag_field_health, valueLabel = { it.toIntOrNull()?.let(::healthLabel) ?: 0 }),
        FieldSpec(Keys.TEMPERATURE, R.string.current_temperature, { if (it.fahrenheit) "°F" else "°C" }) { value, format ->
            value.toIntOrNull()?.let { DisplayStrings.formatTemp(it, format.fahrenheit, false, format.locale) }
        },
        FieldSpec(Keys.VOLTAGE, R.string.current_voltage, { "V" }, format = milli(1_000.0, 3)),
        FieldSpec(Keys.TECHNOLOGY, R.string.diag_field_technology),
        FieldSpec(Keys.PRESENT, R.string.diag_field_present, valueLabel = { if (it == "true") R.string.yes else R.string.diag_no }),
    ),
    R.string.diag_section_capacity to listOf(
        FieldSpec(Keys.CHARGE_COUNTER, R.string.remaining_charge, { "mAh" }, format = milli(1_000.0)),
        FieldSpec(Keys.CHARGE_FULL, R.string.diag_field_charge_full, { "mAh" }, format = milli(1_000.0)),
        FieldSpec(Keys.CHARGE_FULL_DESIGN, R.string.diag_field_charge_full_design, { "mAh" }, format = milli(1_000.0)),
        FieldSpec(Keys.ENERGY_COUNTER, R.string.diag_field_energy_counter, { "mWh" }, format = milli(1_000_000.0)),
        FieldSpec(Keys.CYCLE_COUNT, R.string.diag_field_cycle_count),
    ),
    R.string.diag_section_charging to listOf(
        FieldSpec(Keys.PLUGGED, R.string.diag_field_plugged, valueLabel = { it.toIntOrNull()?.let(::pluggedLabel) ?: 0 }),
        FieldSpec(Keys.CHARGE_TYPE, R.string.diag_field_charge_type),
        FieldSpec(Keys.CHARGE_TIME_REMAINING, R.string.diag_field_charge_time_remaining, { "min" }, format = milli(60_000.0)),
    ),
    R.string.diag_section_current to listOf(
        FieldSpec(Keys.CURRENT_NOW, R.string.diag_field_current_now, { "mA" }, format = current),
        FieldSpec(Keys.CURRENT_AVERAGE, R.string.diag_field_current_average, { "mA" }, format = current),
    ),
    R.string.diag_section_charger to listOf(
        FieldSpec(Keys.MAX_CHARGING_CURRENT, R.string.diag_field_max_charging_current, { "mA" }, format = milli(1_000.0)),
        FieldSpec(Keys.MAX_CHARGING_VOLTAGE, R.string.diag_field_max_charging_voltage, { "V" }, format = milli(1_000_000.0, 2)),
        FieldSpec(Keys.INPUT_CURRENT_LIMIT, R.string.diag_field_input_current_limit, { "mA" }, format = milli(1_000.0)),
    ),
)

/** The access method's display name: root, Shizuku or the app itself. */
internal fun diagnosticAccessName(snapshot: AdvancedBatterySnapshot): String = when (snapshot.accessMethod) {
    // Known access methods get a fixed display name.
    AdvancedBatterySnapshot.ACCESS_ROOT -> "Root"
    AdvancedBatterySnapshot.ACCESS_SHIZUKU -> "Shizuku"
    // Any other access method is shown as its own text.
    AdvancedBatterySnapshot.ACCESS_APP -> "App"
    else -> snapshot.accessMethod
}

/**
 * Null when this snapshot has no value for the key, which lets mergedDiagnosticGroups move on to
 * the next snapshot.
 */
private fun fieldRow(snapshot: AdvancedBatterySnapshot, spec: FieldSpec, format: DiagnosticsFormat): DiagnosticRow? {
    val raw = snapshot.fields[spec.key] ?: return null
    // A field without its own read time takes the snapshot's capture time.
    val time = snapshot.fieldTimes[spec.key] ?: snapshot.capturedAt
    // With no check recorded, checkedAtMillis repeats the observed wall time, checkedElapsedMillis
    // stays null and both flags are false.
    val check = snapshot.checkFor(spec.key)
    return DiagnosticRow(
        label = spec.label,
        rawKey = spec.key,
        value = spec.format(raw, format),
        rawValue = raw,
        unit = spec.unit(format),
        source = snapshot.fieldSources[spec.key].orEmpty(),
        observedAtMillis = time.wallMillis,
        accessMethod = DiagnosticAccessNameMapper(snapshot),
        valueLabel = spec.valueLabel(raw),
        observedElapsedMillis = time.elapsedMillis,
        checkedAtMillis = check?.time?.wallMillis ?: time.wallMillis,
        checkedElapsedMillis = check?.time?.elapsedMillis,
        checkFailed = check?.failed == true,
        retained = check?.retained == true,
    )
}

/** The five normalized groups, with the rows that some snapshot has a value for. */
internal fun mergedDiagnosticGroups(
    snapshots: List<AdvancedBatterySnapshot?>,
    multiplier: Int,
    fahrenheit: Boolean,
    locale: Locale,
): List<DiagnosticGroup> {
    // The unit and locale settings are packed once and shared by every formatter call.
    val format = DiagnosticsFormat(multiplier, fahrenheit, locale)
    val present = snapshots.filterNotNull()
    // Every group is returned even with no rows; callers filter out the empty ones. For each
    // field, the whole row comes from the first snapshot that has the key, so its source and times
    // never mix with another snapshot's.
    return normalizedGroups.map { (title, specs) ->
        DiagnosticGroup(title, specs.mapNotNull { spec -> present.firstNotNullOfOrNull { fieldRow(it, spec, format) } })
    }
}

/** The kernel power-supply nodes of the first snapshot that found any, battery or charger ones. */
internal fun deviceDiagnosticGroups(
    snapshots: List<AdvancedBatterySnapshot?>,
    charging: Boolean,
    locale: Locale,
): List<DiagnosticGroup> {
    // Only the first snapshot with any supplies is used. If its supplies are all battery nodes and
    // charging is true, the result is empty even when a later snapshot has charger nodes.
    val snapshot = snapshots.filterNotNull().firstOrNull { it.supplies.isNotEmpty() } ?: return emptyList()
    // All rows share one time: that of the first check, in the map's iteration order, whose key
    // starts with "/sys", or otherwise the capture time.
    val time = snapshot.checks.entries.firstOrNull { it.key.startsWith("/sys") }?.value?.time ?: snapshot.capturedAt
    // With charging false, battery supplies are kept; with charging true, the others are kept.
    // Properties are sorted case-insensitively, and the lowercased "supply / property" key serves
    // as the label, since label is 0.
    val rows = snapshot.supplies.filter { it.isBattery != charging }.flatMap { supply ->
        supply.properties.toSortedMap(String.CASE_INSENSITIVE_ORDER).map { (name, value) ->
            DiagnosticRow(
                label = 0,
                rawKey = "${supply.name} / ${name.lowercase(locale)}",
                value = value,
                rawValue = value,
                unit = "",
                source = supply.ueventPath,
                observedAtMillis = time.wallMillis,
                accessMethod = DiagnosticAccessNameMapper(snapshot),
                observedElapsedMillis = time.elapsedMillis,
                checkedAtMillis = time.wallMillis,
                checkedElapsedMillis = time.elapsedMillis,
            )
        }
    }
    // An empty selection gives no group at all, not an empty one.
    return if (rows.isEmpty()) emptyList() else listOf(DiagnosticGroup(R.string.diag_section_sysfs, rows))
}

/**
 * Every raw item of every snapshot, grouped by the kind of source (Android's battery service,
 * the battery dump, the kernel nodes); an item already listed by an earlier snapshot is skipped.
 */
internal fun mergedRawDiagnosticGroups(snapshots: List<AdvancedBatterySnapshot?>): List<DiagnosticGroup> {
    // Keys already emitted are remembered across snapshots, so an earlier snapshot's value for a
    // key wins.
    val seen = mutableSetOf<String>()
    // The insertion order fixes the group order: service, dumpsys, sysfs.
    val groups = linkedMapOf(
        R.string.diag_section_service to mutableListOf<DiagnosticRow>(),
        R.string.diag_section_dumpsys to mutableListOf(),
        R.string.diag_section_sysfs to mutableListOf(),
    )
    for (snapshot in snapshots.filterNotNull()) {
        for ((key, value) in snapshot.raw) {
            if (!seen.add(key)) continue
            // A key without the separator is used whole, both as the source and as the row key.
            val source = key.substringBefore(AdvancedBatterySnapshot.SourceSeparator)
            val check = snapshot.checks[source]
            val time = check?.time ?: snapshot.capturedAt
            // Sources starting with "/sys" are kernel nodes, the exact "dumpsys battery" source is
            // the dump, and everything else goes to the service group.
            val title = when {
                source.startsWith("/sys") -> R.string.diag_section_sysfs
                source == "dumpsys battery" -> R.string.diag_section_dumpsys
                else -> R.string.diag_section_service
            }
            // getValue cannot fail, because the when above only yields the three keys the map was
            // built with.
            groups.getValue(title) += DiagnosticRow(
                label = 0,
                rawKey = key.substringAfter(AdvancedBatterySnapshot.SourceSeparator),
                value = value,
                rawValue = value,
                unit = "",
                source = source,
                observedAtMillis = time.wallMillis,
                accessMethod = DiagnosticAccessNameMapper(snapshot),
                observedElapsedMillis = time.elapsedMillis,
                checkedAtMillis = time.wallMillis,
                checkedElapsedMillis = time.elapsedMillis,
                checkFailed = check?.failed == true,
            )
        }
    }
    // Groups that got no rows are dropped, keeping the service, dumpsys, sysfs order of the rest.
    return groups.filterValues { it.isNotEmpty() }.map { (title, rows) -> DiagnosticGroup(title, rows) }
}
