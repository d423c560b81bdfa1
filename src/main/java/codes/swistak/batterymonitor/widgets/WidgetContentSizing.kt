/*
 * Draws the widget battery icon and measures widget text so that widget layouts can size their
 * content in dp or px before they are built. Every measuring function gets its paint from
 * widgetTextPaint, so all of them share one typeface choice, the first configured locale and the
 * user's sp font scale. Text is measured either as a single unwrapped width through
 * Layout.getDesiredWidth or through a StaticLayout built at the target width.
 */
package codes.swistak.batterymonitor.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Draws the battery icon at the given height, tinted and filled up to [percent].
 * The artwork is drawn in a 36x58 unit space and scaled to the bitmap height.
 */
internal fun widgetBatteryBitmap(context: Context, heightDp: Int, tintArgb: Int, percent: Int?): Bitmap { val density = context.resources.displayMetrics.density
    // Clamping to 1..384 px keeps a zero or very large dp value from producing an invalid or huge
    // bitmap. The width factor is 36/58, which keeps the artwork's aspect ratio, so a height of 58
    // px gives a width of 36 px.
    val heightPx = (heightDp * density).roundToInt().coerceIn(1, 384)
    val widthPx = (heightPx * 0.62068963f).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888).apply {
        // The bitmap density is set so that heightPx pixels display as heightDp dp. For example,
        // heightDp 40 at display density 2.0 gives heightPx 80 and a bitmap density of 80 * 160 /
        // 40 = 320.
        this.density = (heightPx * 160f / heightDp).roundToInt()
    }
    return Canvas(bitmap).run {
        val scale = heightPx / 58f
        // The translation runs before the scale, so the offset is in pixels; it centres the
        // 36-unit artwork in a width that was rounded.
        translate((widthPx - 36f * scale) / 2f, 0f)
        scale(scale, scale)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = tintArgb
        // The terminal cap is drawn filled, and the body below it is drawn as a 2-unit stroke; a
        // centred stroke on 1.5..34.5 spans 0.5..35.5, which stays inside the 36-unit width.
        drawRoundRect(11f, 0f, 25f, 6f, 2f, 2f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        drawRoundRect(1.5f, 5f, 34.5f, 56.5f, 8f, 8f, paint)
        paint.style = Paint.Style.FILL
        // A null percent counts as empty, and values outside 0..100 are clamped.
        val fill = (percent ?: 0).coerceIn(0, 100) / 100f
        if (fill > 0f) {
            val inner = RectF(5f, 9f, 31f, 53f)
            // Clipping to the bottom fraction keeps the rounded fill's shape while showing the
            // level. With fill 0.5, the clip runs from 53 - 44 * 0.5 = 31 down to 53.
            clipRect(inner.left, inner.bottom - inner.height() * fill, inner.right, inner.bottom)
            drawRoundRect(inner, 5f, 5f, paint)
        }
        bitmap
    }
}

/**
 * Bold text uses the medium sans-serif face, and the sp size is converted to px with the display
 * metrics, so the user's font scale applies.
 */
internal fun widgetTextPaint(context: Context, sizeSp: Float, bold: Boolean = false) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    typeface = if (bold) Typeface.create("sans-serif-medium", Typeface.NORMAL) else Typeface.DEFAULT
    textLocale = context.resources.configuration.locales[0]
    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, context.resources.displayMetrics)
}

/** Height in dp of one line of widget text, rounded up. */
internal fun widgetLineHeightDp(context: Context, sizeSp: Float, bold: Boolean = false): Int { val metrics = widgetTextPaint(context, sizeSp, bold).fontMetricsInt
    // Ascent is negative, so descent minus ascent is the full line height in px; it is then
    // converted to dp and rounded up, so 33 px at density 2.0 gives 17 dp.
    return ceil((metrics.descent - metrics.ascent) / context.resources.displayMetrics.density).toInt()
}

/**
 * Checks that the title fits in at most two lines within a 36dp height cap at the given width,
 * with every line laid out completely and none ellipsized.
 */
internal fun compactWidgetTitleFits(context: Context, title: String, widthDp: Int, sizeSp: Float = 12f): Boolean { val density = context.resources.displayMetrics.density
    val widthPx = (widthDp * density).roundToInt()
    // A width under one pixel, such as 0 dp, counts as not fitting, and no layout is built.
    if (widthPx < 1) return false
    val layout = StaticLayout.Builder.obtain(title, 0, title.length, widgetTextPaint(context, sizeSp, true), widthPx)
        .setMaxLines(2)
        .setEllipsize(TextUtils.TruncateAt.END)
        .build()
    // The title fits only if all three checks pass: the height stays within 36 dp, the last
    // laid-out line ends at the title's end (so max lines dropped nothing), and no line was
    // ellipsized.
    return layout.height <= 36f * density &&
        layout.getLineEnd(layout.lineCount - 1) == title.length &&
        (0 until layout.lineCount).all { layout.getEllipsisCount(it) == 0 }
}

/** Measures the height in dp of a label laid out at the given width and line limit. */
internal fun widgetLabelHeightDp(context: Context, text: String, widthDp: Int, sizeSp: Float, maxLines: Int): Int { val density = context.resources.displayMetrics.density
    // The width is kept at 1 px or more so the builder always gets a positive width; turning off
    // include-pad makes the measured height the line heights alone.
    val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, widgetTextPaint(context, sizeSp), widthPx)
        .setIncludePad(false)
        .setEllipsize(TextUtils.TruncateAt.END)
        .setMaxLines(maxLines)
        .build()
    return ceil(layout.height / density).toInt()
}

/**
 * Chooses a text size for one line, stepping down by 1sp from [startSp] until the line fits
 * the given width and height, or falling back to [minSp].
 */
internal fun fitWidgetText(context: Context, text: CharSequence, maxWidthDp: Int, maxHeightDp: Int, startSp: Float, minSp: Float, bold: Boolean = true): Float { val density = context.resources.displayMetrics.density
    val paint = widgetTextPaint(context, startSp, bold)
    // One paint is reused, and its text size is rewritten on each step.
    var size = startSp
    // minSp itself is returned without being checked. With startSp 16 and minSp 10, the loop tries
    // 16 through 11 and then returns 10; a fractional start such as 14.5 tries 14.5, 13.5 and so
    // on down to 10.5.
    while (size > minSp) {
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.resources.displayMetrics)
        val metrics = paint.fontMetricsInt
        // A size fits only when both the line height and the unwrapped desired width are within
        // the limits, converted to px.
        if (metrics.descent - metrics.ascent <= maxHeightDp * density &&
            Layout.getDesiredWidth(text, paint) <= maxWidthDp * density
        ) return size
        size -= 1f
    }
    return minSp
}

/**
 * Finds the largest pixel text size at which every label fits on a single line within the given
 * width and height, using the layout direction of the current configuration.
 */
internal fun measurementValueTextSize(context: Context, labels: Collection<String>, widthPx: Int, heightPx: Int, startSp: Float): Float { val paint = widgetTextPaint(context, startSp, true)
    val width = widthPx.coerceAtLeast(1)
    // The text direction follows the configured layout direction, so mixed-direction labels are
    // laid out the way the widget shows them.
    val direction = if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
        TextDirectionHeuristics.FIRSTSTRONG_RTL
    } else {
        TextDirectionHeuristics.FIRSTSTRONG_LTR
    }
    // Candidate sizes are whole px, counting down from the start size in px with the fraction
    // dropped.
    for (candidate in paint.textSize.toInt() downTo 1) {
        paint.textSize = candidate.toFloat()
        // The cheap width check skips a candidate before any layouts are built for it. With no
        // labels, all() is true, so the first candidate is returned.
        if (labels.isNotEmpty() && labels.any { Layout.getDesiredWidth(it, paint) > width }) continue
        if (labels.all { label ->
                val builder = StaticLayout.Builder.obtain(label, 0, label.length, paint, width)
                    .setIncludePad(false)
                    .setMaxLines(1)
                    .setTextDirection(direction)
                // From Android P on, line spacing from fallback fonts is used, so the height check
                // counts glyphs that are taller in those fonts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) builder.setUseLineSpacingFromFallbacks(true)
                val layout = builder.build()
                // The label must end on its single line, and both that line's width and the layout
                // height must fit.
                layout.getLineEnd(0) == label.length && layout.getLineMax(0) <= width && layout.height <= heightPx
            }
        ) return paint.textSize
    }
    // If no size from the start down to 1 px fits, 1 px is returned.
    return 1f
}
