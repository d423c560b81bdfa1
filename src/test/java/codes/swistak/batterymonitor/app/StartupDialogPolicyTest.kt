/*
 * Tests two pure startup rules, called through their file-level Kt class: nextStartupPresentation
 * picks the next startup dialog from StartupProgress and StartupEnvironment, and
 * changelogVersionDecision chooses which version to record as seen and whether to show the
 * changelog.
 */
package codes.swistak.batterymonitor.app

import codes.swistak.batterymonitor.app.StartupDialogPolicyKt.changelogVersionDecision
import codes.swistak.batterymonitor.app.StartupDialogPolicyKt.nextStartupPresentation
import org.junit.Assert.assertEquals
import org.junit.Test

class StartupDialogPolicyTest {
    @Test
    fun changelogComesFirstAndOnboardingIsOfferedOnlyUntilTried() {
        val denied = StartupEnvironment(true, false, true)
        // Apart from the fixed first flag, each StartupProgress field comes from the helper's
        // arguments.
        fun next(changelogPending: Boolean, attempted: Boolean, promptShown: Boolean) =
            nextStartupPresentation(StartupProgress(true, changelogPending, attempted, promptShown), denied)
        // A pending changelog comes before onboarding.
        assertEquals(StartupPresentation.CHANGELOG, next(changelogPending = true, attempted = false, promptShown = false))
        assertEquals(StartupPresentation.ONBOARDING, next(changelogPending = false, attempted = false, promptShown = false))
        // still denied after the attempt: the sequence steps on to the battery prompt, then ends
        assertEquals(StartupPresentation.BATTERY_OPTIMIZATION, next(changelogPending = false, attempted = true, promptShown = false))
        assertEquals(StartupPresentation.NONE, next(changelogPending = false, attempted = true, promptShown = true))
    }

    @Test
    fun aFreshInstallTakesItsVersionAsSeenWhileAnUpdateShowsTheChangelog() {
        // first run on a never-updated install: the running version becomes the baseline
        assertEquals(ChangelogVersionDecision(42L, false), changelogVersionDecision(42L, null, true, 1_000L, 1_000L))
        assertEquals(ChangelogVersionDecision(null, true), changelogVersionDecision(42L, null, false, 1_000L, 2_000L))
        // A stored version equal to the running one leads to neither.
        assertEquals(ChangelogVersionDecision(null, false), changelogVersionDecision(42L, 42L, false, 1_000L, 2_000L))
    }
}
