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
import androidx.compose.material3.Text_Nvy7gAk
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.components.ActionLabel

/** Cached composable lambdas shared by the alarm settings dialog. */
internal object `ComposableSingletons$AlarmSettingsDialogKt` {
  /**
   * Row content that shows the cancel label. The 0x11 mask keeps the forced bit and the bit
   * compared against 16. A call with changed = 16 leaves the choice to the composer, while a call
   * with changed = 1 gives 1, which is not 16, so the body runs.
   */
  internal val `lambda$1833843946`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(1833843946, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(1833843946, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmSettingsDialogKt.lambda${'$'}1833843946.<anonymous> (AlarmSettingsDialog.kt:120)")
          }
          // stringResource is called inside the lambda rather than passed in, so the label is read
          // from resources at composition time.
          Text_Nvy7gAk(
              stringResource(R.string.cancel, composer, 0),
              null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
              composer, 0, 0, 0x3FFFE,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // Skipping keeps the previously emitted Text; this group is not recomposed.
          composer.skipToGroupEnd()
        }
      }

  /**
   * Content with no receiver that shows the alarm settings subtitle. Because there is no receiver,
   * its guard tests changed and 0x3 against 2 instead of using the 0x11 row mask.
   */
  internal val `lambda$1009591046`: Function2<Composer, Int, Any?> = composableLambdaInstance(1009591046,
      false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0x3 != 2, changed and 0x1)) {
      // The start and end trace calls each check isTraceInProgress on their own, and each is
      // emitted only while a trace is being recorded.
      if (isTraceInProgress()) {
        traceEventStart(1009591046, changed, -1,
            "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmSettingsDialogKt.lambda${'$'}1009591046.<anonymous> (AlarmSettingsDialog.kt:125)")
      }
      Text_Nvy7gAk(
          stringResource(R.string.alarm_settings_subtitle, composer, 0),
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
   * Row content that shows the retry-volume label.
   */
  internal val `lambda$_1519171508`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-1519171508, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(-1519171508, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmSettingsDialogKt.lambda${'$'}-1519171508.<anonymous> (AlarmSettingsDialog.kt:164)")
          }
          Text_Nvy7gAk(
              stringResource(R.string.alarms_retry_volume, composer, 0),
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
   * Row content that draws through ActionLabel instead of Text. It passes the channel-settings
   * string together with R.drawable.ui_external, so this button shows an icon as well as text.
   */
  internal val `lambda$_701276147`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-701276147, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(-701276147, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmSettingsDialogKt.lambda${'$'}-701276147.<anonymous> (AlarmSettingsDialog.kt:167)")
          }
          // The trailing 0 is the changed value passed on to ActionLabel. Unlike the Text calls,
          // no default mask follows it.
          ActionLabel(
              stringResource(R.string.alarms_android_channel_settings, composer, 0),
              R.drawable.ui_external,
              composer,
              0,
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
  internal val `lambda$116619214`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(116619214, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(116619214, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmSettingsDialogKt.lambda${'$'}116619214.<anonymous> (AlarmSettingsDialog.kt:174)")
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
   * Row content that shows the label from the charging_diagnostics_save string resource.
   */
  internal val `lambda$900074047`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(900074047, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(900074047, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmSettingsDialogKt.lambda${'$'}900074047.<anonymous> (AlarmSettingsDialog.kt:187)")
          }
          Text_Nvy7gAk(
              stringResource(R.string.charging_diagnostics_save, composer, 0),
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
   * A second cancel row label with its own key, so it gets a group and trace section separate from
   * the first one.
   */
  internal val `lambda$1116114369`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(1116114369, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(1116114369, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmSettingsDialogKt.lambda${'$'}1116114369.<anonymous> (AlarmSettingsDialog.kt:191)")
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
          // When the composer skips, the cancel label from the previous run is left as it was.
          composer.skipToGroupEnd()
        }
      }
}
