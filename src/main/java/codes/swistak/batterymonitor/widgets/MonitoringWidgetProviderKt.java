/*
 * Decides whether an old list of widget ids can be mapped onto a new one. Both lists must have the
 * same length, and every id must be positive and unique within its list. Every new id must exist.
 * Each old id that must survive has to reappear in the new list.
 */
package codes.swistak.batterymonitor.widgets;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public abstract class MonitoringWidgetProviderKt {
    public static final boolean canRestoreWidgetIds(
            int[] oldAppWidgetIds,
            int[] newAppWidgetIds,
            Function1<? super Integer, Boolean> widgetExists,
            Function1<? super Integer, Boolean> survivorRequired) {
        if (oldAppWidgetIds.length != newAppWidgetIds.length) return false;
        for (int id : oldAppWidgetIds) {
            if (id <= 0) return false;
        }
        for (int id : newAppWidgetIds) {
            if (id <= 0 || !widgetExists.invoke(id)) return false;
        }
        // Duplicates are found by comparing the distinct count with the length, so [3, 3] fails
        // even though both ids are positive.
        if (ArraysKt.distinct(oldAppWidgetIds).size() != oldAppWidgetIds.length) return false;
        if (ArraysKt.distinct(newAppWidgetIds).size() != newAppWidgetIds.length) return false;
        for (int id : oldAppWidgetIds) {
            if (survivorRequired.invoke(id) && !ArraysKt.contains(newAppWidgetIds, id)) return false;
        }
        return true;
    }
}
