/*
 * Handles the system's widget update and delete broadcasts. When the background service is not
 * wanted, it draws the stopped state and returns. Otherwise it hands the ids to the service's
 * update handling. Deletions are always forwarded so the service can drop those ids.
 */
package codes.swistak.batterymonitor.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import codes.swistak.batterymonitor.monitoring.BackgroundServiceWatchdog;
import codes.swistak.batterymonitor.monitoring.BatteryInfoService;

public class BatteryInfoAppWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // This check comes first, so widgets show the stopped state without involving the service
        // at all.
        if (!BackgroundServiceWatchdog.Companion.isServiceDesired(context)) {
            LegacyWidgetRenderer.INSTANCE.renderStopped(context, appWidgetIds);
            return;
        }
        BatteryInfoService.Companion.onWidgetUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        BatteryInfoService.Companion.onWidgetDeleted(appWidgetIds);
    }

    public static final int $stable = 8;
}
