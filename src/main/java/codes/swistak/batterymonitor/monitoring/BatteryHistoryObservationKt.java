/*
 * Builds one LogRecord history row from raw broadcast extras plus separately read current, charge
 * counter and percentage. Each value is checked: out-of-range values are either replaced by a
 * fixed fallback or stored as null, so the record never holds raw values outside the accepted
 * ranges. The plug source and status are folded into a single encoded status through LogDatabase
 * before the record is created.
 */
package codes.swistak.batterymonitor.monitoring;

import codes.swistak.batterymonitor.logs.LogDatabase;
import codes.swistak.batterymonitor.logs.LogRecord;
import codes.swistak.batterymonitor.monitoring.batteryvoltage.BatteryVoltageValidator;

import java.util.Map;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class BatteryHistoryObservationKt {
    public static final LogRecord batteryHistoryObservation(
        Map<String, Integer> broadcastValues,
        long timestamp,
        Long currentMicroAmps,
        Long chargeCounter,
        int percentage
    ) {
        Intrinsics.checkNotNullParameter(broadcastValues, "broadcastValues");
        // Broadcast values outside the accepted ranges fall back to defaults or are dropped.
        int plugged;
        Integer pluggedValue = broadcastValues.get("plugged");
        // The plug value is kept only if it is in {0, 1, 2, 4}; a missing value or any other value
        // becomes 3.
        if (pluggedValue != null
                && SetsKt.setOf(new Integer[]{0, 1, 2, 4}).contains(pluggedValue.intValue())) {
            plugged = pluggedValue.intValue();
        } else {
            plugged = 3;
        }
        int statusValue;
        // Unplugged forces status 0 whatever the broadcast says. Otherwise the status must be in
        // 1..5, and anything else falls back to 1.
        if (plugged == 0) {
            statusValue = 0;
        } else {
            Integer statusValue2 = broadcastValues.get("status");
            if (statusValue2 != null && 1 <= statusValue2.intValue() && statusValue2.intValue() < 6) {
                statusValue = statusValue2.intValue();
            } else {
                statusValue = 1;
            }
        }
        Integer batteryLevel = broadcastValues.get("level");
        Integer batteryScale = broadcastValues.get("scale");
        // The third argument to encodeStatus is always 0 on this path.
        int encodedStatus = LogDatabase.Companion.encodeStatus$app(statusValue, plugged, 0);
        boolean levelValid = false;
        // Level and scale only decide whether a percent is stored at all; the stored value is the
        // percentage argument. For example, level 50 with scale 100 stores percentage, while scale
        // 0 or a level above the scale stores null.
        if (batteryLevel != null && batteryScale != null && batteryScale.intValue() > 0) {
            int level = batteryLevel.intValue();
            int scale = batteryScale.intValue();
            if (level >= 0 && level <= scale) {
                levelValid = true;
            }
        }
        Integer percent = levelValid ? Integer.valueOf(percentage) : null;
        Integer temperatureValue = broadcastValues.get("temperature");
        Integer temperature = null;
        if (temperatureValue != null) {
            int value = temperatureValue.intValue();
            // The temperature is kept only within [-1000, 2000]; values outside that range are
            // stored as null.
            if (-1000 <= value && value < 2001) {
                temperature = temperatureValue;
            }
        }
        Integer voltageValue = broadcastValues.get("voltage");
        Integer validVoltage = null;
        if (voltageValue != null && BatteryVoltageValidator.INSTANCE.isValidBroadcastMillivolts(voltageValue.intValue())) {
            validVoltage = voltageValue;
        }
        Long batteryCurrent = (currentMicroAmps == null || !BatteryCurrent.INSTANCE.isValidMicroAmps$app(currentMicroAmps.longValue())) ? null : currentMicroAmps;
        // A negative charge counter is dropped to null, while zero is kept.
        Long validChargeCounter = (chargeCounter == null || chargeCounter.longValue() < 0) ? null : chargeCounter;
        return new LogRecord(encodedStatus, percent, timestamp, temperature, validVoltage, batteryCurrent, validChargeCounter);
    }
}
