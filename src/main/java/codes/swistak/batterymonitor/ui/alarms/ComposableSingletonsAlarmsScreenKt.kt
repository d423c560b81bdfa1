/*
 * Collects prebuilt composable lambdas for the alarms screen: list-item content, row content for
 * buttons, and title text with no receiver. Each is created once through composableLambdaInstance
 * and kept in this object, so callers pass the same instance on every recomposition. Labels are
 * read from string resources at composition time. Some render as plain Material Text, some go
 * through ActionLabel with a drawable or with an icon from settingIcon, and one Text also takes
 * padding and a colour. On each call a lambda checks its changed flags and either emits its label,
 * inside optional trace events, or skips its group.
 */
package codes.swistak.batterymonitor.ui.alarms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.components.ActionLabel
import codes.swistak.batterymonitor.ui.settings.settingIcon

/** Cached composable lambdas shared by the alarms screen. */
internal object ComposableSingletonsAlarmsScreenKt {
  /**
   * List-item content with a LazyItemScope receiver that shows the invalid-records heading. The
   * guard uses the same 0x11 mask as the row lambdas. With changed = 16 the composer decides
   * whether to skip, while any value with the low bit set, such as 17, makes the body run.
   */
  internal val `lambda$1417666466`: @Composable LazyItemScope.() -> Unit =
      {
          // Tracing is opened only while a trace is being recorded; otherwise the body goes
          // straight to the Text.
          // This Text passes both a Modifier and a colour. The padding puts 24 dp above the
          // heading and 8 dp below it, and the colour is the theme's error colour. The changed
          // value 48 and the final mask 0x3FFF8 go with those two extra arguments, where the plain
          // labels use 0 and 0x3FFFE.
          Text(
              stringResource(R.string.alarms_invalid_records),
              Modifier.padding(top = 24.dp, bottom = 8.dp),
              MaterialTheme.colorScheme.error,
          )
          // On a skip, the heading emitted earlier stays in place, with the same padding and
          // colour.
      }

  /**
   * Row content that shows the refresh action through ActionLabel with R.drawable.ui_refresh, so
   * an icon appears beside the text.
   */
  internal val `lambda$1054527499`: @Composable RowScope.() -> Unit =
      {
          // The trailing 0 is the changed value passed on to ActionLabel; no default mask follows
          // it, unlike the Text calls.
          ActionLabel(
              stringResource(R.string.diag_action_refresh),
              R.drawable.ui_refresh,
          )
      }

  /**
   * A text-only refresh label, separate from the ActionLabel version above and with its own key.
   */
  internal val `lambda$193504377`: @Composable RowScope.() -> Unit =
      {
          Text(
              stringResource(R.string.diag_action_refresh),
          )
      }

  /**
   * Row content that draws the open-notification-settings string through ActionLabel with
   * R.drawable.ui_external.
   */
  internal val `lambda$897764234`: @Composable RowScope.() -> Unit =
      {
          ActionLabel(
              stringResource(R.string.alarms_open_notification_settings),
              R.drawable.ui_external,
          )
      }

  /**
   * Row content for the add-threshold action. Instead of a fixed drawable, its icon is whatever
   * settingIcon returns for the key alarms_add_threshold, which matches the name of the string
   * resource.
   */
  internal val `lambda$1855748672`: @Composable RowScope.() -> Unit =
      {
          // settingIcon is called again each time the body runs, and its result is passed straight
          // to ActionLabel.
          ActionLabel(
              stringResource(R.string.alarms_add_threshold),
              settingIcon("alarms_add_threshold"),
          )
      }

  /**
   * Row content that shows the disable label.
   */
  internal val `lambda$_138958236`: @Composable RowScope.() -> Unit =
      {
          // This is a plain Text call with default styling, the same form as the other text-only
          // row labels.
          Text(
              stringResource(R.string.alarms_disable),
          )
      }

  /**
   * Row content that shows the delete label in the default text colour; the editor's tinted delete
   * rows pass an error colour, and this one does not.
   */
  internal val `lambda$1511727647`: @Composable RowScope.() -> Unit =
      {
          Text(
              stringResource(R.string.menu_delete_alarm),
          )
      }

  /**
   * Row content that shows the cancel label.
   */
  internal val `lambda$1939485770`: @Composable RowScope.() -> Unit =
      {
          Text(
              stringResource(R.string.cancel),
          )
      }

  /**
   * Content with no receiver that shows the alarm settings subtitle, the same string the settings
   * dialog's subtitle lambda uses. The guard tests changed and 0x3 against 2. With changed = 0 the
   * result is 0, so the body runs; with changed = 2 the composer decides.
   */
  internal val `lambda$_1765991366`: @Composable () -> Unit = {
      // The subtitle is read with stringResource on each run, so a configuration change updates
      // the text.
      Text(
          stringResource(R.string.alarm_settings_subtitle),
      )
  }

  /**
   * Content with no receiver that shows the channel-settings label as plain text, without the icon
   * that the settings dialog's ActionLabel version adds.
   */
  internal val `lambda$1468868451`: @Composable () -> Unit = {
      Text(
          stringResource(R.string.alarms_android_channel_settings),
      )
  }

  /**
   * A second lambda with the same channel-settings text. Its different key gives it a group and
   * trace identity separate from the one above.
   */
  internal val `lambda$_1666259296`: @Composable () -> Unit = {
      Text(
          stringResource(R.string.alarms_android_channel_settings),
      )
  }

  /**
   * Content with no receiver that shows the custom-remove label.
   */
  internal val `lambda$_615105769`: @Composable () -> Unit = {
      Text(
          stringResource(R.string.alarms_custom_remove),
      )
      // Skipping leaves the custom-remove text from the earlier run untouched.
  }
}
