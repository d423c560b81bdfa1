/*
 * Maps trend settings to string resource ids for labels. A range in hours picks one of three range
 * labels, and a history metric picks its display name.
 */
package codes.swistak.batterymonitor.widgets;

import codes.swistak.batterymonitor.R;
import codes.swistak.batterymonitor.logs.HistoryMetric;

import kotlin.NoWhenBranchMatchedException;

public abstract class WidgetConfigurationKt {
    public static final int trendRangeLabel(int hours) {
        switch (hours) {
            case 72:
                return R.string.history_last_3d;
            case 168:
                return R.string.history_last_7d;
            // Any value other than 72 or 168 shows the 24-hour label, for example 48 or 0. This
            // matches the 24-hour fallback used when a widget opens history.
            default:
                return R.string.history_last_24h;
        }
    }

    /**
     * Several metrics reuse labels from the current screen and the preferences rather than having
     * history-specific strings.
     */
    public static final int trendMetricLabel(HistoryMetric metric) {
        switch (metric) {
            case LEVEL:
                return R.string.history_battery_level;
            case TEMPERATURE:
                return R.string.current_temperature;
            case VOLTAGE:
                return R.string.current_voltage;
            case CURRENT:
                return R.string.pref_cat_battery_current_main;
            case POWER:
                return R.string.battery_power;
            case REMAINING_CHARGE:
                return R.string.remaining_charge;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
