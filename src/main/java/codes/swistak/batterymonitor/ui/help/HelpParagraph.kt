package codes.swistak.batterymonitor.ui.help

/**
 * One block of text inside a help section. [subheading] marks the
 * paragraph as a sub-heading within its section.
 *
 * [controlKey], when non-null, names the control this paragraph refers to.
 */
internal data class HelpParagraph(
    val textResource: Int,
    val subheading: Boolean = false,
    val controlKey: String? = null,
    val iconResources: List<Int> = emptyList(),
)
