/*
 * Exposes the shared battery info widget behaviour under a second provider class, unchanged.
 */
package codes.swistak.batterymonitor.widgets;

public final class FullAppWidgetProvider extends BatteryInfoAppWidgetProvider {
    public static final int $stable = BatteryInfoAppWidgetProvider.$stable;
}
