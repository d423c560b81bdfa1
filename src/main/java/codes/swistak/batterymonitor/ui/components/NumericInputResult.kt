/*
 * The outcome of parseLocalizedInt: a whole number that passed every check, or the first check it
 * failed.
 */
package codes.swistak.batterymonitor.ui.components

sealed interface NumericInputResult {
    data class Valid(val value: Int) : NumericInputResult
    data class Error(val reason: NumericInputError) : NumericInputResult
}

/** Why an input was rejected, in the order parseLocalizedInt checks. */
enum class NumericInputError {
    Empty,
    Invalid,
    OutOfRange,
    WrongStep,
}
