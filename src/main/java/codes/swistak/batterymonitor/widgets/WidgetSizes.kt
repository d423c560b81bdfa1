/*
 * Picks widget layout sizes in dp from an app widget options bundle, either one size for a preview
 * or a set of RemoteViews for the sizes a launcher reports. On Android 12 and later the exact size
 * list is preferred. When that list is missing or empty, the min and max width and height options
 * give a portrait and a landscape size, and a per-family default fills any missing value. The
 * caller's build callback gets each chosen size plus the full list of layout sizes.
 */
package codes.swistak.batterymonitor.widgets

import android.appwidget.AppWidgetManager
import android.content.res.Configuration
import android.os.BadParcelableException
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.widget.RemoteViews
import androidx.core.os.BundleCompat

internal object WidgetSizes {
    /**
     * Caps both the legacy integer options and the exact float sizes, so a reported 5000 dp
     * becomes 1200.
     */
    private const val MAX_WIDGET_DP = 1200
    fun default(family: WidgetFamily): WidgetSize = when (family) {
        WidgetFamily.STATUS, WidgetFamily.MEASUREMENTS -> WidgetSize(200, 180)
        WidgetFamily.TREND -> WidgetSize(260, 180)
    }

    fun preview(family: WidgetFamily, options: Bundle, orientation: Int): WidgetSize {
        val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        val exactSizes = exact(options)
        if (exactSizes.isNotEmpty()) {
            // closestForOrientation is safe here only because the list was just checked to be
            // non-empty, since minBy throws on an empty list.
            return exactSizes.closestForOrientation(landscape).asDp()
        }
        val (portrait, landscapeLegacy) = legacy(family, options)
        return if (landscape) landscapeLegacy else portrait
    }

    fun remoteViews(
        family: WidgetFamily,
        options: Bundle,
        build: (WidgetSize, List<WidgetSize>) -> RemoteViews,
    ): RemoteViews {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val exactSizes = exact(options)
            if (exactSizes.isNotEmpty()) {
                val variants = exactSizes.variants()
                val layoutSizes = variants.map { it.asDp() }
                // One variant needs no size mapping, so a plain RemoteViews is returned.
                if (variants.size == 1) {
                    return build(layoutSizes.single(), layoutSizes)
                }
                // Maps each reported SizeF to its own layout so the host can pick by size;
                // layoutSizes lets every build see all the sizes in play.
                val views = variants.associateWith {
                    build(it.asDp(), layoutSizes)
                }
                return RemoteViews(views)
            }
        }

        val (portrait, landscape) = legacy(family, options)
        val layoutSizes = listOf(portrait, landscape).distinct()
        val portraitViews = build(portrait, layoutSizes)
        // Equal sizes collapse to one entry in layoutSizes, and a single view is enough; otherwise
        // the constructor takes the landscape view first, then portrait.
        if (landscape == portrait) {
            return portraitViews
        }
        return RemoteViews(build(landscape, layoutSizes), portraitViews)
    }

    fun exact(options: Bundle): List<SizeF> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return emptyList()
        }
        // A malformed parcel is treated the same as no exact sizes.
        val sizes = try {
            BundleCompat.getParcelableArrayList(options, AppWidgetManager.OPTION_APPWIDGET_SIZES, SizeF::class.java)
        } catch (e: BadParcelableException) {
            null
        }
        // Drops sizes under 1 dp and removes duplicates so no variant is built twice.
        return sizes.orEmpty()
            .mapNotNull { it as? SizeF }
            .filter { it.width >= 1f && it.height >= 1f }
            .distinct()
    }

    /**
     * Up to four sizes pass through unchanged. Longer lists shrink to the smallest box (min width
     * by min height, which may not be a reported size), the nearest portrait and landscape sizes,
     * and the largest area, and distinct may leave fewer than four.
     */
    fun List<SizeF>.variants(): List<SizeF> {
        if (size <= 4) {
            return this
        }

        return listOf(
            SizeF(minOf { it.width }, minOf { it.height }),
            closestForOrientation(false),
            closestForOrientation(true),
            maxBy { it.width * it.height.toDouble() },
        ).distinct()
    }

    /**
     * Landscape aims at the widest width with the shortest height, and portrait at the narrowest
     * width with the tallest height. The result is the reported size with the smallest squared
     * distance to that target, so for 100x300 and 300x100, landscape gives 300x100.
     */
    fun List<SizeF>.closestForOrientation(landscape: Boolean): SizeF {
        val target = if (landscape) {
            maxOf { it.width } to minOf { it.height }
        } else {
            minOf { it.width } to maxOf { it.height }
        }
        return minBy { size ->
            val widthDelta = size.width.toDouble() - target.first
            val heightDelta = size.height.toDouble() - target.second
            widthDelta * widthDelta + heightDelta * heightDelta
        }
    }

    /**
     * Portrait pairs min width with max height, and landscape pairs max width with min height.
     * Each value falls back to the other bound, then to the default, so only minWidth 150 and
     * maxHeight 250 give 150x250 for both.
     */
    fun legacy(family: WidgetFamily, options: Bundle): Pair<WidgetSize, WidgetSize> {
        val fallback = default(family)
        val minWidth = options.positiveInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val maxWidth = options.positiveInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val minHeight = options.positiveInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val maxHeight = options.positiveInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

        val portrait = WidgetSize(
            minWidth ?: maxWidth ?: fallback.widthDp,
            maxHeight ?: minHeight ?: fallback.heightDp,
        )
        val landscape = WidgetSize(
            maxWidth ?: minWidth ?: fallback.widthDp,
            minHeight ?: maxHeight ?: fallback.heightDp,
        )
        return portrait to landscape
    }

    /**
     * getInt yields 0 for an absent key, so absent, zero and negative values all become null.
     */
    fun Bundle.positiveInt(key: String): Int? = try {
        getInt(key).takeIf { it > 0 }?.coerceAtMost(MAX_WIDGET_DP)
    } catch (e: BadParcelableException) {
        null
    }

    /**
     * toInt truncates, so 180.7 dp becomes 180.
     */
    fun SizeF.asDp() = WidgetSize(
        width.toInt().coerceAtMost(MAX_WIDGET_DP),
        height.toInt().coerceAtMost(MAX_WIDGET_DP),
    )
}
