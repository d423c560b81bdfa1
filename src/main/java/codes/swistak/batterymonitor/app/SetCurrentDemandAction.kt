/*
 * Callback that takes a CurrentDemand and forwards it unchanged to the persistent fragment's
 * setCurrentDemand.
 */
package codes.swistak.batterymonitor.app

import codes.swistak.batterymonitor.monitoring.presentation.CurrentDemand

internal class SetCurrentDemandAction(private val fragment: PersistentFragment) : (CurrentDemand) -> Unit {
    override fun invoke(demand: CurrentDemand) = fragment.setCurrentDemand(demand)
}
