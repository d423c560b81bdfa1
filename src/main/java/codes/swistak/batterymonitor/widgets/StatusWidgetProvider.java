/*
 * Provider for the status widget; all behaviour is inherited unchanged from
 * MonitoringWidgetProvider.
 */
package codes.swistak.batterymonitor.widgets;

public final class StatusWidgetProvider extends MonitoringWidgetProvider {
}
