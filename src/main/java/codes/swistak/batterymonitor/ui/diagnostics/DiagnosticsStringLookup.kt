/*
 * Adapts a Resources instance into an (Int) -> String function for diagnostics copy; every call
 * performs a fresh lookup with no caching.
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
internal class DiagnosticsStringLookup(
    private val resources: Resources,
) : (Int) -> String {
    /**
     * Takes no format arguments, so only the plain resource text comes back.
     */
    override fun invoke(resId: Int): String = resources.getString(resId)
}
