/*
 * Pure functions that choose the startup dialog, the notification onboarding variant, and how a
 * stored changelog acknowledgement compares with the running version. nextStartupPresentation
 * reads the flags of a StartupProgress and a StartupEnvironment through their getters and returns
 * one StartupPresentation. Nothing is kept here, so callers store progress after each dialog and
 * call again to get the next one.
 */
package codes.swistak.batterymonitor.app;

public abstract class StartupDialogPolicyKt {
    @org.jetbrains.annotations.NotNull()
    public static final codes.swistak.batterymonitor.app.StartupPresentation nextStartupPresentation(@org.jetbrains.annotations.NotNull()
    codes.swistak.batterymonitor.app.StartupProgress progress, @org.jetbrains.annotations.NotNull()
    codes.swistak.batterymonitor.app.StartupEnvironment environment) {
        // Checks run in priority order, so a pending changelog hides every other prompt.
        // Onboarding needs all four of its conditions, so once notificationAttempted is true it is
        // not offered again even if notifications stay denied.
        if (progress.getChangelogPending()) {
            return codes.swistak.batterymonitor.app.StartupPresentation.CHANGELOG;
        }
        if (progress.getFirstRun() && environment.getNotificationPermissionRequired()
                && !environment.getNotificationsGranted() && !progress.getNotificationAttempted()) {
            return codes.swistak.batterymonitor.app.StartupPresentation.ONBOARDING;
        }
        if (environment.getBatteryOptimized() && !progress.getBatteryPromptShown()) {
            return codes.swistak.batterymonitor.app.StartupPresentation.BATTERY_OPTIMIZATION;
        }
        return codes.swistak.batterymonitor.app.StartupPresentation.NONE;
    }
    
    @org.jetbrains.annotations.NotNull()
    public static final codes.swistak.batterymonitor.app.NotificationOnboarding notificationOnboarding(boolean supportsLiveUpdates, boolean liveUpdatesEnabled) {
        if (!supportsLiveUpdates) {
            return codes.swistak.batterymonitor.app.NotificationOnboarding.LEGACY;
        }
        if (liveUpdatesEnabled) {
            return codes.swistak.batterymonitor.app.NotificationOnboarding.LIVE_UPDATES_ON;
        }
        return codes.swistak.batterymonitor.app.NotificationOnboarding.LIVE_UPDATES_OFF;
    }
    
    @org.jetbrains.annotations.NotNull()
    public static final codes.swistak.batterymonitor.app.ChangelogVersionDecision changelogVersionDecision(long currentVersion, @org.jetbrains.annotations.Nullable()
    java.lang.Long acknowledgedVersion, boolean hasPreviousLaunch, long lastSeenVersion, long storedLastSeenVersion) {
        if (acknowledgedVersion != null) {
            // With a stored acknowledgement the first component is always null and the second is
            // true only for a newer version. For example, current 42 with acknowledged 41 gives
            // (null, true), and with 42 it gives (null, false).
            return new codes.swistak.batterymonitor.app.ChangelogVersionDecision(null, currentVersion > acknowledgedVersion.longValue());
        }
        // A known previous launch on the same version counts as already acknowledged.
        boolean alreadyAcknowledged = hasPreviousLaunch && lastSeenVersion == storedLastSeenVersion;
        return new codes.swistak.batterymonitor.app.ChangelogVersionDecision(alreadyAcknowledged ? java.lang.Long.valueOf(currentVersion) : null, !alreadyAcknowledged);
    }
    
    public static final long acknowledgeVersion(long currentVersion, @org.jetbrains.annotations.Nullable()
    java.lang.Long acknowledgedVersion) {
        // The result never falls below a stored value: current 40 with acknowledged 42 gives 42,
        // and a null acknowledgement gives the current version.
        return Math.max(currentVersion, acknowledgedVersion != null ? acknowledgedVersion.longValue() : currentVersion);
    }
}
