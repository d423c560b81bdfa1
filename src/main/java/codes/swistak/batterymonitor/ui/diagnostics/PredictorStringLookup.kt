/*
 * Gives preparePredictorDiagnostics an (Int) -> String view of Resources, as built by
 * buildPredictorProjection; every call goes back to Resources.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import android.content.res.Resources

/**
 * Resolves one Android string for the predictor diagnostics projection.
 *
 * @param resId String resource identifier.
 * @return Localized text from the supplied resources.
 * @throws android.content.res.Resources.NotFoundException Propagates Android's lookup failure for invalid resources.
 */
internal class PredictorStringLookup(
    private val resources: Resources,
) : (Int) -> String {
    /**
     * Only the unformatted resource text is produced here.
     */
    override fun invoke(resId: Int): String = resources.getString(resId)
}
