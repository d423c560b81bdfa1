/*
 * Adapts Resources into an (Int) -> String function for predictor-card copy; each lookup is done
 * on demand with no stored results.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import android.content.res.Resources

/**
 * Resolves one Android string for predictor-card presentation copy.
 *
 * @param resId String resource identifier.
 * @return Localized text from the supplied resources.
 * @throws android.content.res.Resources.NotFoundException Propagates Android's lookup failure for invalid resources.
 */
internal class PredictorCardStringLookup(
    private val resources: Resources,
) : (Int) -> String {
    /**
     * No format arguments are applied, so placeholders remain in the returned text.
     */
    override fun invoke(resId: Int): String = resources.getString(resId)
}
