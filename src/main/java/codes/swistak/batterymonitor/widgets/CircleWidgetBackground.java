/*
 * Renders a battery ring into one square bitmap sized to 72 dp. The bitmap and canvas are
 * allocated once, and each draw clears them and paints a clockwise arc from the top whose sweep
 * matches the percentage. Because the same bitmap is returned every time, the next draw overwrites
 * any bitmap handed out earlier.
 */
package codes.swistak.batterymonitor.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import kotlin.ranges.RangesKt;

public final class CircleWidgetBackground {
    public final Canvas canvas = new Canvas();
    public final int dimension;
    public final float arcStrokeWidth;
    public final Bitmap bitmap;
    public final Paint arcPaint;

    public CircleWidgetBackground(Context context) {
        // 72dp converted to pixels
        this.dimension = (int) (72 * (context.getResources().getDisplayMetrics().densityDpi / 160.0));
        // The stroke is 7% of the side. For example, at 160 dpi the side is 72 px and the stroke
        // about 5.04 px.
        this.arcStrokeWidth = this.dimension * 0.07f;
        this.bitmap = Bitmap.createBitmap(this.dimension, this.dimension, Bitmap.Config.ARGB_8888);
        this.canvas.setBitmap(this.bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(this.arcStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setDither(true);
        this.arcPaint = paint;
    }

    public final Bitmap draw(int percentage, int color) {
        // Negative percentages become 0, so the sweep never runs backwards. Values above 100 are
        // not capped; drawArc draws sweeps of 360 degrees or more as a full oval.
        int pct = RangesKt.coerceAtLeast(percentage, 0);
        // The oval is inset by half the stroke, truncated to whole pixels, so the stroke stays
        // inside the bitmap. With a 5.04 px stroke the inset is 2 px on each side.
        RectF rectF = new RectF(
                (int) (this.arcStrokeWidth / 2),
                (int) (this.arcStrokeWidth / 2),
                this.dimension - (int) (this.arcStrokeWidth / 2),
                this.dimension - (int) (this.arcStrokeWidth / 2)
        );
        // Clears every pixel to transparent; otherwise a previous longer arc would still show
        // beneath a shorter one.
        this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.arcPaint.setColor(color);
        // Arc starts at the top and sweeps clockwise proportionally to the percentage
        this.canvas.drawArc(rectF, -90.0f, 360.0f * pct / 100.0f, false, this.arcPaint);
        return this.bitmap;
    }
}
