/*
 * A stateless shared predicate that DialogPresentationKt uses to narrow the Context chain to
 * BatteryInfoActivity instances.
 */
package codes.swistak.batterymonitor.ui.components;

import codes.swistak.batterymonitor.app.BatteryInfoActivity;

import kotlin.jvm.functions.Function1;

// Keeps only BatteryInfoActivity elements of a sequence
public final class BatteryInfoActivityFilter implements Function1 {
    public static final BatteryInfoActivityFilter INSTANCE = new BatteryInfoActivityFilter();

    @Override
    public final Boolean invoke(Object element) {
        // The result is boxed because Function1 is generic. A null element gives false.
        return Boolean.valueOf(element instanceof BatteryInfoActivity);
    }
}
