/*
 * Immutable value recording whether the app, main and live notifications are enabled, with
 * equality and hashing over all three flags.
 */
package codes.swistak.batterymonitor.ui.settings;

public final class NotificationAvailability {
    public final boolean appEnabled;
    public final boolean liveEnabled;
    public final boolean mainEnabled;

    /**
     * Parameter order is app, main, live, which differs from the field declaration order; swapping
     * the last two arguments at a call site would still compile.
     */
    public NotificationAvailability(boolean appEnabled, boolean mainEnabled, boolean liveEnabled) {
        this.appEnabled = appEnabled;
        this.mainEnabled = mainEnabled;
        this.liveEnabled = liveEnabled;
    }

    public final boolean getAppEnabled() {
        return this.appEnabled;
    }

    public final boolean getMainEnabled() {
        return this.mainEnabled;
    }

    public final boolean getLiveEnabled() {
        return this.liveEnabled;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NotificationAvailability)) {
            return false;
        }
        NotificationAvailability notificationAvailability = (NotificationAvailability) obj;
        return this.appEnabled == notificationAvailability.appEnabled && this.mainEnabled == notificationAvailability.mainEnabled && this.liveEnabled == notificationAvailability.liveEnabled;
    }

    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so three true flags hash to
        // (1231*31+1237)*31+1231 = 1222569.
        return (((Boolean.hashCode(this.appEnabled) * 31) + Boolean.hashCode(this.mainEnabled)) * 31) + Boolean.hashCode(this.liveEnabled);
    }

    public String toString() {
        return "NotificationAvailability(appEnabled=" + this.appEnabled + ", mainEnabled=" + this.mainEnabled + ", liveEnabled=" + this.liveEnabled + ")";
    }
}
