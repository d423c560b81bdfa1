/*
 * Immutable record of four startup flags that nextStartupPresentation reads through its getters:
 * firstRun, changelogPending, notificationAttempted and batteryPromptShown. It holds no logic of
 * its own. Equality, hashing and text form are all derived from the four flags.
 */
package codes.swistak.batterymonitor.app;

public final class StartupProgress {
    public final boolean firstRun;
    public final boolean changelogPending;
    public final boolean notificationAttempted;
    public final boolean batteryPromptShown;
    
    /**
     * All parameters are booleans in a fixed order, so swapping two arguments still compiles but
     * silently changes which prompt is chosen.
     */
    public StartupProgress(boolean firstRun, boolean changelogPending, boolean notificationAttempted, boolean batteryPromptShown) {
        super();
        this.firstRun = firstRun;
        this.changelogPending = changelogPending;
        this.notificationAttempted = notificationAttempted;
        this.batteryPromptShown = batteryPromptShown;
    }
    
    public final boolean getFirstRun() {
        return firstRun;
    }
    
    public final boolean getChangelogPending() {
        return changelogPending;
    }
    
    public final boolean getNotificationAttempted() {
        return notificationAttempted;
    }
    
    public final boolean getBatteryPromptShown() {
        return batteryPromptShown;
    }
    
    @java.lang.Override()
    public boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StartupProgress)) {
            return false;
        }
        StartupProgress progress = (StartupProgress) other;
        // Each flag is checked in declaration order and the first difference returns false, so
        // equality means all four flags match.
        if (firstRun != progress.firstRun) {
            return false;
        }
        if (changelogPending != progress.changelogPending) {
            return false;
        }
        if (notificationAttempted != progress.notificationAttempted) {
            return false;
        }
        return batteryPromptShown == progress.batteryPromptShown;
    }
    
    @java.lang.Override()
    public int hashCode() {
        // Folds the four Boolean.hashCode values in field order with multiplier 31. With all flags
        // true this is ((1231*31+1231)*31+1231)*31+1231 = 37895104.
        return ((Boolean.hashCode(firstRun) * 31 + Boolean.hashCode(changelogPending)) * 31
                + Boolean.hashCode(notificationAttempted)) * 31 + Boolean.hashCode(batteryPromptShown);
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String toString() {
        return "StartupProgress(firstRun=" + firstRun + ", changelogPending=" + changelogPending
                + ", notificationAttempted=" + notificationAttempted + ", batteryPromptShown=" + batteryPromptShown
                + ")";
    }
}
