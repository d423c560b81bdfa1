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
import androidx.compose.material3.Text_Nvy7gAk
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import codes.swistak.batterymonitor.R

/** Cached composable lambdas shared by the alarm editor screen. */
internal object `ComposableSingletons$AlarmEditorScreenKt` {
  /**
   * Content with no receiver that shows the alarm-threshold label. The guard runs the body when
   * changed and 0x3 is not 2. With changed = 3 the low (forced) bit is set, 3 and 3 gives 3, and
   * the body runs. With changed = 2 the result is 2, so the first argument is false and the
   * composer decides whether to skip.
   */
  internal val `lambda$1150664177`: Function2<Composer, Int, Any?> = composableLambdaInstance(1150664177,
      false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0x3 != 2, changed and 0x1)) {
      // Trace events are emitted only while a trace is being recorded, so ordinary runs pay only
      // for the isTraceInProgress checks.
      if (isTraceInProgress()) {
        // The key passed here is the same one given to composableLambdaInstance above, which ties
        // the trace section to this lambda.
        traceEventStart(1150664177, changed, -1,
            "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmEditorScreenKt.lambda${'$'}1150664177.<anonymous> (AlarmEditorScreen.kt:109)")
      }
      // The label is looked up through stringResource each time the body runs, so it follows the
      // current configuration, such as the locale. Every other Text parameter keeps its default,
      // and the final mask is the same value used by every call in this object that passes text
      // alone.
      Text_Nvy7gAk(
          stringResource(R.string.pref_alarm_threshold, composer, 0),
          null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
          composer, 0, 0, 0x3FFFE,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // On a skip, skipToGroupEnd moves past this lambda's group, so the Text emitted on an
      // earlier run stays in place unchanged.
      composer.skipToGroupEnd()
    }
  }

  /**
   * Row content with a RowScope receiver that shows the edit-existing label. Here the guard masks
   * changed with 0x11 and compares the result to 16. With changed = 16 the result is 16, nothing
   * is forced, and the composer decides. With changed = 17 the result is 17, which is not 16, so
   * the body runs.
   */
  internal val `lambda$341381491`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(341381491, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(341381491, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmEditorScreenKt.lambda${'$'}341381491.<anonymous> (AlarmEditorScreen.kt:133)")
          }
          // This is the same plain-text call as the other labels; only the string resource
          // differs.
          Text_Nvy7gAk(
              stringResource(R.string.alarms_edit_existing, composer, 0),
              null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
              composer, 0, 0, 0x3FFFE,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      }

  /**
   * Row content that shows the refresh label.
   */
  internal val `lambda$_726107909`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-726107909, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(-726107909, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmEditorScreenKt.lambda${'$'}-726107909.<anonymous> (AlarmEditorScreen.kt:151)")
          }
          Text_Nvy7gAk(
              stringResource(R.string.diag_action_refresh, composer, 0),
              null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
              composer, 0, 0, 0x3FFFE,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      }

  /**
   * Row content that shows the delete label in the theme's error colour.
   */
  internal val `lambda$845126874`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(845126874, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(845126874, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmEditorScreenKt.lambda${'$'}845126874.<anonymous> (AlarmEditorScreen.kt:160)")
          }
          // Unlike the plain labels, this call passes a colour in the third position, read from
          // MaterialTheme's colour scheme through the composer. Its final mask is 0x3FFFA rather
          // than 0x3FFFE, which goes with that one extra argument.
          Text_Nvy7gAk(
              stringResource(R.string.menu_delete_alarm, composer, 0),
              null,
              MaterialTheme.getColorScheme(composer, 6).getError_0d7_KjU(),
              null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
              composer, 0, 0, 0x3FFFA,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      }

  /**
   * Row content that shows the cancel label.
   */
  internal val `lambda$828849193`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(828849193, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(828849193, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmEditorScreenKt.lambda${'$'}828849193.<anonymous> (AlarmEditorScreen.kt:168)")
          }
          Text_Nvy7gAk(
              stringResource(R.string.cancel, composer, 0),
              null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
              composer, 0, 0, 0x3FFFE,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      }

  /**
   * Content with no receiver that shows the delete label in the default text colour, unlike the
   * row versions in this object, which tint it.
   */
  internal val `lambda$414154298`: Function2<Composer, Int, Any?> = composableLambdaInstance(414154298,
      false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0x3 != 2, changed and 0x1)) {
      if (isTraceInProgress()) {
        traceEventStart(414154298, changed, -1,
            "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmEditorScreenKt.lambda${'$'}414154298.<anonymous> (AlarmEditorScreen.kt:180)")
      }
      Text_Nvy7gAk(
          stringResource(R.string.menu_delete_alarm, composer, 0),
          null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
          composer, 0, 0, 0x3FFFE,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * A second row lambda that renders the same error-coloured delete label as the one above. It is
   * a separate instance with its own key, so each caller gets its own group and trace identity.
   */
  internal val `lambda$1569451873`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(1569451873, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(1569451873, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmEditorScreenKt.lambda${'$'}1569451873.<anonymous> (AlarmEditorScreen.kt:202)")
          }
          Text_Nvy7gAk(
              stringResource(R.string.menu_delete_alarm, composer, 0),
              null,
              MaterialTheme.getColorScheme(composer, 6).getError_0d7_KjU(),
              null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
              composer, 0, 0, 0x3FFFA,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      }

  /**
   * A second cancel row label, kept apart from the earlier one by its own key.
   */
  internal val `lambda$714912415`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(714912415, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(714912415, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmEditorScreenKt.lambda${'$'}714912415.<anonymous> (AlarmEditorScreen.kt:211)")
          }
          Text_Nvy7gAk(
              stringResource(R.string.cancel, composer, 0),
              null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
              composer, 0, 0, 0x3FFFE,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // Skipping keeps the previously emitted cancel Text; no part of this group is
          // recomposed.
          composer.skipToGroupEnd()
        }
      }
}
