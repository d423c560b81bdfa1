/*
 * Decides during composition whether content dialogs may be shown. It finds the enclosing
 * BatteryInfoActivity from the composition's Context, gets that activity's StartupDialogViewModel
 * and returns the inverse of its blocking flag. The activity lookup and the view model are each
 * remembered and recomputed only when the context or the activity changes. Outside a
 * BatteryInfoActivity, the answer is always true.
 */
package codes.swistak.batterymonitor.ui.components

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.app.StartupDialogViewModel

@Composable
fun applicationDialogsAllowed(): Boolean {
    val context = LocalContext.current
    // The remembered slot holds the activity found, which may be null, so the wrapper chain is
    // walked only on first composition or after a context change.
    val currentActivity = remember(context) {
        // Walk the ContextWrapper chain up to the hosting activity
        // The sequence ends when parentContext returns null. firstOrNull then gives null if no
        // BatteryInfoActivity appears anywhere in the chain.
        generateSequence(context, ::parentContext)
            .filter { BatteryInfoActivityFilter.INSTANCE.invoke(it) == true }
            .firstOrNull() as BatteryInfoActivity?
    } ?: return true
    val viewModel = remember(currentActivity) {
        // ViewModelProvider is scoped to the activity, so every caller within one activity
        // shares a single StartupDialogViewModel.
        ViewModelProvider(currentActivity)[StartupDialogViewModel::class.java]
    }
    // A view model that blocks content dialogs gives false.
    return !viewModel.blocksContentDialogs
}

/**
 * Returns the base context of a wrapper and null for any other Context. The null is what stops
 * the chain walk above.
 */
fun parentContext(context: Context): Context? {
    val wrapper = context as? ContextWrapper
    return wrapper?.baseContext
}
