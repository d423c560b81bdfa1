/*
 * Decides during composition whether content dialogs may be shown. It finds the enclosing
 * BatteryInfoActivity from the composition's Context, gets that activity's StartupDialogViewModel
 * and returns the inverse of its blocking flag. The activity lookup and the view model are each
 * remembered and recomputed only when the context or the activity changes. Outside a
 * BatteryInfoActivity, the answer is always true.
 */
package codes.swistak.batterymonitor.ui.components;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.lifecycle.ViewModelProvider;

import codes.swistak.batterymonitor.app.BatteryInfoActivity;
import codes.swistak.batterymonitor.app.StartupDialogViewModel;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt__SequencesKt;
import kotlin.sequences.SequencesKt___SequencesKt;

public abstract class DialogPresentationKt {

    /**
     * This must run inside composition. Every return path ends the trace and the replace group it
     * opened, so that the composer's groups stay balanced.
     */
    public static final boolean applicationDialogsAllowed(Composer composer, int $changed) {
        composer.startReplaceGroup(823994038);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(823994038, $changed, -1, "codes.swistak.batterymonitor.ui.components.applicationDialogsAllowed (DialogPresentation.kt:18)");
        }
        Context context = (Context) composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
        boolean changed = composer.changed(context);
        Object rememberedActivity = composer.rememberedValue();
        // The remembered slot holds the activity found, which may be null, so the wrapper chain is
        // walked only on first composition or after a context change.
        if (changed || rememberedActivity == Composer.Companion.getEmpty()) {
            // Walk the ContextWrapper chain up to the hosting activity
            Sequence contexts = SequencesKt__SequencesKt.generateSequence(context, current -> parentContext((Context) current));
            // The sequence ends when parentContext returns null. firstOrNull then gives null if no
            // BatteryInfoActivity appears anywhere in the chain.
            Sequence activities = SequencesKt___SequencesKt.filter(contexts, BatteryInfoActivityFilter.INSTANCE);
            rememberedActivity = (BatteryInfoActivity) SequencesKt___SequencesKt.firstOrNull(activities);
            composer.updateRememberedValue(rememberedActivity);
        }
        BatteryInfoActivity currentActivity = (BatteryInfoActivity) rememberedActivity;
        if (currentActivity == null) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            composer.endReplaceGroup();
            return true;
        }
        boolean activityChanged = composer.changed(currentActivity);
        Object viewModel = composer.rememberedValue();
        if (activityChanged || viewModel == Composer.Companion.getEmpty()) {
            // ViewModelProvider is scoped to the activity, so every caller within one activity
            // shares a single StartupDialogViewModel.
            viewModel = (StartupDialogViewModel) new ViewModelProvider(currentActivity).get(StartupDialogViewModel.class);
            composer.updateRememberedValue(viewModel);
        }
        // true ^ x equals !x, so a view model that blocks content dialogs gives false.
        boolean allowed = true ^ ((StartupDialogViewModel) viewModel).getBlocksContentDialogs();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        composer.endReplaceGroup();
        return allowed;
    }

    /**
     * Returns the base context of a wrapper and null for any other Context. The null is what stops
     * the chain walk above.
     */
    public static final Context parentContext(Context context) {
        ContextWrapper wrapper = context instanceof ContextWrapper ? (ContextWrapper) context : null;
        if (wrapper != null) {
            return wrapper.getBaseContext();
        }
        return null;
    }
}
