/*
 * What the current section says about the battery and the monitor in one word, picked by
 * currentStateModel in priority order: monitor off, stale data, no reading yet, then the
 * battery's own state (full, paused, target, low, no estimate, charging, discharging).
 */
package codes.swistak.batterymonitor.ui.current

enum class CurrentCondition {
    DISABLED,
    STALE,
    WAITING,
    FULL,
    PAUSED,
    BELOW_TARGET,
    TARGET_REACHED,
    LOW,
    INSUFFICIENT,
    CHARGING,
    UNKNOWN,
    DISCHARGING,
}
