/*
 * Provider for the trend widget; all behaviour is inherited unchanged from
 * MonitoringWidgetProvider.
 */
package codes.swistak.batterymonitor.widgets;

public final class TrendWidgetProvider extends MonitoringWidgetProvider {
}
