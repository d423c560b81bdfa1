/*
 * Keeps composable content lambdas as fields of singleton objects, so each is built once and every
 * read returns the same instance. Strings are read from resources each time a lambda composes, so
 * the text follows the current configuration.
 */
package codes.swistak.batterymonitor.ui.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R

internal object ComposableSingletonsHelpScreenKt {
    /**
     * Runs with a RowScope receiver but lays out its own full-width Column: the title sits above
     * the summary, 4dp apart.
     */
    internal val lambda_1212823249: @Composable RowScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.help_licenses_title),
                style = MaterialTheme.typography.titleSmall,
            )
            // onSurfaceVariant makes the summary read as secondary to the title.
            Text(
                text = stringResource(R.string.help_licenses_summary),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

internal object ComposableSingletonsLicenseScreenKt {
    /**
     * The loading and unavailable lambdas have the same ColumnScope type, so either can fill the
     * same slot.
     */
    internal val lambda_minus525947096: @Composable ColumnScope.() -> Unit = {
        LicenseBody(stringResource(R.string.help_licenses_loading))
    }

    internal val lambda_1333907813: @Composable ColumnScope.() -> Unit = {
        LicenseBody(stringResource(R.string.help_licenses_unavailable))
    }
}
