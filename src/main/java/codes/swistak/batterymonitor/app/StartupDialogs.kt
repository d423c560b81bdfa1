/*
 * Shows one of three startup dialogs, chosen by `model.presentation`: notification onboarding, a
 * changelog, or a battery-optimization prompt. Any other presentation value draws nothing. The
 * onboarding variant comes from two system queries on `BatteryInfoService`, and that one value
 * picks every title, message, label and button action in that dialog. The buttons call back into
 * the view model, and some then call `openSettings`. The dialog is chosen again from
 * `model.presentation` on every recomposition.
 */
package codes.swistak.batterymonitor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.app.StartupDialogPolicyKt.notificationOnboarding
import codes.swistak.batterymonitor.common.showToast
import codes.swistak.batterymonitor.monitoring.BatteryInfoService

@Composable
internal fun StartupDialogs(model: StartupDialogViewModel, openSettings: () -> Unit) {
    // The context is read once per composition and used twice: for the live-update system check
    // and for the failure toast in the changelog branch.
    val context = LocalContext.current
    when (model.presentation) {
        StartupPresentation.ONBOARDING -> {
            // This value is computed without `remember`, so the two system checks run again each
            // time this branch recomposes. The dialog therefore follows the current system setting
            // rather than the value it had when first shown.
            val onboarding = notificationOnboarding(
                BatteryInfoService.supportsLiveUpdates(),
                BatteryInfoService.isLiveUpdateEnabledInSystem(context),
            )
            // The empty `onDismissRequest` and the `DialogProperties` below block back presses and
            // outside taps. The buttons are the only way out of this dialog.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(
                        remember(onboarding, model) {
                            {
                                // When live updates are supported but switched off, confirm sends
                                // the user to the live-update settings. The LEGACY and
                                // LIVE_UPDATES_ON variants request notifications instead.
                                if (onboarding == NotificationOnboarding.LIVE_UPDATES_OFF) {
                                    model.openLiveUpdateSettings()
                                } else {
                                    model.requestNotifications()
                                }
                            }
                        },
                    ) {
                        Text(
                            stringResource(
                                when (onboarding) {
                                    // LEGACY uses the platform's own OK string instead of an app
                                    // resource.
                                    NotificationOnboarding.LEGACY -> android.R.string.ok
                                    NotificationOnboarding.LIVE_UPDATES_ON -> R.string.live_updates_onboarding_positive_on
                                    NotificationOnboarding.LIVE_UPDATES_OFF -> R.string.live_updates_onboarding_positive_off
                                },
                            ),
                        )
                    }
                },
                dismissButton = {
                    if (onboarding != NotificationOnboarding.LIVE_UPDATES_ON) {
                        // No dismiss button is built for LIVE_UPDATES_ON, so that variant offers
                        // only the confirm action.
                        TextButton(
                            remember(onboarding, model, openSettings) {
                                {
                                    // For LIVE_UPDATES_OFF, dismiss skips the settings detour and
                                    // goes straight to `requestNotifications`. For LEGACY it
                                    // cancels onboarding and only then calls `openSettings`.
                                    if (onboarding == NotificationOnboarding.LIVE_UPDATES_OFF) {
                                        model.requestNotifications()
                                    } else {
                                        model.cancelOnboarding()
                                        openSettings()
                                    }
                                }
                            },
                        ) {
                            Text(
                                stringResource(
                                    when (onboarding) {
                                        NotificationOnboarding.LEGACY -> R.string.cancel
                                        // This branch can never render, because the button is
                                        // skipped for LIVE_UPDATES_ON. It exists only because
                                        // `when` used as an expression must cover every case.
                                        NotificationOnboarding.LIVE_UPDATES_ON -> R.string.live_updates_onboarding_negative_off
                                        NotificationOnboarding.LIVE_UPDATES_OFF -> R.string.live_updates_onboarding_negative_off
                                    },
                                ),
                            )
                        }
                    }
                },
                title = {
                    Text(
                        stringResource(
                            when (onboarding) {
                                // Only the LEGACY variant is titled with the app's full name. Both
                                // live-update variants share one title.
                                NotificationOnboarding.LEGACY -> R.string.app_full_name
                                NotificationOnboarding.LIVE_UPDATES_ON -> R.string.live_updates_onboarding_title
                                NotificationOnboarding.LIVE_UPDATES_OFF -> R.string.live_updates_onboarding_title
                            },
                        ),
                        modifier = Modifier.semantics { heading() },
                    )
                },
                text = {
                    Text(
                        stringResource(
                            when (onboarding) {
                                // The message is the only part of the text slot that changes per
                                // variant. It scrolls so a long string still fits on small
                                // screens.
                                NotificationOnboarding.LEGACY -> R.string.notifications_onboarding_message
                                NotificationOnboarding.LIVE_UPDATES_ON -> R.string.live_updates_onboarding_message_on
                                NotificationOnboarding.LIVE_UPDATES_OFF -> R.string.live_updates_onboarding_message_off
                            },
                        ),
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                    )
                },
                modifier = Modifier.imePadding(),
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                ),
            )
        }

        // Like onboarding, the changelog cannot be dismissed by back press or outside tap. Its
        // single button is the only way to act on it.
        StartupPresentation.CHANGELOG -> {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(
                        remember(model, openSettings, context) {
                            {
                                // `acknowledgeChangelog` reports success as a Boolean. Only `true`
                                // leads on to `openSettings`. On `false` a toast reports that
                                // saving failed, and settings is not opened.
                                if (model.acknowledgeChangelog()) {
                                    openSettings()
                                } else {
                                    context.showToast(R.string.monitoring_state_save_failed)
                                }
                            }
                        },
                    ) {
                        Text(stringResource(R.string.notifications_dismiss))
                    }
                },
                title = {
                    Text(stringResource(R.string.changelog_title))
                },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The heading fills the `changelog_version` format string with
                        // `model.versionName`.
                        Text(
                            stringResource(R.string.changelog_version, model.versionName),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // The release notes are one fixed string resource and do not depend on the
                        // installed version.
                        Text(stringResource(R.string.latest_release_changelog))
                    }
                },
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                ),
            )
        }

        // Unlike the other two, this dialog keeps the default dismiss properties. A back press or
        // outside tap runs the same steps as its dismiss button.
        StartupPresentation.BATTERY_OPTIMIZATION -> {
            AlertDialog(
                onDismissRequest = remember(model, openSettings) {
                    {
                        // `dismissBatteryPrompt` is called before `openSettings`, the same order
                        // the dismiss button uses below.
                        model.dismissBatteryPrompt()
                        openSettings()
                    }
                },
                confirmButton = {
                    TextButton(
                        remember(model) {
                            // A bound method reference remembered on `model` keeps the same click
                            // lambda across recompositions until the model instance changes.
                            model::openBatterySettings
                        },
                    ) {
                        Text(stringResource(R.string.battery_monitoring_prompt_positive_button))
                    }
                },
                dismissButton = {
                    TextButton(
                        remember(model, openSettings) {
                            {
                                // This repeats the `onDismissRequest` lambda above, so pressing
                                // the button and dismissing the dialog have the same effect.
                                model.dismissBatteryPrompt()
                                openSettings()
                            }
                        },
                    ) {
                        Text(stringResource(R.string.battery_monitoring_prompt_negative_button))
                    }
                },
                title = {
                    Text(stringResource(R.string.battery_monitoring_prompt_title))
                },
                text = {
                    Text(stringResource(R.string.battery_monitoring_prompt_message))
                },
            )
        }

        else -> Unit
    }
}
