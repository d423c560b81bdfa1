/*
 * Rewrites the stored vital-signs content preference as a filtered string set and folds two legacy
 * boolean flags into it as the "current" and "status_duration" entries, then deletes those flags.
 * The in-place migration and the restore of an imported settings map both build their set through
 * migratedContent$app, so equal inputs give equal results. Both methods only stage changes on the
 * given editor and never commit or apply it.
 */
package codes.swistak.batterymonitor.settings.migration;

import android.content.SharedPreferences;

import codes.swistak.batterymonitor.settings.SettingsContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class VitalSignsContentMigration implements SettingsMigration {
    public static final VitalSignsContentMigration INSTANCE = new VitalSignsContentMigration();
    public static final int version = 2;
    /**
     * Any stored entry outside this set is dropped during migration, so an unknown value does not
     * survive into the new set.
     */
    public static final Set<String> allowedValues = SetsKt.setOf(new String[]{"health", "temperature", "voltage", "current", "charge", "status_duration"});

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void migrate(SharedPreferences source, SharedPreferences.Editor target) {
        // When the key is absent, null is passed so that the SettingsContract defaults are used. A
        // stored empty set stays empty apart from any legacy flags, and each missing flag counts
        // as false.
        target.putStringSet("vital_signs_content", migratedContent$app(source.contains("vital_signs_content") ? source.getStringSet("vital_signs_content", SetsKt.emptySet()) : null, source.getBoolean("display_current_in_notification", false), source.getBoolean("status_duration_in_vital_signs", false)));
        target.remove("display_current_in_notification");
        target.remove("status_duration_in_vital_signs");
    }

    /**
     * The imported map is untyped, so each value is type-checked. Content that is not a Set counts
     * as absent and falls back to the defaults, and a flag that is not a Boolean counts as false.
     */
    public final void restoreImportedSettings(SharedPreferences.Editor target, Map source) {
        Object content = source.get("vital_signs_content");
        Set importedVitalSigns = null;
        Set contentSet = content instanceof Set ? (Set) content : null;
        if (contentSet != null) {
            Iterable contentValues = (Iterable) contentSet;
            Collection stringValues = new ArrayList();
            // Elements that are not Strings are skipped silently rather than failing the restore.
            for (Object value : contentValues) {
                if (value instanceof String) {
                    stringValues.add(value);
                }
            }
            importedVitalSigns = CollectionsKt.toSet(stringValues);
        }
        // Older exports used a different key for the "current" flag
        Object legacySignal = source.get("display_current_in_notification");
        // The older key is read only when the newer one yields null, which is the case both when
        // the key is missing and when it maps to null.
        if (legacySignal == null) {
            legacySignal = source.get("display_current_in_vital_stats");
        }
        boolean displayCurrentInNotification = (legacySignal instanceof Boolean ? (Boolean) legacySignal : null) != null ? ((Boolean) legacySignal).booleanValue() : false;
        Object statusDurationSignal = source.get("status_duration_in_vital_signs");
        Boolean statusDurationValue = statusDurationSignal instanceof Boolean ? (Boolean) statusDurationSignal : null;
        boolean statusDurationInVitalSigns = statusDurationValue != null ? statusDurationValue.booleanValue() : false;
        target.putStringSet("vital_signs_content", migratedContent$app(importedVitalSigns, displayCurrentInNotification, statusDurationInVitalSigns));
        target.remove("display_current_in_notification");
        target.remove("status_duration_in_vital_signs");
    }

    public final Set<String> migratedContent$app(Set<String> existing, boolean legacyDisplayCurrentInNotification, boolean legacyStatusDurationInVitalSigns) {
        // A null set means no content was stored, so the defaults are filtered instead.
        Iterable candidates = (Iterable) (existing == null ? SettingsContract.INSTANCE.getDEFAULT_VITAL_SIGNS_CONTENT() : existing);
        // LinkedHashSet keeps the input order, appends the flag entries at the end and collapses
        // duplicates. For example, {"voltage","bogus"} with the current flag set gives
        // {"voltage","current"}, and a set that already holds "current" is unchanged by that flag.
        LinkedHashSet<String> filtered = new LinkedHashSet<>();
        for (Object candidate : candidates) {
            String value = (String) candidate;
            if (allowedValues.contains(value)) {
                filtered.add(value);
            }
        }
        // Legacy boolean flags are folded into the content set
        if (legacyDisplayCurrentInNotification) {
            filtered.add("current");
        }
        if (legacyStatusDurationInVitalSigns) {
            filtered.add("status_duration");
        }
        return filtered;
    }
}
