/*
 * Takes one snapshot of the battery readings together with the configured charging and discharging
 * targets, then decides for each alarm id whether that alarm's condition has cleared. The
 * constructor copies the values from BatteryInfo once, so shouldDismiss always judges against this
 * snapshot and never against live readings. An alarm id it does not recognise is never dismissed.
 */
package codes.swistak.batterymonitor.monitoring;

import android.os.BatteryManager;

import java.util.Objects;

public final class AlarmRecoveryState {
    public final boolean plugged;
    public final int chargingTarget;
    public final int dischargingTarget;
    public final boolean dismissLowBatteryOnRecovery;
    public final int status;
    public final int percent;
    public final int temperature;
    public final int health;

    public AlarmRecoveryState(
        BatteryInfo batteryInfo,
        int chargingTarget,
        int dischargingTarget,
        boolean dismissLowBatteryOnRecovery
    ) {
        Objects.requireNonNull(batteryInfo);
        this.chargingTarget = chargingTarget;
        this.dischargingTarget = dischargingTarget;
        this.dismissLowBatteryOnRecovery = dismissLowBatteryOnRecovery;
        // Any nonzero plug source counts as plugged, whichever source it is.
        plugged = batteryInfo.getPlugged() != 0;
        status = batteryInfo.getStatus();
        percent = batteryInfo.getPercent();
        temperature = batteryInfo.getTemperature();
        health = batteryInfo.getHealth();
    }

    /**
     * Returns whether the alarm identified by alarmId has recovered and can be dismissed
     * for the current battery state.
     */
    public boolean shouldDismiss(String alarmId, Integer threshold, boolean temperatureChanged) {
        Objects.requireNonNull(alarmId);
        switch (alarmId) {
            case "charge_rises":
                // Removing the charger always dismisses. While plugged, the alarm needs a
                // temperature change and a level below the threshold; for example, threshold 80
                // and percent 79 dismisses.
                return !plugged || (temperatureChanged && threshold != null && percent < threshold.intValue());
            case "charge_drops":
                // Dismisses only when the user has opted in, the threshold lies in 0..100 and the
                // level is strictly above it. With threshold 20, a level of 20 keeps the alarm and
                // 21 dismisses it.
                return dismissLowBatteryOnRecovery
                    && threshold != null
                    && threshold.intValue() >= 0
                    && threshold.intValue() < 101
                    && percent > threshold.intValue();
            case "fully_charged":
                return !plugged || (temperatureChanged && status != BatteryManager.BATTERY_STATUS_FULL);
            case "charging_limit_met":
                // A threshold that no longer equals the current target dismisses at once, so
                // changing the target clears an alarm raised under the old target.
                return !plugged
                    || threshold == null
                    || threshold.intValue() != chargingTarget
                    || (temperatureChanged && percent < chargingTarget);
            case "discharging_limit_met":
                // The opt-in flag lets a recovery above the target dismiss the alarm without a
                // temperature change. For example, target 15 with percent 16 dismisses when the
                // flag is set.
                return plugged
                    || threshold == null
                    || threshold.intValue() != dischargingTarget
                    || ((temperatureChanged || dismissLowBatteryOnRecovery) && percent > dischargingTarget);
            case "temp_rises":
                // The temperature alarms compare the raw snapshot temperature with the threshold,
                // and each one clears only in the opposite direction from its name.
                return temperatureChanged && threshold != null && temperature < threshold.intValue();
            case "temp_drops":
                return temperatureChanged && threshold != null && temperature > threshold.intValue();
            case "health_failure":
                return temperatureChanged && health == BatteryManager.BATTERY_HEALTH_GOOD;
            default:
                return false;
        }
    }
}
