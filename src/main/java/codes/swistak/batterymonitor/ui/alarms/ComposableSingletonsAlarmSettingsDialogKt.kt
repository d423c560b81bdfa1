/*
 * Holds the fixed label lambdas used by the alarm settings dialog. Each is built once by
 * composableLambdaInstance and reused as title or button content across recompositions. Most
 * render a Text of a string resource, but one calls ActionLabel with a string and a drawable, so
 * the dialog mixes plain labels with icon labels. Every lambda follows the same order: check the
 * caller's changed flags, open a trace section if tracing is on, emit the label, and close the
 * section; otherwise it skips the whole group.
 */
package codes.swistak.batterymonitor.ui.alarms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.components.ActionLabel

/** Cached composable lambdas shared by the alarm settings dialog. */
internal object ComposableSingletonsAlarmSettingsDialogKt {
  /**
   * Row content that shows the cancel label. The 0x11 mask keeps the forced bit and the bit
   * compared against 16. A call with changed = 16 leaves the choice to the composer, while a call
   * with changed = 1 gives 1, which is not 16, so the body runs.
   */
  internal val `lambda$1833843946`: @Composable RowScope.() -> Unit =
      {
          // stringResource is called inside the lambda rather than passed in, so the label is read
          // from resources at composition time.
          Text(
              stringResource(R.string.cancel),
          )
          // Skipping keeps the previously emitted Text; this group is not recomposed.
      }

  /**
   * Content with no receiver that shows the alarm settings subtitle. Because there is no receiver,
   * its guard tests changed and 0x3 against 2 instead of using the 0x11 row mask.
   */
  internal val `lambda$1009591046`: @Composable () -> Unit = {
      // The start and end trace calls each check isTraceInProgress on their own, and each is
      // emitted only while a trace is being recorded.
      Text(
          stringResource(R.string.alarm_settings_subtitle),
      )
  }

  /**
   * Row content that shows the retry-volume label.
   */
  internal val `lambda$_1519171508`: @Composable RowScope.() -> Unit =
      {
          Text(
              stringResource(R.string.alarms_retry_volume),
          )
      }

  /**
   * Row content that draws through ActionLabel instead of Text. It passes the channel-settings
   * string together with R.drawable.ui_external, so this button shows an icon as well as text.
   */
  internal val `lambda$_701276147`: @Composable RowScope.() -> Unit =
      {
          // The trailing 0 is the changed value passed on to ActionLabel. Unlike the Text calls,
          // no default mask follows it.
          ActionLabel(
              stringResource(R.string.alarms_android_channel_settings),
              R.drawable.ui_external,
          )
      }

  /**
   * Row content that shows the refresh label.
   */
  internal val `lambda$116619214`: @Composable RowScope.() -> Unit =
      {
          Text(
              stringResource(R.string.diag_action_refresh),
          )
      }

  /**
   * Row content that shows the label from the charging_diagnostics_save string resource.
   */
  internal val `lambda$900074047`: @Composable RowScope.() -> Unit =
      {
          Text(
              stringResource(R.string.charging_diagnostics_save),
          )
      }

  /**
   * A second cancel row label with its own key, so it gets a group and trace section separate from
   * the first one.
   */
  internal val `lambda$1116114369`: @Composable RowScope.() -> Unit =
      {
          Text(
              stringResource(R.string.cancel),
          )
          // When the composer skips, the cancel label from the previous run is left as it was.
      }
}
