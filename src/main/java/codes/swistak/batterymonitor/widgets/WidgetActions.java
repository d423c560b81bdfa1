/*
 * Builds the PendingIntents behind widget taps. destination turns a widget family and its
 * configured tap action into a target: a section, plus an optional measurement, history range and
 * history metric. open then packs that target into extras on a VIEW intent for
 * BatteryInfoActivity. openMeasurement targets one measurement directly, and configure opens
 * WidgetConfigurationActivity for the given widget.
 */
package codes.swistak.batterymonitor.widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import codes.swistak.batterymonitor.app.BatteryInfoActivity;
import codes.swistak.batterymonitor.logs.HistoryMetric;
import codes.swistak.batterymonitor.ui.current.CurrentMeasurement;
import codes.swistak.batterymonitor.ui.navigation.SectionOwner;
import codes.swistak.batterymonitor.ui.widgets.WidgetConfigurationActivity;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.SetsKt;

public final class WidgetActions {
    public static final WidgetActions INSTANCE = new WidgetActions();

    /**
     * Maps the tap action to a destination. CURRENT_STATE opens the current section with nothing
     * preselected. HISTORY opens history with the widget's trend metric and range. MEASUREMENT
     * opens the current section on the measurement that the widget family shows.
     */
    public final WidgetDestination destination(WidgetFamily widgetFamily, WidgetConfiguration configuration) {
        switch (configuration.getTapAction()) {
            case CURRENT_STATE:
                return new WidgetDestination(SectionOwner.CURRENT, null, null, null);
            case HISTORY: {
                // Only ranges offered by the history screen are passed on, otherwise the last 24 hours
                int trendHours = configuration.getTrendHours();
                // Only 24, 72 and 168 hours are passed through. For example, a trendHours of 48
                // opens history on 24 hours, while 72 stays 72.
                Integer historyHours = SetsKt.setOf(new Integer[]{24, 72, 168}).contains(trendHours)
                        ? trendHours : 24;
                return new WidgetDestination(
                        SectionOwner.HISTORY,
                        null,
                        historyHours,
                        configuration.getTrendMetric()
                );
            }
            case MEASUREMENT: {
                CurrentMeasurement measurement;
                // STATUS opens with no preselected measurement, and MEASUREMENTS always selects
                // current. TREND selects the measurement that matches its trend metric, through
                // the HistoryMetric overload below.
                switch (widgetFamily) {
                    case STATUS:
                        measurement = null;
                        break;
                    case MEASUREMENTS:
                        measurement = CurrentMeasurement.CURRENT;
                        break;
                    case TREND:
                        measurement = currentMeasurement(configuration.getTrendMetric());
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                return new WidgetDestination(SectionOwner.CURRENT, measurement, null, null);
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Translates a widget metric name for name into a current-screen measurement. It covers
     * temperature, voltage, current and remaining charge.
     */
    public final CurrentMeasurement currentMeasurement(WidgetMetric metric) {
        switch (metric) {
            case TEMPERATURE:
                return CurrentMeasurement.TEMPERATURE;
            case VOLTAGE:
                return CurrentMeasurement.VOLTAGE;
            case CURRENT:
                return CurrentMeasurement.CURRENT;
            case REMAINING_CHARGE:
                return CurrentMeasurement.REMAINING_CHARGE;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * This overload also maps LEVEL and POWER, so a trend widget on either metric still opens a
     * matching measurement.
     */
    public final CurrentMeasurement currentMeasurement(HistoryMetric metric) {
        switch (metric) {
            case LEVEL:
                return CurrentMeasurement.LEVEL;
            case TEMPERATURE:
                return CurrentMeasurement.TEMPERATURE;
            case VOLTAGE:
                return CurrentMeasurement.VOLTAGE;
            case CURRENT:
                return CurrentMeasurement.CURRENT;
            case POWER:
                return CurrentMeasurement.POWER;
            case REMAINING_CHARGE:
                return CurrentMeasurement.REMAINING_CHARGE;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Every tap action uses the path segment "open". A widget's main intent is therefore updated
     * in place when its configuration changes, rather than duplicated.
     */
    public final PendingIntent open(Context context, int appWidgetId, WidgetFamily widgetFamily, WidgetConfiguration configuration) {
        WidgetDestination destination = destination(widgetFamily, configuration);
        return open(context, appWidgetId, destination, "open");
    }

    /**
     * The measurement's route becomes part of the data URI. Each measurement tap on a widget then
     * gets its own PendingIntent instead of replacing the widget's main "open" intent.
     */
    public final PendingIntent openMeasurement(Context context, int appWidgetId, WidgetMetric metric) {
        CurrentMeasurement measurement = currentMeasurement(metric);
        return open(context, appWidgetId, new WidgetDestination(SectionOwner.CURRENT, measurement, null, null), "measurement/" + measurement.getRoute());
    }

    public final PendingIntent open(Context context, int appWidgetId, WidgetDestination destination, String pathSegment) {
        Intent intent = new Intent(context, BatteryInfoActivity.class);
        intent.setAction("android.intent.action.VIEW");
        // Unique data URI keeps pending intents of different widgets and actions apart
        intent.setData(Uri.parse("batterymonitor://widget/" + appWidgetId + "/" + pathSegment));
        // CLEAR_TOP removes any activities above an existing BatteryInfoActivity in its task, so
        // the tap lands on that instance with the new extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("codes.swistak.batterymonitor.EXTRA_SECTION", destination.getSection().getRoute());
        // The detail extra is always written: null when no measurement is set, otherwise
        // "measurement:" followed by the measurement's route.
        intent.putExtra("codes.swistak.batterymonitor.EXTRA_DETAIL",
                destination.getMeasurement() != null ? "measurement:" + destination.getMeasurement().getRoute() : null);
        // History extras are added only when set, so non-history destinations carry neither key.
        if (destination.getHistoryHours() != null) {
            intent.putExtra("codes.swistak.batterymonitor.EXTRA_HISTORY_HOURS", destination.getHistoryHours().intValue());
        }
        if (destination.getHistoryMetric() != null) {
            // The metric travels as its enum constant name, so renaming a HistoryMetric constant
            // changes the string the activity receives.
            intent.putExtra("codes.swistak.batterymonitor.EXTRA_HISTORY_METRIC", destination.getHistoryMetric().name());
        }

        // The request code is the widget id, and together with the data URI it keeps each widget's
        // intents apart. FLAG_UPDATE_CURRENT refreshes the extras of a matching existing
        // PendingIntent, and FLAG_IMMUTABLE stops the sender from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return pendingIntent;
    }

    /**
     * Uses the standard APPWIDGET_CONFIGURE action and the "appWidgetId" extra key that
     * AppWidgetManager defines. The "/configure" path keeps this intent distinct from the same
     * widget's open intents.
     */
    public final PendingIntent configure(Context context, int appWidgetId) {
        Intent intent = new Intent(context, WidgetConfigurationActivity.class);
        intent.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("batterymonitor://widget/" + appWidgetId + "/configure"));
        intent.putExtra("appWidgetId", appWidgetId);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return pendingIntent;
    }
}
