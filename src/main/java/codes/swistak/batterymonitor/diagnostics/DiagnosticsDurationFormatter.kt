/*
 * Formats a duration in compact form, either from a Context, using its first configured locale and
 * its string resources, or from an explicit locale and text lookup.
 */
package codes.swistak.batterymonitor.diagnostics

import android.content.Context
import codes.swistak.batterymonitor.common.DurationFormatter
import java.util.Locale

object DiagnosticsDurationFormatter {
	fun format(context: Context, duration: Long): String =
		format(context.resources.configuration.locales[0], duration, context::getString)

	fun format(locale: Locale, duration: Long, text: (Int) -> String): String =
		DurationFormatter.formatCompact(locale, duration, text)
}
