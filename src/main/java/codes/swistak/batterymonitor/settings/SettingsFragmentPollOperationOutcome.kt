/*
 * Hands a pending operation outcome to the fragment's handler only while the fragment is resumed;
 * otherwise the model is never asked.
 */
package codes.swistak.batterymonitor.settings

fun SettingsFragment.pollOperationOutcome() {
    if (isResumed) operationModel.takeOutcome()?.let { outcome -> handleOperationOutcome(outcome) }
}
