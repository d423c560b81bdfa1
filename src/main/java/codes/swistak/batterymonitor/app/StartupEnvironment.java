/*
 * Immutable value holder for three device flags that nextStartupPresentation reads through its
 * getters: notificationPermissionRequired, notificationsGranted and batteryOptimized. Instances
 * compare, hash and print by those three flags only, so two environments built from the same
 * readings are equal.
 */
package codes.swistak.batterymonitor.app;

public final class StartupEnvironment {
    public final boolean notificationPermissionRequired;
    public final boolean notificationsGranted;
    public final boolean batteryOptimized;
    
    public StartupEnvironment(boolean notificationPermissionRequired, boolean notificationsGranted, boolean batteryOptimized) {
        super();
        this.notificationPermissionRequired = notificationPermissionRequired;
        this.notificationsGranted = notificationsGranted;
        this.batteryOptimized = batteryOptimized;
    }
    
    public final boolean getNotificationPermissionRequired() {
        return notificationPermissionRequired;
    }
    
    public final boolean getNotificationsGranted() {
        return notificationsGranted;
    }
    
    public final boolean getBatteryOptimized() {
        return batteryOptimized;
    }
    
    @java.lang.Override()
    public boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StartupEnvironment)) {
            return false;
        }
        StartupEnvironment environment = (StartupEnvironment) other;
        // Fields are compared in declaration order and the first mismatch returns false, so
        // equality needs all three flags to match.
        if (notificationPermissionRequired != environment.notificationPermissionRequired) {
            return false;
        }
        if (notificationsGranted != environment.notificationsGranted) {
            return false;
        }
        return batteryOptimized == environment.batteryOptimized;
    }
    
    @java.lang.Override()
    public int hashCode() {
        // Folds Boolean.hashCode of each flag in field order with multiplier 31, so equal objects
        // hash equally. With all three flags false this is (1237*31+1237)*31+1237 = 1228341.
        return (Boolean.hashCode(notificationPermissionRequired) * 31 + Boolean.hashCode(notificationsGranted)) * 31
                + Boolean.hashCode(batteryOptimized);
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String toString() {
        return "StartupEnvironment(notificationPermissionRequired=" + notificationPermissionRequired
                + ", notificationsGranted=" + notificationsGranted + ", batteryOptimized=" + batteryOptimized + ")";
    }
}
