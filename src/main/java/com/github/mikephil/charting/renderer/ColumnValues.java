/*
 * Gives indexed read access to per-column x, low, high and size values.
 */
package com.github.mikephil.charting.renderer;

public interface ColumnValues {
    boolean getHasSizes();

    float xAt(int index);

    float lowAt(int index);

    float highAt(int index);

    float sizeAt(int index);
}
