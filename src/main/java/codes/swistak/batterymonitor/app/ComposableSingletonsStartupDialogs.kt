package codes.swistak.batterymonitor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import codes.swistak.batterymonitor.R

/** Shared composable lambdas used by the startup dialogs. */
object ComposableSingletonsStartupDialogs {
    /** Changelog dialog title, marked as a heading. */
    internal val changelogTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.changelog_title),
            modifier = Modifier.semantics { heading() },
        )
    }

    /** Changelog dialog confirm button label. */
    internal val changelogGotItLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.changelog_got_it),
        )
    }

    /** Cancel button label. */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel),
        )
    }

    /** OK button label. */
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(android.R.string.ok),
        )
    }

    /** Battery-optimization dialog title, marked as a heading. */
    internal val batteryOptimizedTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.battery_optimized),
            modifier = Modifier.semantics { heading() },
        )
    }

    /** Battery-optimization dialog message, scrollable vertically. */
    internal val batteryOptimizedMessage: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.battery_optimized_message),
            modifier = Modifier.verticalScroll(rememberScrollState()),
        )
    }
}
