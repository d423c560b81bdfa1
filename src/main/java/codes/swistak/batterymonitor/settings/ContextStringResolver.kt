/*
 * Resolves string resource IDs through the given Context, as an (Int) -> String function.
 */
package codes.swistak.batterymonitor.settings

import android.content.Context

class ContextStringResolver(private val context: Context) : (Int) -> String {
    override fun invoke(id: Int): String = context.getString(id)
}
