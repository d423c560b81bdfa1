/*
 * Builds the fractional part of a decimal format pattern from a digit count.
 */
package com.github.mikephil.charting.formatter;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class DefaultValueFormatterKt {

    public static final String decimalPattern(final int digits) {
        // Zero or negative digits return an empty string, and counts above 45 are capped. For
        // example, 3 gives ".000".
        return digits <= 0
                ? ""
                : "." + StringsKt.repeat("0", RangesKt.coerceAtMost(digits, 45));
    }

}
