/*
 * Supplies a ChartState that survives recomposition and saved-state restoration. The factory
 * lambda is cached in the composer's slot table and then passed, with ChartState's Saver, to
 * rememberSaveable, which either restores the saved state or calls the factory once.
 * rememberTypeface resolves a Compose font to the Typeface the chart's paints take.
 */
package com.github.mikephil.charting.compose;

import android.graphics.Typeface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver;
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

@Composable
fun rememberChartState(): ChartState {
    // The lambda is created only on the first composition. Later compositions reuse the cached
    // one, so rememberSaveable always sees the same factory.
    val factory = remember { { ChartState() } }
    val saver: Saver<ChartState, *> = ChartState.Saver
    return rememberSaveable(saver = saver, init = factory)
}

/** Remembered per resolver, family and weight; a font that does not resolve falls back to the default typeface. */
@Composable
fun rememberTypeface(fontFamily: FontFamily, fontWeight: FontWeight): Typeface {
    val resolver = LocalFontFamilyResolver.current
    return remember(resolver, fontFamily, fontWeight) {
        resolver.resolve(fontFamily, fontWeight).value as? Typeface ?: Typeface.DEFAULT
    }
}
