/*
 * Turns a Resources instance into an (Int) -> String function for report predictor copy; nothing
 * is cached, so each call queries Resources.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import android.content.res.Resources

/**
 * Resolves one Android string for report predictor copy.
 *
 * @param resId String resource identifier.
 * @return Localized text from the supplied resources.
 * @throws android.content.res.Resources.NotFoundException Propagates Android's lookup failure for invalid resources.
 */
internal class ReportPredictorStringLookup(
    private val resources: Resources,
) : (Int) -> String {
    /**
     * Returns the raw resource text; any placeholders stay unformatted.
     */
    override fun invoke(resId: Int): String = resources.getString(resId)
}
