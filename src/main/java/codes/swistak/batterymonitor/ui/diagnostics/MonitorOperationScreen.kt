/*
 * Renders diagnostic actions keyed by string, either as a plain list of visible actions or as a
 * full screen of titled groups, each drawn in a card. Both read the same MonitorAction fields: a
 * null checked means a value row and a non-null one means a switch row, and onClick is the single
 * callback for both taps and toggles. The screen looks up each group key in visibleActions and
 * silently skips keys that are absent. focusedKey drives two steps in order: a list-level scroll
 * to the group that contains it, then a row-level bring-into-view and highlight.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.components.SettingRow
import codes.swistak.batterymonitor.ui.settings.settingIcon

/** Renders the visible actions as value or switch rows separated by dividers. */
@Composable
fun MonitorOperationValues(visibleActions: Map<String, MonitorAction>) {
	// Filtering first makes lastIndex count only the rows drawn, so with three actions and one
	// hidden, two rows get exactly one divider between them.
	val visibleValues = visibleActions.values.filter { it.isVisible }

	visibleValues.forEachIndexed { index, action ->
		val checked = action.checked
		// A null checked is what selects the value-row layout; any Boolean selects the switch
		// layout.
		if (checked == null) {
			// Value rows lose their click handler when the action is disabled, while switch rows
			// below always receive onClick.
			DiagnosticValue(
				label = stringResource(action.title),
				value = action.summary,
				onClick = if (action.isEnabled) action.onClick else null,
				monospace = false,
			)
		} else {
			SettingRow(
				title = stringResource(action.title),
				desc = action.summary,
				onClick = action.onClick,
				checked = checked,
			)
		}

		// A divider goes only between rows, never after the last one.
		if (index < visibleValues.lastIndex) {
			HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
		}
	}
}

/** Full-screen list of grouped actions that scrolls to and highlights the focused key. */
@Composable
fun MonitorOperationScreen(
	groups: List<Pair<Int, List<String>>>,
	visibleActions: Map<String, MonitorAction>,
	focusedKey: String? = null,
) {
	val listState = rememberLazyListState()
	// The effect reruns whenever focusedKey changes. Each group is one lazy item, so the group's
	// position in groups is also its item index. A null or unknown key matches no group and gives
	// -1, so no scroll happens.
	LaunchedEffect(focusedKey) {
		val index = groups.indexOfFirst { (_, keys) -> focusedKey in keys }
		// This only brings the group's card near the viewport. The per-row effect then scrolls the
		// exact row into view.
		if (index >= 0) listState.scrollToItem(index)
	}

	Surface(
		color = MaterialTheme.colorScheme.background,
		contentColor = MaterialTheme.colorScheme.onBackground,
	) {
		LazyColumn(
			modifier = Modifier.fillMaxSize(),
			state = listState,
			contentPadding = PaddingValues(20.dp),
			verticalArrangement = Arrangement.spacedBy(16.dp),
		) {
			// titleRes doubles as the lazy item key, so each group needs a distinct title
			// resource.
			groups.forEach { (titleRes, keys) ->
				item(key = titleRes) {
					Text(
						text = stringResource(titleRes),
						style = MaterialTheme.typography.titleMedium,
					)
					Spacer(Modifier.height(12.dp))
					DiagnosticCard {
						// Hidden actions are still listed when they are the focused one.
						val cards = keys.mapNotNull { key ->
							visibleActions[key]
								?.takeIf { action -> action.isVisible || key == focusedKey }
								?.let { action -> key to action }
						}
						// Dividers are counted against the filtered cards, so skipped keys leave
						// no stray dividers.
						cards.forEachIndexed { index, (key, action) ->
							val isFocused = key == focusedKey
							// A hidden action shown only because it is focused is drawn but cannot
							// be clicked or toggled.
							val enabled = action.isEnabled && action.isVisible
							val checked = action.checked
							// Keyed on the action key, so each requester stays bound to its own
							// row across recompositions.
							val requester = remember(key) { BringIntoViewRequester() }
							// Every row restarts this effect on a focus change, but only the
							// focused row scrolls.
							LaunchedEffect(focusedKey) {
								if (isFocused) {
									// Wait one frame so the row is laid out before bringing it into view.
									withFrameNanos { }
									requester.bringIntoView()
								}
							}
							val selectedContent = if (isFocused) {
								MaterialTheme.colorScheme.onPrimaryContainer
							} else {
								MaterialTheme.colorScheme.onSurface
							}
							// Requester and background come before padding, so the highlight and
							// the scroll target cover the whole row, padding included. The click
							// or toggle modifier also precedes the padding, which makes the full
							// row the touch target.
							val rowModifier = Modifier
								.fillMaxWidth()
								.heightIn(min = 64.dp)
								.bringIntoViewRequester(requester)
								.background(
									if (isFocused) MaterialTheme.colorScheme.primaryContainer
									else MaterialTheme.colorScheme.surface
								)
								.semantics { selected = isFocused }
								.then(
									if (checked == null) {
										Modifier.clickable(
											enabled = enabled,
											role = Role.Button,
											onClick = action.onClick,
										)
									} else {
										// The toggle ignores the proposed value and just calls
										// onClick, leaving the state change to the action.
										Modifier.toggleable(
											value = checked,
											enabled = enabled,
											role = Role.Switch,
											onValueChange = { action.onClick() },
										)
									}
								)
								.padding(16.dp)

							Row(
								modifier = rowModifier,
								horizontalArrangement = Arrangement.spacedBy(12.dp),
								verticalAlignment = Alignment.CenterVertically,
							) {
								// The icon is decorative; the title text carries the row's
								// meaning.
								Icon(
									painter = painterResource(settingIcon(key)),
									contentDescription = null,
									modifier = Modifier.size(22.dp),
									tint = if (isFocused) selectedContent else MaterialTheme.colorScheme.primary,
								)
								Column(
									modifier = Modifier.weight(1f),
								) {
									Text(
										text = stringResource(action.title),
										color = selectedContent,
										style = MaterialTheme.typography.bodyLarge,
									)
									if (action.summary.isNotEmpty()) {
										Text(
											text = action.summary,
											color = if (isFocused) selectedContent
											else MaterialTheme.colorScheme.onSurfaceVariant,
											style = MaterialTheme.typography.bodySmall,
										)
									}
									// Only a hidden action that got here by being focused shows
									// the not-available line.
									if (!action.isVisible) {
										Text(
											text = stringResource(R.string.diag_value_not_available),
											color = if (isFocused) selectedContent
											else MaterialTheme.colorScheme.onSurfaceVariant,
											style = MaterialTheme.typography.bodySmall,
										)
									}
								}
								if (checked != null) {
									// onCheckedChange is null, so the switch only displays state,
									// and input goes through the row's toggleable.
									Switch(
										checked = checked,
										onCheckedChange = null,
										enabled = enabled,
										colors = if (isFocused) {
											// Track and thumb colours are swapped against the
											// container colours so the switch stays visible on the
											// highlighted background.
											SwitchDefaults.colors(
												checkedThumbColor = MaterialTheme.colorScheme.primaryContainer,
												checkedTrackColor = MaterialTheme.colorScheme.onPrimaryContainer,
												uncheckedThumbColor = MaterialTheme.colorScheme.onPrimaryContainer,
												uncheckedTrackColor = MaterialTheme.colorScheme.primaryContainer,
												uncheckedBorderColor = MaterialTheme.colorScheme.onPrimaryContainer,
											)
										} else {
											SwitchDefaults.colors()
										},
									)
								}
							}
							if (index < cards.lastIndex) {
								HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
							}
						}
					}
				}
			}
		}
	}
}
