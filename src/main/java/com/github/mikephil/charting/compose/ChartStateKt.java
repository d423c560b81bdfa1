/*
 * Supplies a ChartState that survives recomposition and saved-state restoration. The factory
 * lambda is cached in the composer's slot table and then passed, with ChartState's Saver, to
 * rememberSaveable, which either restores the saved state or calls the factory once.
 */
package com.github.mikephil.charting.compose;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.saveable.RememberSaveableKt;
import androidx.compose.runtime.saveable.Saver;

import kotlin.jvm.functions.Function0;

public final class ChartStateKt {

    public static final ChartState rememberChartState(
            final Composer $composer,
            final int $changed
    ) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1372418035, $changed, -1, "com.github.mikephil.charting.compose.rememberChartState (ChartState.kt:346)");
        }

        Object[] inputs = new Object[0];
        Saver saver = ChartState.Companion.getSaver();
        Object rememberedValue = $composer.rememberedValue();
        // The lambda is created only on the first composition. Later compositions reuse the cached
        // one, so rememberSaveable always sees the same factory.
        if (rememberedValue == Composer.Companion.getEmpty()) {
            rememberedValue = (Function0) () -> new ChartState();
            $composer.updateRememberedValue(rememberedValue);
        }
        Object result = RememberSaveableKt.rememberSaveable(inputs, saver, (Function0) rememberedValue, $composer, 384);

        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }

        return (ChartState) result;
    }

}
