/*
 * Renders one alarm rule as an item in a lazy list, with a summary line, an enabled-status line
 * and a row of action buttons. The buttons never change the rule themselves. Each one writes the
 * rule and a flag into the shared recoveryAction state, and other code acts on that value. Both
 * buttons are disabled while state.canMutate is false.
 */
package codes.swistak.batterymonitor.ui.alarms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.alarms.AlarmRule
import androidx.compose.foundation.lazy.LazyItemScope

internal class AlarmItemContent(
  private val items: List<AlarmRule>,
  private val state: AlarmsState,
  private val recoveryAction: MutableState<Pair<AlarmRule, Boolean>?>,
) {
  @Composable
  fun LazyItemScope.Item(index: Int) {
    // index must fall within items, because an out-of-range index throws here before anything is
    // drawn.
    val rule = items[index]
    AlarmSurface(true, true) {
      Text(
        text = "#${rule.id} · ${rule.type} · ${rule.threshold}",
        modifier = Modifier.padding(16.dp),
      )
      Text(
        text = stringResource(if (rule.enabled) R.string.alarms_enabled else R.string.currently_disabled),
        modifier = Modifier.padding(horizontal = 16.dp),
        style = MaterialTheme.typography.bodySmall,
      )
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        // Disable appears only for enabled rules, while Delete is always shown, so a disabled rule
        // has just one button.
        if (rule.enabled) {
          TextButton(
            onClick = {
              recoveryAction.value = rule to false
            },
            enabled = state.canMutate,
          ) {
            Text(stringResource(R.string.alarms_disable))
          }
        }
        TextButton(
          onClick = {
            recoveryAction.value = rule to true
          },
          enabled = state.canMutate,
        ) {
          Text(stringResource(R.string.alarms_delete))
        }
      }
    }
  }
}
