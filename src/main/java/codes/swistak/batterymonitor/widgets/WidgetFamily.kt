/*
 * The three monitoring widget families, each tied to the provider class that hosts it.
 */
package codes.swistak.batterymonitor.widgets

enum class WidgetFamily(val providerName: String) {
    STATUS(StatusWidgetProvider::class.java.name),
    MEASUREMENTS(MeasurementsWidgetProvider::class.java.name),
    TREND(TrendWidgetProvider::class.java.name),
}
