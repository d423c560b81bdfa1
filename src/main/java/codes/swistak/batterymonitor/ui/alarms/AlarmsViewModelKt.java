/*
 * Converts an AlarmDraft to a Bundle of primitives and strings, and back. Member AlarmRules are
 * flattened into three parallel arrays of ids, enabled flags and thresholds, kept in the draft's
 * member order, and restoreDraft zips them back together by index. Both methods must use the same
 * key names. restoreDraft returns null rather than throwing when a required key is missing or the
 * arrays differ in length.
 */
package codes.swistak.batterymonitor.ui.alarms;

import android.os.Bundle;

import codes.swistak.batterymonitor.alarms.AlarmRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public abstract class AlarmsViewModelKt {

    /**
     * The id is written only when it is non-null. restoreDraft checks containsKey("id") to tell a
     * missing id apart from 0.
     */
    public static final Bundle toBundle(AlarmDraft draft) {
        Bundle bundle = new Bundle();
        Integer draftId = draft.getId();
        if (draftId != null) {
            bundle.putInt("id", draftId.intValue());
        }
        bundle.putBoolean("enabled", draft.getEnabled());
        bundle.putString("type", draft.getType());
        bundle.putString("threshold", draft.getThreshold());
        bundle.putString("threshold_input", draft.getThresholdInput());
        bundle.putString("original_threshold", draft.getOriginalThreshold());
        bundle.putString("initial_input", draft.getInitialInput());
        bundle.putString("input_locale", draft.getInputLocale());
        bundle.putBoolean("input_fahrenheit", draft.getInputFahrenheit());
        // Member types are not saved per rule. restoreDraft gives every rebuilt rule the draft's
        // own type.
        Iterable members = draft.getMembers();
        // The list is presized to the member count, or to 10 when the Iterable is not a
        // Collection.
        Collection memberIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(members, 10));
        for (Object member : members) {
            AlarmRule rule = (AlarmRule) member;
            memberIds.add(Integer.valueOf(rule.getId()));
        }
        bundle.putIntArray("member_ids", CollectionsKt.toIntArray(memberIds));
        Iterable members2 = draft.getMembers();
        Collection memberEnabled = new ArrayList(CollectionsKt.collectionSizeOrDefault(members2, 10));
        for (Object member : members2) {
            AlarmRule rule = (AlarmRule) member;
            memberEnabled.add(Boolean.valueOf(rule.getEnabled()));
        }
        bundle.putBooleanArray("member_enabled", CollectionsKt.toBooleanArray(memberEnabled));
        Iterable members3 = draft.getMembers();
        Collection memberThresholds = new ArrayList(CollectionsKt.collectionSizeOrDefault(members3, 10));
        for (Object member : members3) {
            AlarmRule rule = (AlarmRule) member;
            memberThresholds.add(rule.getThreshold());
        }
        bundle.putStringArray("member_thresholds", (String[]) memberThresholds.toArray(new String[0]));
        return bundle;
    }

    public static final AlarmDraft restoreDraft(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // Type and input locale are required. If either is missing, the whole draft is discarded.
        String type = bundle.getString("type");
        if (type == null) {
            return null;
        }
        String inputLocale = bundle.getString("input_locale");
        if (inputLocale == null) {
            return null;
        }
        // A missing member array counts as empty, so a draft saved with no members restores with
        // an empty list.
        int[] memberIds = bundle.getIntArray("member_ids");
        if (memberIds == null) {
            memberIds = new int[0];
        }
        boolean[] memberEnabled = bundle.getBooleanArray("member_enabled");
        if (memberEnabled == null) {
            memberEnabled = new boolean[0];
        }
        String[] memberThresholds = bundle.getStringArray("member_thresholds");
        if (memberThresholds == null) {
            memberThresholds = new String[0];
        }
        // Member arrays are parallel; a mismatch means the saved state is unusable
        if (memberIds.length != memberEnabled.length) {
            return null;
        }
        if (memberIds.length != memberThresholds.length) {
            return null;
        }
        int length = memberIds.length;
        ArrayList members = new ArrayList(length);
        int i = 0;
        while (i < length) {
            // Each rule takes the draft-level type. A null threshold element throws
            // NullPointerException here rather than making the method return null.
            members.add(new AlarmRule(memberIds[i], memberEnabled[i], type, (String) Objects.requireNonNull(memberThresholds[i])));
            i++;
        }
        boolean hasId = bundle.containsKey("id");
        // getInt alone would return 0 for a missing key, so presence is checked first to keep a
        // null id.
        Integer id = hasId ? Integer.valueOf(bundle.getInt("id")) : null;
        boolean enabled = bundle.getBoolean("enabled");
        String storedThreshold = bundle.getString("threshold");
        // Threshold and original threshold default to "", while threshold input and initial input
        // stay null when absent.
        String threshold = storedThreshold == null ? "" : storedThreshold;
        String thresholdInput = bundle.getString("threshold_input");
        String storedOriginalThreshold = bundle.getString("original_threshold");
        String originalThreshold = storedOriginalThreshold == null ? "" : storedOriginalThreshold;
        String initialInput = bundle.getString("initial_input");
        // getBoolean gives false for a missing key, as it does for enabled above.
        boolean inputFahrenheit = bundle.getBoolean("input_fahrenheit");
        return new AlarmDraft(id, enabled, type, threshold, thresholdInput, members, originalThreshold, initialInput, inputLocale, inputFahrenheit);
    }
}
