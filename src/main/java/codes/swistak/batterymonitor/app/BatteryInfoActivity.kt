/*
 * The app's main activity. It draws SideNavigationShell for the selected section with that
 * section's screen inside, and runs the startup dialog sequence of StartupDialogViewModel on top.
 * The selected section, its detail and the history range and metric come from the intent extras
 * (EXTRA_SECTION, EXTRA_DETAIL, EXTRA_HISTORY_HOURS, EXTRA_HISTORY_METRIC, EXTRA_EDIT_ALARMS), on
 * the first start and for every new intent delivered to this single-top activity, and survive
 * recreation through the saved state. A headless PersistentFragment carries the work that outlives
 * one activity instance: the live current demand and the settings reloads sent to the monitor.
 */
package codes.swistak.batterymonitor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import codes.swistak.batterymonitor.common.NotificationSettingsNavigator
import codes.swistak.batterymonitor.diagnostics.BackgroundSettingsNavigator
import codes.swistak.batterymonitor.settings.SettingsFragment
import codes.swistak.batterymonitor.ui.alarms.AlarmsViewModel
import codes.swistak.batterymonitor.ui.navigation.SectionOwner
import codes.swistak.batterymonitor.ui.navigation.SectionRegistry
import codes.swistak.batterymonitor.ui.navigation.SideNavigationShell
import codes.swistak.batterymonitor.ui.theme.AppBatteryTheme
import kotlinx.coroutines.launch

class BatteryInfoActivity : AppCompatActivity() {
    internal val startup: StartupDialogViewModel by viewModels()
    internal val alarms: AlarmsViewModel by viewModels()

    /** The section on screen; changed only through selectSection and the intent extras. */
    internal var selected by mutableStateOf(SectionOwner.CURRENT)
        private set

    /** The section's detail from EXTRA_DETAIL ("measurement:…", "settings:…", "help:…", "monitor"), or null. */
    internal var detail by mutableStateOf<String?>(null)
        private set
    internal var historyHours by mutableStateOf<Int?>(null)
        private set
    internal var historyMetric by mutableStateOf<String?>(null)
        private set

    /**
     * Counts navigations that did not come from the menu (new intents, links inside sections). The
     * shell takes it as resetKey, so a pick still waiting for the drawer to close is dropped.
     */
    private var externalNavigation by mutableIntStateOf(0)

    internal lateinit var persistent: PersistentFragment
        private set

    /** The fragment of the section on screen, for the sections that are fragments (see FragmentSection). */
    internal var sectionFragment by mutableStateOf<Fragment?>(null)

    /** An alarm editor an intent asked for, opened once the alarms are loaded; kept across recreation. */
    internal var alarmEditor by mutableStateOf<AlarmEditorNavigation?>(null)

    // The permission answer is the return from the NOTIFICATIONS system action.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            startup.systemReturned()
            continueStartup()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which recreates the saved fragments through it.
        supportFragmentManager.fragmentFactory = BatteryInfoFragmentFactory()
        super.onCreate(savedInstanceState)
        persistent = supportFragmentManager.findFragmentByTag(PERSISTENT_TAG) as? PersistentFragment
            ?: PersistentFragment().also {
                supportFragmentManager.beginTransaction().add(it, PERSISTENT_TAG).commitNow()
            }
        if (savedInstanceState == null) {
            applyNavigation(intent)
        } else {
            restoreNavigation(savedInstanceState)
        }
        setContent {
            AppBatteryTheme {
                BackHandler(enabled = detail != null || selected != SectionOwner.CURRENT, onBack = NavigateUpAction(this))
                SideNavigationShell(
                    owner = selected,
                    resetKey = externalNavigation,
                    // A section detail turns the menu button into up, back to the section itself.
                    backLabel = if (
                        (detail != null && selected in DETAIL_SECTIONS) ||
                        (sectionFragment as? SettingsFragment)?.category?.value != null
                    ) {
                        stringResource(SectionRegistry.destinations.first { it.owner == selected }.label)
                    } else {
                        null
                    },
                    onNavigate = SelectSectionAction(this),
                    onBackClick = NavigateUpAction(this),
                    actions = { SectionActions(this) },
                ) { modifier ->
                    SectionContent(this, selected, modifier)
                }
                StartupDialogs(startup, ContinueStartupAction(this))
            }
        }
        // A system action chosen in a dialog is started once the activity is resumed.
        lifecycleScope.launch {
            snapshotFlow { startup.systemAction }.collect { dispatchStartupWhenResumed() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        applyNavigation(intent)
    }

    override fun onResume() {
        super.onResume()
        refreshAlarmsIfSelected()
        continueStartup()
    }

    override fun onPause() {
        super.onPause()
        startup.onLeavingActivity()
        refreshAlarmsIfSelected()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        startup.onWindowFocusChanged(hasFocus, startupEnvironment())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_SECTION, selected.route)
        outState.putString(EXTRA_DETAIL, detail)
        historyHours?.let { outState.putInt(EXTRA_HISTORY_HOURS, it) }
        outState.putString(EXTRA_HISTORY_METRIC, historyMetric)
        alarmEditor?.let { outState.putBundle(KEY_ALARM_EDITOR, it.save()) }
    }

    /** Shows [owner]; switching to another section drops the old section's detail and history range. */
    internal fun selectSection(owner: SectionOwner) {
        if (owner != selected) {
            detail = null
            historyHours = null
            historyMetric = null
        }
        selected = owner
        refreshAlarmsIfSelected()
    }

    /** Opens [owner] from inside a section (not from the menu), optionally at [sectionDetail]. */
    internal fun openSection(owner: SectionOwner, sectionDetail: String? = null) {
        selectSection(owner)
        detail = sectionDetail
        externalNavigation++
    }

    /**
     * Up: out of an open settings category, from a detail back to its section, and from any other
     * section back to the current state.
     */
    internal fun navigateUp() {
        when {
            (sectionFragment as? SettingsFragment)?.navigateUp() == true -> Unit
            detail != null -> detail = null
            else -> selectSection(SectionOwner.CURRENT)
        }
    }

    /** Leaves the detail a section shows, e.g. when the current section's measurement sheet closes. */
    internal fun clearDetail() {
        detail = null
    }

    /** Picks the next startup dialog for the current state of the device. */
    internal fun continueStartup() {
        startup.advance(startupEnvironment())
    }

    /** Starts the system screen the startup sequence asked for, once. */
    internal fun dispatchStartupSystemAction() {
        val opened = when (startup.takeSystemAction() ?: return) {
            StartupSystemAction.NOTIFICATIONS ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    true
                } else {
                    NotificationSettingsNavigator.openNotifications(this)
                }
            StartupSystemAction.LIVE_UPDATE_SETTINGS -> NotificationSettingsNavigator.openNotifications(this)
            StartupSystemAction.BATTERY_SETTINGS ->
                NotificationSettingsNavigator.start(
                    this,
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")),
                ) || BackgroundSettingsNavigator.openBatteryOptimization(this)
        }
        // With no screen to come back from, the sequence steps on at once.
        if (!opened) {
            startup.systemReturned()
            continueStartup()
        }
    }

    /** Android's battery usage screen. */
    internal fun openBatteryUsage() {
        NotificationSettingsNavigator.start(this, Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
    }

    private fun startupEnvironment(): StartupEnvironment {
        val permissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        return StartupEnvironment(
            permissionRequired,
            NotificationManagerCompat.from(this).areNotificationsEnabled() &&
                (!permissionRequired ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED),
            BackgroundSettingsNavigator.isIgnoringBatteryOptimizations(this) == false,
        )
    }

    /**
     * Applies the navigation extras of [intent]; an intent without EXTRA_SECTION (or
     * EXTRA_CURRENT_INFO, the current section) keeps the section.
     */
    private fun applyNavigation(intent: Intent) {
        val editAlarms = intent.hasExtra(EXTRA_EDIT_ALARMS)
        // The circle and full widgets open the current section.
        val route = intent.getStringExtra(EXTRA_SECTION)
            ?: SectionOwner.CURRENT.route.takeIf { intent.getBooleanExtra("codes.swistak.batterymonitor.EXTRA_CURRENT_INFO", false) }
        if (route == null && !editAlarms) return
        selectSection(if (editAlarms) SectionOwner.ALARMS else SectionRegistry.owner(route))
        detail = intent.getStringExtra(EXTRA_DETAIL)
        historyHours = intent.getIntExtra(EXTRA_HISTORY_HOURS, -1).takeIf { intent.hasExtra(EXTRA_HISTORY_HOURS) && it > 0 }
        historyMetric = intent.getStringExtra(EXTRA_HISTORY_METRIC)
        if (editAlarms) alarmEditor = AlarmEditorNavigation.route(intent)
        externalNavigation++
    }

    private fun restoreNavigation(state: Bundle) {
        selected = SectionRegistry.owner(state.getString(EXTRA_SECTION))
        detail = state.getString(EXTRA_DETAIL)
        historyHours = state.getInt(EXTRA_HISTORY_HOURS, -1).takeIf { state.containsKey(EXTRA_HISTORY_HOURS) }
        historyMetric = state.getString(EXTRA_HISTORY_METRIC)
        alarmEditor = AlarmEditorNavigation.restore(state.getBundle(KEY_ALARM_EDITOR))
    }

    companion object {
        const val EXTRA_SECTION = "codes.swistak.batterymonitor.EXTRA_SECTION"
        const val EXTRA_DETAIL = "codes.swistak.batterymonitor.EXTRA_DETAIL"
        const val EXTRA_HISTORY_HOURS = "codes.swistak.batterymonitor.EXTRA_HISTORY_HOURS"
        const val EXTRA_HISTORY_METRIC = "codes.swistak.batterymonitor.EXTRA_HISTORY_METRIC"
        const val EXTRA_EDIT_ALARMS = "codes.swistak.batterymonitor.EXTRA_EDIT_ALARMS"
        const val EXTRA_ALARM_ID = "codes.swistak.batterymonitor.AlarmID"
        private const val PERSISTENT_TAG = "persistent"
        private const val KEY_ALARM_EDITOR = "alarm_editor"

        /** Sections whose detail is a page of its own, left through up. */
        private val DETAIL_SECTIONS = setOf(SectionOwner.DIAGNOSTICS, SectionOwner.HELP)
    }
}
