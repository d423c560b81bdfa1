package codes.swistak.batterymonitor.ui.help

/**
 * One section of the Help screen: an optional title string resource
 * (`null` when the section has no title) and its list of paragraphs.
 *
 * [searchTerm], when non-null, names the control this section describes.
 */
internal data class HelpSection(
    val titleResource: Int?,
    val paragraphs: List<HelpParagraph>,
    val searchTerm: String? = null,
    val icon: Int? = null,
)
