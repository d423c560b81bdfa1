/*
 * The side menu's content, shared by the modal and the permanent sheet: the app's name with a
 * close button (modal only), then the battery and tools groups, each headed by its group name and
 * listing its sections. The selected route is highlighted and carries focusRequester, so keyboard
 * focus entering the menu lands on the current section. Escape inside the menu calls onClose.
 */
package codes.swistak.batterymonitor.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.components.TooltipIconButton

/**
 * Draws the whole menu in one vertical scroll, so a long list stays reachable on short screens.
 * Both groups receive the same selectedRoute and focusRequester, and an item attaches the
 * requester only when its route equals selectedRoute. The close button appears only while compact
 * is true, which is the default.
 */
@Composable
internal fun SideMenuContent(
    appContentDescription: String,
    closeNavigationContentDescription: String,
    batteryGroupContentDescription: String,
    toolsGroupContentDescription: String,
    batteryDestinations: List<MenuSection>,
    toolsDestinations: List<MenuSection>,
    selectedRoute: String,
    onDestinationSelected: (String) -> Unit,
    onClose: () -> Unit,
    compact: Boolean = true,
    focusRequester: FocusRequester,
) {
    // The key handler sits on the outer column, so it receives key events that the focused item
    // inside leaves unconsumed. Returning true consumes Escape there. Returning false lets every
    // other key keep propagating.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp && event.key == Key.Escape) {
                    // onClose fires on key release only, so the matching key press passes through
                    // unhandled and a held Escape closes the menu once.
                    onClose()
                    true
                } else {
                    false
                }
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The title takes all the remaining width through weight(1f), which pushes the close
        // button to the row's end.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The heading semantics let screen readers jump between the app title and the two
            // group titles.
            Text(
                text = appContentDescription,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            // With compact set to false, the header holds only the title.
            if (compact) {
                // The icon's own contentDescription is null, and closeNavigationContentDescription
                // is passed as the button's tooltip.
                TooltipIconButton(
                    tooltip = closeNavigationContentDescription,
                    onClick = onClose,
                    icon = {
                        Icon(
                            painter = painterResource(R.drawable.ui_close),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                        )
                    },
                )
            }
        }
        // The divider between the two calls always separates the battery group from the tools
        // group, even when one of the lists is empty.
        MenuGroup(batteryGroupContentDescription, batteryDestinations, selectedRoute, onDestinationSelected, focusRequester)
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        MenuGroup(toolsGroupContentDescription, toolsDestinations, selectedRoute, onDestinationSelected, focusRequester)
    }
}

/**
 * Emits a heading and then one item per destination directly into the caller's column, so their
 * spacing comes from its spacedBy(2.dp).
 */
@Composable
private fun MenuGroup(
    title: String,
    destinations: List<MenuSection>,
    selectedRoute: String,
    onDestinationSelected: (String) -> Unit,
    focusRequester: FocusRequester,
) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 8.dp).semantics { heading() },
    )
    // An empty destinations list leaves only the heading. Destinations appear in the order the
    // list gives them.
    destinations.forEach { destination ->
        val selected = destination.route == selectedRoute
        // A click hands the route string back to onDestinationSelected, not a SectionOwner. The
        // focusRequester modifier goes only on the selected item, so focus entering the menu can
        // be sent to the current section.
        NavigationDrawerItem(
            label = { Text(destination.label) },
            selected = selected,
            onClick = { onDestinationSelected(destination.route) },
            icon = {
                Icon(
                    painter = painterResource(sectionIcon(destination.route)),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            },
            modifier = if (selected) Modifier.focusRequester(focusRequester) else Modifier,
            colors = NavigationDrawerItemDefaults.colors(),
        )
    }
}

/**
 * The route is resolved through SectionRegistry.owner, so an unknown route falls back to CURRENT
 * and shows ui_battery. For example, "history" maps to HISTORY and gives ui_history. The when
 * covers every SectionOwner without an else, so adding an owner requires giving it an icon here
 * before the code compiles.
 */
private fun sectionIcon(route: String): Int = when (SectionRegistry.owner(route)) {
    SectionOwner.CURRENT -> R.drawable.ui_battery
    SectionOwner.HISTORY -> R.drawable.ui_history
    SectionOwner.ALARMS -> R.drawable.ui_bell
    SectionOwner.SETTINGS -> R.drawable.ui_settings
    SectionOwner.DIAGNOSTICS -> R.drawable.ui_info
    SectionOwner.HELP -> R.drawable.ui_help
}
