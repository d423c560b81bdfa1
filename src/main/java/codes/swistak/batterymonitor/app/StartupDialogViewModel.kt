/*
 * Drives the startup sequence of dialogs (changelog, onboarding, battery prompt) and the system
 * screens they open. Dialog and progress state is mirrored into SavedStateHandle so it survives
 * recreation, while preferences keep first-run and acknowledged-version data across launches. On
 * creation, init reconciles any restored dialog with the changelog state. After that, the UI calls
 * advance with the current environment to pick the next dialog. A user action calls launch, the UI
 * consumes the action through takeSystemAction, and a later focus loss followed by a focus gain
 * marks the return through systemReturned.
 */
package codes.swistak.batterymonitor.app

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import codes.swistak.batterymonitor.app.StartupDialogPolicyKt.acknowledgeVersion
import codes.swistak.batterymonitor.app.StartupDialogPolicyKt.changelogVersionDecision
import codes.swistak.batterymonitor.app.StartupDialogPolicyKt.nextStartupPresentation

@Suppress("DEPRECATION")
internal class StartupDialogViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {

    /**
     * Holds "first_run" and "last_acknowledged_version_code", which outlive the saved state.
     */
    private val preferences = application.getSharedPreferences("sp_store_main", Context.MODE_PRIVATE)
    private val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
    private val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
    val versionName = packageInfo.versionName.orEmpty()
    /**
     * Restored from the enum name that show writes, so a dialog reappears after the process is
     * recreated.
     */
    var presentation by mutableStateOf(
        StartupPresentation.valueOf(
            savedState[KEY_PRESENTATION] ?: StartupPresentation.NONE.name
        )
    )
        private set

    /**
     * Pending system screen, kept until takeSystemAction consumes it; launch and takeSystemAction
     * write its saved copy, not this setter.
     */
    var systemAction by mutableStateOf<StartupSystemAction?>(
        savedState.get<String>(KEY_ACTION)?.let(StartupSystemAction::valueOf)
    )
        private set
    /**
     * Compose-backed so UI recomposes; the wrapper below also persists each write.
     */
    private var waitingForSystemState by mutableStateOf(savedState[KEY_WAITING] ?: false)
    private var waitingForSystem: Boolean
        get() = waitingForSystemState
        set(value) {
            waitingForSystemState = value
            savedState[KEY_WAITING] = value
        }
    /**
     * Set only after the action was consumed and the window lost focus, so the next focus gain
     * means the user came back rather than the first focus.
     */
    private var systemLostFocus: Boolean
        get() = savedState[KEY_SYSTEM_LOST_FOCUS] ?: false
        set(value) {
            savedState[KEY_SYSTEM_LOST_FOCUS] = value
        }
    private var notificationAttempted: Boolean
        get() = savedState[KEY_NOTIFICATION_ATTEMPTED] ?: false
        set(value) {
            savedState[KEY_NOTIFICATION_ATTEMPTED] = value
        }
    private var batteryPromptShown: Boolean
        get() = savedState[KEY_BATTERY_PROMPT_SHOWN] ?: false
        set(value) {
            savedState[KEY_BATTERY_PROMPT_SHOWN] = value
        }

    /**
     * While true, advance returns early, so only one dialog or system screen is active at a time.
     */
    val blocksContentDialogs get() = presentation != StartupPresentation.NONE || systemAction != null || waitingForSystem

    init {
        val changelogDecision = changelogVersionDecision(
            versionCode,
            acknowledgedVersion(),
            preferences.getBoolean("first_run", true),
            packageInfo.firstInstallTime,
            packageInfo.lastUpdateTime,
        )
        // Written with commit = true so that acknowledgedVersion, read right after in advance,
        // already sees the baseline.
        changelogDecision.baselineVersion?.let { version ->
            preferences.edit(commit = true) {
                putLong("last_acknowledged_version_code", version)
            }
        }
        // A restored presentation that disagrees with the changelog state is dropped
        if (
            (!changelogDecision.pending && presentation == StartupPresentation.CHANGELOG) ||
            (changelogDecision.pending && presentation != StartupPresentation.CHANGELOG)
        ) {
            show(StartupPresentation.NONE)
        }
    }

    fun finishFirstRun() {
        // Skips the write when first run was already finished.
        if (preferences.getBoolean("first_run", true)) {
            preferences.edit { putBoolean("first_run", false) }
        }
    }

    /**
     * The systemAction == null checks ignore focus changes before the UI has taken the action.
     * Return is detected only after a loss is recorded, and then the next dialog is chosen.
     */
    fun onWindowFocusChanged(hasFocus: Boolean, environment: StartupEnvironment) {
        if (!hasFocus) {
            if (waitingForSystem && systemAction == null) systemLostFocus = true
            return
        }
        if (waitingForSystem && systemLostFocus && systemAction == null) systemReturned()
        advance(environment)
    }

    /**
     * Covers leaving the activity when no focus-loss callback is delivered first.
     */
    fun onLeavingActivity() {
        if (waitingForSystem && systemAction == null) systemLostFocus = true
    }

    fun advance(environment: StartupEnvironment) {
        if (blocksContentDialogs) return
        // First run ends once notifications need no permission or are already granted.
        if (!environment.notificationPermissionRequired || environment.notificationsGranted) {
            finishFirstRun()
        }
        val next = nextStartupPresentation(
            StartupProgress(
                preferences.getBoolean("first_run", true),
                acknowledgedVersion()?.let { acknowledged -> versionCode > acknowledged } ?: true,
                notificationAttempted,
                batteryPromptShown,
            ),
            environment,
        )
        // Recorded before showing so later calls pass batteryPromptShown = true to
        // nextStartupPresentation.
        if (next == StartupPresentation.BATTERY_OPTIMIZATION) batteryPromptShown = true
        show(next)
    }

    /**
     * Returns false and leaves the changelog visible when the synchronous commit fails.
     */
    fun acknowledgeChangelog(): Boolean {
        val acknowledgedVersion = acknowledgeVersion(versionCode, acknowledgedVersion())
        val saved = preferences.edit()
            .putLong("last_acknowledged_version_code", acknowledgedVersion)
            .commit()
        if (!saved) return false
        show(StartupPresentation.NONE)
        return true
    }

    /**
     * The attempt is kept in saved state and fed to nextStartupPresentation on later advances.
     */
    fun requestNotifications() { notificationAttempted = true; finishFirstRun(); launch(StartupSystemAction.NOTIFICATIONS) }
    fun openLiveUpdateSettings() { finishFirstRun(); launch(StartupSystemAction.LIVE_UPDATE_SETTINGS) }
    /**
     * Cancelling also counts as an attempt, so it is treated like a request when choosing the next
     * dialog.
     */
    fun cancelOnboarding() { notificationAttempted = true; finishFirstRun(); show(StartupPresentation.NONE) }
    fun dismissBatteryPrompt() = show(StartupPresentation.NONE)
    fun openBatterySettings() = launch(StartupSystemAction.BATTERY_SETTINGS)

    /**
     * One-shot: the action is returned once and its saved copy cleared, so recreation does not
     * launch it again.
     */
    fun takeSystemAction(): StartupSystemAction? = systemAction?.also {
        systemAction = null
        savedState[KEY_ACTION] = null
    }

    fun systemReturned() {
        waitingForSystem = false
        systemLostFocus = false
    }

    /**
     * Clears the dialog first, then resets systemLostFocus so only a focus loss after this launch
     * counts as leaving for the system screen.
     */
    private fun launch(action: StartupSystemAction) {
        show(StartupPresentation.NONE)
        waitingForSystem = true
        systemLostFocus = false
        systemAction = action
        savedState[KEY_ACTION] = action.name
    }

    /**
     * contains distinguishes a missing key from a stored 0, which getLong alone cannot.
     */
    private fun acknowledgedVersion(): Long? =
        if (preferences.contains("last_acknowledged_version_code")) {
            preferences.getLong("last_acknowledged_version_code", 0)
        } else {
            null
        }

    /**
     * Every presentation change goes through here so compose state and saved state never diverge.
     */
    private fun show(value: StartupPresentation) {
        presentation = value
        savedState[KEY_PRESENTATION] = value.name
    }

    private companion object {
        const val KEY_PRESENTATION = "startup_presentation"
        const val KEY_ACTION = "startup_action"
        const val KEY_WAITING = "startup_waiting"
        const val KEY_SYSTEM_LOST_FOCUS = "startup_system_lost_focus"
        const val KEY_NOTIFICATION_ATTEMPTED = "startup_notification_attempted"
        const val KEY_BATTERY_PROMPT_SHOWN = "startup_battery_prompt_shown"
    }
}
