/*
 * Callback that receives a SectionOwner and passes it straight to the activity's selectSection.
 */
package codes.swistak.batterymonitor.app

import codes.swistak.batterymonitor.ui.navigation.SectionOwner

internal class SelectSectionAction(private val activity: BatteryInfoActivity) : (SectionOwner) -> Unit {
    override fun invoke(owner: SectionOwner) = activity.selectSection(owner)
}
