/*
 * Wraps Resources as an (Int) -> String function for report copy; each invocation delegates
 * straight to getString and keeps no cache.
 */
package codes.swistak.batterymonitor.ui.diagnostics

import android.content.res.Resources

/**
 * Resolves one Android string for diagnostics copy.
 *
 * @param resId String resource identifier.
 * @return Localized text from the supplied resources.
 * @throws android.content.res.Resources.NotFoundException Propagates Android's lookup failure for invalid resources.
 */
internal class ReportStringLookup(
    private val resources: Resources,
) : (Int) -> String {
    /**
     * Placeholders in the resource are returned unfilled, because no format arguments are passed.
     */
    override fun invoke(resId: Int): String =
        resources.getString(resId)
}
