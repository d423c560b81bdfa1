/*
 * Renders a scrollable help screen from the sections that helpSections returns, with one outlined
 * card per section holding an optional title and a list of paragraphs. HelpScreen keeps the stored
 * charging target mode in Compose state and updates it through a preference change listener, and
 * the section list is rebuilt whenever that mode or the initial section key changes. Each
 * paragraph is drawn either as a small HelpHeading or as body text, and both go through helpText,
 * which turns styled resource text into an AnnotatedString with clickable links. The version
 * paragraph is replaced by a formatted app name and version, and the open-source section gets a
 * button that calls onOpenLicenses.
 */
package codes.swistak.batterymonitor.ui.help

import android.os.Build
import android.text.Html
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.settings.helpHeadingIcon

@Composable
fun HelpScreen(
    initialSectionKey: String? = null,
    onOpenLicenses: () -> Unit = {},
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // Remembered per context so that the listener below is registered and unregistered on the same
    // preferences object across recompositions.
    val sharedPreferences = remember(context) {
        context.getSharedPreferences("codes.swistak.batterymonitor_preferences", android.content.Context.MODE_PRIVATE)
    }
    val chargingTargetMode = remember(sharedPreferences) {
        // Read at once so the first composition already reflects the stored mode; the value is
        // null when nothing is stored.
        mutableStateOf(sharedPreferences.getString(chargingTargetModePreferenceKey, null))
    }
    // Keyed on the preferences instance so a new instance gets its own listener, and onDispose
    // removes the old one.
    DisposableEffect(sharedPreferences) {
        // A null key means the preferences were cleared
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == chargingTargetModePreferenceKey) {
                // Re-reads the stored value instead of using anything from the callback, so a
                // cleared store resets the state to null.
                chargingTargetMode.value = sharedPreferences.getString(chargingTargetModePreferenceKey, null)
            }
        }
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // The SDK level cannot change while the process runs, so only the section key and the mode act
    // as remember keys.
    val sections = remember(initialSectionKey, chargingTargetMode.value) {
        helpSections(initialSectionKey, Build.VERSION.SDK_INT, chargingTargetMode.value)
    }
    val versionName = remember(context) {
        // runCatching covers a failed package lookup, and the elvis covers a null versionName;
        // both cases show an ellipsis.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "…"
    }
    val versionText = stringResource(
        R.string.nav_help_version,
        stringResource(R.string.app_full_name),
        versionName,
    )
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(sections) { section ->
            OutlinedCard(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Sections without a title resource skip the card heading and start directly
                    // with their paragraphs.
                    section.titleResource?.let { titleResource ->
                        HelpHeading(
                            text = resources.getText(titleResource),
                            controlKey = section.searchTerm,
                            small = false,
                            iconResource = section.icon,
                        )
                    }
                    SelectionContainer {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            section.paragraphs.forEach { paragraph ->
                                val (titleResource, isHeading, controlKey, iconResources) = paragraph
                                // This paragraph needs runtime format arguments that getText
                                // cannot supply, so the preformatted versionText is used instead.
                                val text = if (titleResource == R.string.nav_help_version) {
                                    versionText
                                } else {
                                    // getText keeps the resource's styling spans, such as links
                                    // and bold, which helpText later converts.
                                    resources.getText(titleResource)
                                }
                                if (isHeading) {
                                    HelpHeading(
                                        text = text,
                                        controlKey = controlKey,
                                        small = true,
                                        iconResources = iconResources,
                                    )
                                } else {
                                    Text(
                                        text = helpText(text),
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                    // The licenses button is tied to this section's title resource, so a section
                    // with any other title never shows it.
                    if (section.titleResource == R.string.help_cat_open_source) {
                        OutlinedButton(
                            onClick = onOpenLicenses,
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.large,
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                        ) {
                            Text(stringResource(R.string.help_view_licenses))
                        }
                    }
                }
            }
        }
    }
}

/**
 * The listener filter and both reads use this key, so renaming it would make the screen stop
 * following the setting.
 */
private const val chargingTargetModePreferenceKey = "charging_target_mode"

@Composable
fun HelpHeading(
    text: CharSequence,
    controlKey: String? = null,
    small: Boolean = false,
    iconResource: Int? = null,
    iconResources: List<Int> = emptyList(),
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Precedence is the explicit icon list, then iconResource, then
        // helpHeadingIcon(controlKey). If all three give nothing, listOfNotNull yields an empty
        // list, the icon row is skipped and the text starts at the left edge.
        val icons = iconResources.ifEmpty {
            listOfNotNull(iconResource ?: helpHeadingIcon(controlKey))
        }
        if (icons.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                icons.forEach { helpIcon ->
                    Icon(
                        painter = painterResource(helpIcon),
                        contentDescription = null,
                        modifier = Modifier.size(if (small) 20.dp else 23.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
        // weight(1f) lets the text take the width left after the icons and wrap there, and
        // heading() marks it for screen-reader heading navigation.
        Text(
            text = helpText(text),
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            style = if (small) {
                MaterialTheme.typography.titleSmall
            } else {
                MaterialTheme.typography.titleMedium
            },
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
fun helpText(text: CharSequence): AnnotatedString {
    // The color is read outside remember so that it can serve as a key, which rebuilds the links
    // when the theme changes.
    val primary = MaterialTheme.colorScheme.primary
    return remember(text, primary) {
        val spanned = android.text.SpannableString(text)
        // Linkify runs on a plain-text copy so that it never alters the link spans already present
        // in spanned.
        val linkedText = android.text.SpannableString(text.toString()).also {
            android.text.util.Linkify.addLinks(it, android.text.util.Linkify.WEB_URLS or android.text.util.Linkify.EMAIL_ADDRESSES)
        }
        // Add detected links only where the source text has no link of its own
        linkedText.getSpans(0, linkedText.length, android.text.style.URLSpan::class.java).forEach { span ->
            val start = linkedText.getSpanStart(span)
            val end = linkedText.getSpanEnd(span)
            // Any existing URLSpan that overlaps the detected range wins. For example, a resource
            // link over characters 10–25 and a detected URL at 12–30 give a non-empty getSpans(12,
            // 30) result, so the detected span is dropped.
            if (spanned.getSpans(start, end, android.text.style.URLSpan::class.java).isEmpty()) {
                spanned.setSpan(span, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // Converts by going Spanned to HTML and back, so URLSpans become link annotations styled
        // in primary with an underline. trimEnd strips the trailing newline left by the paragraph
        // markup, and the cast holds because AnnotatedString.subSequence returns an
        // AnnotatedString.
        AnnotatedString.fromHtml(
            htmlString = Html.toHtml(spanned, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE),
            linkStyles = TextLinkStyles(
                style = SpanStyle(
                    color = primary,
                    textDecoration = TextDecoration.Underline,
                ),
            ),
        ).trimEnd() as AnnotatedString
    }
}
