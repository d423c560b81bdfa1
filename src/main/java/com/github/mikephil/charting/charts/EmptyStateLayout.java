/*
 * Positions an empty-state icon with a text line below it inside a width by height area. Every
 * position is computed once in the constructor and kept in final fields that the getters only
 * read. The horizontal anchor follows the Paint.Align value, and the block is as wide as the wider
 * of icon and text.
 */
package com.github.mikephil.charting.charts;

import android.graphics.Paint;

public final class EmptyStateLayout {

    public final float centerX;
    public final float top;
    public final float textTop;
    public final float textX;
    public final float blockWidth;

    public EmptyStateLayout(
            final float width,
            final float height,
            final float iconWidth,
            final float iconHeight,
            final float gap,
            final float textWidth,
            final float textHeight,
            final Paint.Align align
    ) {
        this.blockWidth = Math.max(iconWidth, textWidth);
        this.centerX = switch (align) {
            case LEFT -> blockWidth / 2f;
            case RIGHT -> width - blockWidth / 2f;
            case CENTER -> width / 2f;
        };

        // Icon, gap and text are stacked and centred vertically as one block
        this.top = (height - iconHeight - gap - textHeight) / 2f;
        this.textTop = top + iconHeight + gap;
        // Example: width 300, iconWidth 40, textWidth 100 and RIGHT give blockWidth 100, centerX
        // 250 and textX 300, the right edge used for right-aligned text.
        this.textX = switch (align) {
            case LEFT -> centerX - blockWidth / 2f;
            case RIGHT -> centerX + blockWidth / 2f;
            default -> centerX;
        };
    }

    public final float getCenterX() {
        return centerX;
    }

    public final float getTop() {
        return top;
    }

    public final float getTextTop() {
        return textTop;
    }

    public final float getTextX() {
        return textX;
    }

}
