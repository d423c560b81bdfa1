/*
 * Keeps one prebuilt composable lambda for each fixed label on the alarm editor screen, so the
 * screen can pass the same instance to a slot on every recomposition instead of building a new one
 * each time. Each field is created once, when the object is first loaded, by
 * composableLambdaInstance with an integer key that the lambda also reports to tracing. When it is
 * called, a lambda reads the changed flags from its caller and then either renders a Material Text
 * of a string resource or skips its group. The lambdas share nothing except the composer each call
 * receives.
 */
package codes.swistak.batterymonitor.ui.alarms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import codes.swistak.batterymonitor.R

/** Cached composable lambdas shared by the alarm editor screen. */
internal object ComposableSingletonsAlarmEditorScreenKt {
  /**
   * Content with no receiver that shows the alarm-threshold label. The guard runs the body when
   * changed and 0x3 is not 2. With changed = 3 the low (forced) bit is set, 3 and 3 gives 3, and
   * the body runs. With changed = 2 the result is 2, so the first argument is false and the
   * composer decides whether to skip.
   */
  internal val `lambda$1150664177`: @Composable () -> Unit = {
      // Trace events are emitted only while a trace is being recorded, so ordinary runs pay only
      // for the isTraceInProgress checks.
      // The label is looked up through stringResource each time the body runs, so it follows the
      // current configuration, such as the locale. Every other Text parameter keeps its default,
      // and the final mask is the same value used by every call in this object that passes text
      // alone.
      Text(
          stringResource(R.string.pref_alarm_threshold),
      )
      // On a skip, skipToGroupEnd moves past this lambda's group, so the Text emitted on an
      // earlier run stays in place unchanged.
  }

  /**
   * Row content with a RowScope receiver that shows the edit-existing label. Here the guard masks
   * changed with 0x11 and compares the result to 16. With changed = 16 the result is 16, nothing
   * is forced, and the composer decides. With changed = 17 the result is 17, which is not 16, so
   * the body runs.
   */
  internal val `lambda$341381491`: @Composable RowScope.() -> Unit =
      {
          // This is the same plain-text call as the other labels; only the string resource
          // differs.
          Text(
              stringResource(R.string.alarms_edit_existing),
          )
      }

  /**
   * Row content that shows the refresh label.
   */
  internal val `lambda$_726107909`: @Composable RowScope.() -> Unit =
      {
          Text(
              stringResource(R.string.diag_action_refresh),
          )
      }

  /**
   * Row content that shows the delete label in the theme's error colour.
   */
  internal val `lambda$845126874`: @Composable RowScope.() -> Unit =
      {
          // Unlike the plain labels, this call passes a colour in the third position, read from
          // MaterialTheme's colour scheme through the composer. Its final mask is 0x3FFFA rather
          // than 0x3FFFE, which goes with that one extra argument.
          Text(
              stringResource(R.string.menu_delete_alarm),
              color = MaterialTheme.colorScheme.error,
          )
      }

  /**
   * Row content that shows the cancel label.
   */
  internal val `lambda$828849193`: @Composable RowScope.() -> Unit =
      {
          Text(
              stringResource(R.string.cancel),
          )
      }

  /**
   * Content with no receiver that shows the delete label in the default text colour, unlike the
   * row versions in this object, which tint it.
   */
  internal val `lambda$414154298`: @Composable () -> Unit = {
      Text(
          stringResource(R.string.menu_delete_alarm),
      )
  }

  /**
   * A second row lambda that renders the same error-coloured delete label as the one above. It is
   * a separate instance with its own key, so each caller gets its own group and trace identity.
   */
  internal val `lambda$1569451873`: @Composable RowScope.() -> Unit =
      {
          Text(
              stringResource(R.string.menu_delete_alarm),
              color = MaterialTheme.colorScheme.error,
          )
      }

  /**
   * A second cancel row label, kept apart from the earlier one by its own key.
   */
  internal val `lambda$714912415`: @Composable RowScope.() -> Unit =
      {
          Text(
              stringResource(R.string.cancel),
          )
          // Skipping keeps the previously emitted cancel Text; no part of this group is
          // recomposed.
      }
}
