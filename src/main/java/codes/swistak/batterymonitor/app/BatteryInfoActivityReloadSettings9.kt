/*
 * Holds a fragment and calls its reloadSettings when invoked, so a caller can run the reload as a
 * plain function.
 */
package codes.swistak.batterymonitor.app

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to PersistentFragment.reloadSettings for the given fragment.
internal class BatteryInfoActivityReloadSettings9(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    PersistentFragment::class.java,
    "reloadSettings",
    "reloadSettings\$app()V",
    0,
), Function0<Any?> {
    /**
     * The receiver is cast on every call, so a wrong receiver type fails only when invoked.
     */
    override fun invoke() {
        (this.receiver as PersistentFragment).reloadSettings()
        return kotlin.Unit;
    }
}
