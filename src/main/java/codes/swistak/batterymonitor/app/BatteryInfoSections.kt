/*
 * The section screens hosted inside the main activity's shell, one place per SectionOwner. Compose
 * sections are called directly; the settings and diagnostics sections are fragments, placed in the
 * compose_section_container layout's section_container through the activity's fragment manager.
 */
package codes.swistak.batterymonitor.app

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.preference.PreferenceManager
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.diagnostics.DiagnosticsFragment
import codes.swistak.batterymonitor.monitoring.BatteryInfoService
import codes.swistak.batterymonitor.settings.SettingsFragment
import codes.swistak.batterymonitor.ui.alarms.AlarmsScreen
import codes.swistak.batterymonitor.ui.current.CurrentMeasurement
import codes.swistak.batterymonitor.ui.components.TooltipIconButton
import codes.swistak.batterymonitor.ui.current.CurrentStateRoute
import codes.swistak.batterymonitor.ui.help.HelpScreen
import codes.swistak.batterymonitor.ui.help.diagnosticDetailHelpTopic
import codes.swistak.batterymonitor.ui.history.HistoryScreen
import codes.swistak.batterymonitor.ui.help.LicenseScreen
import codes.swistak.batterymonitor.ui.navigation.SectionOwner

@Composable
internal fun SectionContent(activity: BatteryInfoActivity, owner: SectionOwner, modifier: Modifier) {
    when (owner) {
        // "measurement:<route>" opens that measurement's detail.
        SectionOwner.CURRENT -> SectionPlace(owner, modifier) { CurrentSection(activity) }
        // A deep link's hours and metric (EXTRA_HISTORY_HOURS / EXTRA_HISTORY_METRIC) open the range and chart.
        SectionOwner.HISTORY -> SectionPlace(owner, modifier) {
            HistoryScreen(historyHours = activity.historyHours, historyMetric = activity.historyMetric)
        }
        SectionOwner.ALARMS -> SectionPlace(owner, modifier) { AlarmsSection(activity) }
        SectionOwner.SETTINGS -> {
            // The monitor takes the changed settings when the section is left, or the app while
            // the section is shown.
            DisposableEffect(activity.persistent) { onDispose(ReloadSettingsAction(activity.persistent)) }
            LifecycleEventEffect(Lifecycle.Event.ON_STOP, onEvent = ReloadSettingsSecondAction(activity.persistent))
            FragmentSection(activity, SettingsFragment::class.java, activity.detail, modifier.testTag(owner.route)) {
                SettingsFragment.newInstance(it)
            }
        }
        // "monitor" (or "monitor:<key>") opens the monitor operations.
        SectionOwner.DIAGNOSTICS -> {
            // Privileged access switched here reaches the monitor when the section is left.
            DisposableEffect(activity.persistent) { onDispose(ReloadSettingsThirdAction(activity.persistent)) }
            FragmentSection(activity, DiagnosticsFragment::class.java, activity.detail, modifier.testTag(owner.route)) {
                DiagnosticsFragment().apply { arguments = Bundle().apply { putString(BatteryInfoActivity.EXTRA_DETAIL, it) } }
            }
        }
        // "help:<topic>" opens the help on that topic, "licenses" the licence list.
        SectionOwner.HELP -> SectionPlace(owner, modifier) {
            if (activity.detail == HELP_LICENSES) {
                LicenseScreen(onBack = NavigateUpAction(activity))
            } else {
                HelpScreen(
                    initialSectionKey = activity.detail?.removePrefix("help:"),
                    onOpenLicenses = { activity.openSection(SectionOwner.HELP, HELP_LICENSES) },
                )
            }
        }
    }
}

private const val HELP_LICENSES = "licenses"

/** The top bar's actions: on the diagnostics section, the help on the page shown. */
@Composable
internal fun SectionActions(activity: BatteryInfoActivity) {
    if (activity.selected != SectionOwner.DIAGNOSTICS) return
    val help = stringResource(R.string.nav_help)
    TooltipIconButton(
        tooltip = help,
        onClick = { activity.openSection(SectionOwner.HELP, "help:" + diagnosticDetailHelpTopic(activity.detail)) },
    ) { Icon(painterResource(R.drawable.ui_help), contentDescription = help, modifier = Modifier.size(24.dp)) }
}

/** The container a section's screen is drawn in, tagged with the section's route. */
@Composable
private fun SectionPlace(owner: SectionOwner, modifier: Modifier, content: @Composable () -> Unit) {
    Box(modifier.testTag(owner.route)) { content() }
}

/**
 * The current section, fed by the monitor: its snapshot, and the live current the service reads
 * for the section's demand, which PersistentFragment carries across recreation.
 */
@Composable
private fun CurrentSection(activity: BatteryInfoActivity) {
    val context = LocalContext.current
    val persistent = activity.persistent
    // Leaving the section ends its live current demand.
    DisposableEffect(persistent) { onDispose { persistent.setCurrentDemand(null) } }
    CurrentStateRoute(
        viewModel = viewModel(),
        monitoringStateFlow = BatteryInfoService.monitoringRepository.state,
        serviceCurrent = persistent.serviceCurrent,
        onCurrentDemand = SetCurrentDemandAction(persistent),
        onRetry = RefreshCurrentAction(persistent),
        preferences = remember(context) { PreferenceManager.getDefaultSharedPreferences(context) },
        onNavigate = { activity.openSection(SectionOwner.DIAGNOSTICS, "monitor") },
        onSettings = { activity.openSection(SectionOwner.SETTINGS) },
        currentMeasurement = CurrentMeasurement.fromDetail(activity.detail),
        onCurrentMeasurementSelected = activity::clearDetail,
        onOpenHistory = { activity.openSection(SectionOwner.HISTORY) },
    )
}

/** The alarms section; an alarm editor asked for by an intent opens once the alarms are loaded. */
@Composable
private fun AlarmsSection(activity: BatteryInfoActivity) {
    val alarms = activity.alarms
    val editor = activity.alarmEditor
    LaunchedEffect(editor, alarms.state.hasSnapshot) {
        if (editor == null || !alarms.state.hasSnapshot) return@LaunchedEffect
        editor.intentExtras?.getInt(BatteryInfoActivity.EXTRA_ALARM_ID, -1)?.takeIf { it >= 0 }?.let(alarms::editAlarm)
        activity.alarmEditor = null
    }
    AlarmsScreen(
        viewModel = alarms,
        onRefresh = AlarmsRefreshAction(alarms),
        onDraftInputChange = ChangeDraftInputAction(alarms),
        onEditExistingThreshold = EditExistingThresholdAction(alarms),
        onClearNotice = ClearNoticeAction(alarms),
        onClearReveal = ClearRevealAction(alarms),
    )
}

/**
 * Hosts the fragment [create] makes for [detail] in the section container (the
 * compose_section_container layout), and records it as the activity's sectionFragment. A fragment
 * of the same class the fragment manager restored after recreation is replaced by a new instance
 * that takes over its saved state, since the restored one had no container to attach to.
 */
@Composable
internal fun FragmentSection(
    activity: BatteryInfoActivity,
    fragmentClass: Class<out Fragment>,
    detail: String?,
    modifier: Modifier,
    create: (String?) -> Fragment,
) {
    AndroidView(
        factory = { context -> View.inflate(context, R.layout.compose_section_container, null) },
        modifier = modifier,
    )
    DisposableEffect(fragmentClass, detail) {
        val manager = activity.supportFragmentManager
        val tag = "section:" + fragmentClass.name
        val fragment = create(detail)
        val restored = manager.findFragmentByTag(tag)
        // Only a recreated activity finds one: switching sections removes the fragment below.
        if (restored != null) fragment.setInitialSavedState(manager.saveFragmentInstanceState(restored))
        val transaction = manager.beginTransaction()
        if (restored != null) transaction.remove(restored)
        transaction.add(R.id.section_container, fragment, tag).commitNowAllowingStateLoss()
        activity.sectionFragment = fragment
        onDispose {
            if (activity.sectionFragment === fragment) activity.sectionFragment = null
            // When the activity is going away the fragment stays for the saved state.
            if (!manager.isStateSaved && !manager.isDestroyed && !activity.isFinishing) {
                manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
            }
        }
    }
}
