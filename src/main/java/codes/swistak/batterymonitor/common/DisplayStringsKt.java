/*
 * Translates a numeric battery status code into a string resource ID from R$string so a label can
 * be shown. Codes 0 through 5 map to five labels, and everything else gives no label.
 */
package codes.swistak.batterymonitor.common;

import codes.swistak.batterymonitor.R$string;

public abstract class DisplayStringsKt {
    /**
     * Maps an Android BatteryManager status to the corresponding string resource.
     *
     * @param status Android BatteryManager status code.
     * @return string resource ID for the provided status, or null if the status is unrecognized.
     */
    public static final java.lang.Integer operatingStatusLabel(int status) {
        // For example, status 3 returns status_discharging, and status 6 or any negative code
        // reaches default.
        switch (status) {
            // 0 is shown as discharging as well.
            case 0:
            case 3:
                return R$string.status_discharging;
            case 1:
                return R$string.status_unknown;
            case 2:
                return R$string.status_charging;
            case 4:
                return R$string.status_not_charging;
            case 5:
                return R$string.status_fully_charged;
            default:
                return null;
        }
    }
}
