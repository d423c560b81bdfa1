/*
 * Supplies fragments when they are recreated: the onboarding dialog's class name gets a blank
 * Fragment, and every other name goes to the default FragmentFactory lookup.
 */
package codes.swistak.batterymonitor.app

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

class BatteryInfoFragmentFactory : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        // The onboarding dialog is not recreated; an empty fragment stands in for it.
        if (className == PersistentFragment.OnboardingDialogFragment::class.java.name) {
            return Fragment()
        }
        return super.instantiate(classLoader, className)
    }
}
