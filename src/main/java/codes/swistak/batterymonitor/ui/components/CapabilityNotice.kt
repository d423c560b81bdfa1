/*
 * A notice card about something that limits the monitor (notifications off, battery optimization,
 * a stopped monitor): a warning icon, a title and a body text. Its action buttons follow it.
 */
package codes.swistak.batterymonitor.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.theme.BatterySpacing

/**
 * Lays out a fixed warning icon beside a column with the title, marked as a heading, and the body
 * below it. The card fills the available width and uses the error container colours.
 */
@Composable
fun CapabilityNotice(title: String, body: String, modifier: Modifier = Modifier) {
    // The error container colours set the card apart from ordinary cards, and contentColor gives
    // the icon and the texts the matching foreground.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        Row(
            modifier = Modifier.padding(BatterySpacing.normal),
            horizontalArrangement = Arrangement.spacedBy(BatterySpacing.md),
        ) {
            // The icon is decorative because the title carries the meaning, so screen readers skip
            // it.
            Icon(painterResource(R.drawable.ui_warning), contentDescription = null, modifier = Modifier.size(24.dp))
            Column(verticalArrangement = Arrangement.spacedBy(BatterySpacing.xs)) {
                // The heading semantics let screen reader users jump between notices by their
                // titles.
                Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.semantics { heading() })
                // An empty body (no line applies) draws nothing.
                if (body.isNotEmpty()) Text(body, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
