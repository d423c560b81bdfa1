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
import androidx.compose.material3.Text_Nvy7gAk
import androidx.compose.runtime.Composer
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
internal object `ComposableSingletons$AlarmsScreenKt` {
  /**
   * List-item content with a LazyItemScope receiver that shows the invalid-records heading. The
   * guard uses the same 0x11 mask as the row lambdas. With changed = 16 the composer decides
   * whether to skip, while any value with the low bit set, such as 17, makes the body run.
   */
  internal val `lambda$1417666466`: Function3<LazyItemScope, Composer, Int, Any?> =
      composableLambdaInstance(1417666466, false) { scope: LazyItemScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          // Tracing is opened only while a trace is being recorded; otherwise the body goes
          // straight to the Text.
          if (isTraceInProgress()) {
            traceEventStart(1417666466, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}1417666466.<anonymous> (AlarmsScreen.kt:378)")
          }
          // This Text passes both a Modifier and a colour. The padding puts 24 dp above the
          // heading and 8 dp below it, and the colour is the theme's error colour. The changed
          // value 48 and the final mask 0x3FFF8 go with those two extra arguments, where the plain
          // labels use 0 and 0x3FFFE.
          Text_Nvy7gAk(
              stringResource(R.string.alarms_invalid_records, composer, 0),
              Modifier.padding(top = 24.dp, bottom = 8.dp),
              MaterialTheme.getColorScheme(composer, 6).getError_0d7_KjU(),
              null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
              composer, 48, 0, 0x3FFF8,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // On a skip, the heading emitted earlier stays in place, with the same padding and
          // colour.
          composer.skipToGroupEnd()
        }
      }

  /**
   * Row content that shows the refresh action through ActionLabel with R.drawable.ui_refresh, so
   * an icon appears beside the text.
   */
  internal val `lambda$1054527499`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(1054527499, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(1054527499, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}1054527499.<anonymous> (AlarmsScreen.kt:218)")
          }
          // The trailing 0 is the changed value passed on to ActionLabel; no default mask follows
          // it, unlike the Text calls.
          ActionLabel(
              stringResource(R.string.diag_action_refresh, composer, 0),
              R.drawable.ui_refresh,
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
   * A text-only refresh label, separate from the ActionLabel version above and with its own key.
   */
  internal val `lambda$193504377`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(193504377, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(193504377, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}193504377.<anonymous> (AlarmsScreen.kt:227)")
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
   * Row content that draws the open-notification-settings string through ActionLabel with
   * R.drawable.ui_external.
   */
  internal val `lambda$897764234`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(897764234, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(897764234, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}897764234.<anonymous> (AlarmsScreen.kt:239)")
          }
          ActionLabel(
              stringResource(R.string.alarms_open_notification_settings, composer, 0),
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
   * Row content for the add-threshold action. Instead of a fixed drawable, its icon is whatever
   * settingIcon returns for the key alarms_add_threshold, which matches the name of the string
   * resource.
   */
  internal val `lambda$1855748672`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(1855748672, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(1855748672, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}1855748672.<anonymous> (AlarmsScreen.kt:330)")
          }
          // settingIcon is called again each time the body runs, and its result is passed straight
          // to ActionLabel.
          ActionLabel(
              stringResource(R.string.alarms_add_threshold, composer, 0),
              settingIcon("alarms_add_threshold"),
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
   * Row content that shows the disable label.
   */
  internal val `lambda$_138958236`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-138958236, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(-138958236, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}-138958236.<anonymous> (AlarmsScreen.kt:399)")
          }
          // This is a plain Text call with default styling, the same form as the other text-only
          // row labels.
          Text_Nvy7gAk(
              stringResource(R.string.alarms_disable, composer, 0),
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
   * Row content that shows the delete label in the default text colour; the editor's tinted delete
   * rows pass an error colour, and this one does not.
   */
  internal val `lambda$1511727647`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(1511727647, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(1511727647, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}1511727647.<anonymous> (AlarmsScreen.kt:405)")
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
   * Row content that shows the cancel label.
   */
  internal val `lambda$1939485770`: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(1939485770, false) { scope: RowScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 0x1)) {
          if (isTraceInProgress()) {
            traceEventStart(1939485770, changed, -1,
                "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}1939485770.<anonymous> (AlarmsScreen.kt:470)")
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
   * Content with no receiver that shows the alarm settings subtitle, the same string the settings
   * dialog's subtitle lambda uses. The guard tests changed and 0x3 against 2. With changed = 0 the
   * result is 0, so the body runs; with changed = 2 the composer decides.
   */
  internal val `lambda$_1765991366`: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1765991366, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0x3 != 2, changed and 0x1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1765991366, changed, -1,
            "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}-1765991366.<anonymous> (AlarmsScreen.kt:558)")
      }
      // The subtitle is read with stringResource on each run, so a configuration change updates
      // the text.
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
   * Content with no receiver that shows the channel-settings label as plain text, without the icon
   * that the settings dialog's ActionLabel version adds.
   */
  internal val `lambda$1468868451`: Function2<Composer, Int, Any?> = composableLambdaInstance(1468868451,
      false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0x3 != 2, changed and 0x1)) {
      if (isTraceInProgress()) {
        traceEventStart(1468868451, changed, -1,
            "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}1468868451.<anonymous> (AlarmsScreen.kt:565)")
      }
      Text_Nvy7gAk(
          stringResource(R.string.alarms_android_channel_settings, composer, 0),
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
   * A second lambda with the same channel-settings text. Its different key gives it a group and
   * trace identity separate from the one above.
   */
  internal val `lambda$_1666259296`: Function2<Composer, Int, Any?> = composableLambdaInstance(
      -1666259296, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0x3 != 2, changed and 0x1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1666259296, changed, -1,
            "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}-1666259296.<anonymous> (AlarmsScreen.kt:678)")
      }
      Text_Nvy7gAk(
          stringResource(R.string.alarms_android_channel_settings, composer, 0),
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
   * Content with no receiver that shows the custom-remove label.
   */
  internal val `lambda$_615105769`: Function2<Composer, Int, Any?> = composableLambdaInstance(-615105769,
      false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute(changed and 0x3 != 2, changed and 0x1)) {
      if (isTraceInProgress()) {
        traceEventStart(-615105769, changed, -1,
            "codes.swistak.batterymonitor.ui.alarms.ComposableSingletons${'$'}AlarmsScreenKt.lambda${'$'}-615105769.<anonymous> (AlarmsScreen.kt:684)")
      }
      Text_Nvy7gAk(
          stringResource(R.string.alarms_custom_remove, composer, 0),
          null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
          composer, 0, 0, 0x3FFFE,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping leaves the custom-remove text from the earlier run untouched.
      composer.skipToGroupEnd()
    }
  }
}
