/*
 * Cycles through a colour list by index and falls back to black when the list is empty.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public final class BaseDataSetKt {

    public static final int colorAt(final List<Integer> colors, final int index) {
        if (!colors.isEmpty()) {
            // floorMod wraps negative indexes too: with 3 colours, index -1 picks colors[2].
            return colors.get(Math.floorMod(index, colors.size()));
        }
        return Color.BLACK;
    }

}
