/*
 * Wraps a fragment as a no-argument callable that, when invoked, calls reloadSettings on it.
 */
package codes.swistak.batterymonitor.app

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to PersistentFragment.reloadSettings for the given fragment.
internal class BatteryInfoActivityReloadSettings8(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    PersistentFragment::class.java,
    "reloadSettings",
    "reloadSettings\$app()V",
    0,
), Function0<Any?> {
    /**
     * The unchecked cast throws ClassCastException if the constructor received anything other than
     * a PersistentFragment.
     */
    override fun invoke() {
        (this.receiver as PersistentFragment).reloadSettings()
        return kotlin.Unit;
    }
}
