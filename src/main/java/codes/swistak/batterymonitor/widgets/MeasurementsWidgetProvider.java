/*
 * Provider for the measurements widget; all behaviour is inherited unchanged from
 * MonitoringWidgetProvider.
 */
package codes.swistak.batterymonitor.widgets;

public final class MeasurementsWidgetProvider extends MonitoringWidgetProvider {
}
