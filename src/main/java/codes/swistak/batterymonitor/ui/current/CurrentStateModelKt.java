/*
 * Builds the view model for the current battery state and maps each measurement to the label of
 * where its value came from. currentStateModel asks predictionSelectionContext for the direction
 * and target of the active prediction. It then decides whether the full-range prediction may
 * replace the configured one, picks a CurrentCondition through an ordered chain of checks, and
 * packs the result into a CurrentStateModel. currentMeasurementSource reads source labels from the
 * snapshot's field-source map, except for current, which the caller passes in. The functions share
 * no state and can be called in any order.
 */
package codes.swistak.batterymonitor.ui.current;

import codes.swistak.batterymonitor.monitoring.presentation.MonitoringAvailability;
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringSnapshot;
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringUiState;
import codes.swistak.batterymonitor.monitoring.presentation.PredictionSnapshot;

import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.ranges.IntRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CurrentStateModelKt {

    @NotNull
    public static final CurrentStateModel currentStateModel(@NotNull MonitoringUiState state, boolean preferFullRange, boolean enabled, boolean collapsed) {
        PredictionSnapshot prediction;
        PredictionSnapshot rangePrediction;
        Pair<Boolean, Integer> selectionContext;
        MonitoringSnapshot snapshot = state.getSnapshot();
        if (snapshot != null) {
            prediction = snapshot.getConfiguredPrediction();
            rangePrediction = snapshot.getFullRangePrediction();
            selectionContext = predictionSelectionContext(snapshot);
        } else {
            prediction = null;
            rangePrediction = null;
            selectionContext = null;
        }
        // selectionContext is null when there is no snapshot or when predictionSelectionContext
        // rejects the status or target, and then both target percents stay null.
        Integer selectedTargetPercent = selectionContext != null ? selectionContext.getSecond() : null;
        // The full range ends at 100% while charging and at 0% while discharging
        Integer fullRangeTargetPercent = selectionContext != null ? (selectionContext.getFirst() ? 100 : 0) : null;
        // Full range is offered only when the selected target lies strictly inside 1..99. For
        // example, charging towards 80 gives true, while a target of 100 gives false. Discharging
        // also needs the configured prediction to have direction 1 or a reached target, and the
        // full-range prediction to have direction 1.
        boolean fullRangeAvailable;
        if (selectionContext == null) {
            fullRangeAvailable = false;
        } else if (selectionContext.getFirst()) {
            fullRangeAvailable = selectedTargetPercent != null && new IntRange(1, 99).contains(selectedTargetPercent);
        } else {
            fullRangeAvailable = selectedTargetPercent != null && new IntRange(1, 99).contains(selectedTargetPercent)
                    && prediction != null && (prediction.getDirection() == 1 || prediction.getTargetReached())
                    && rangePrediction != null && rangePrediction.getDirection() == 1;
        }
        // The caller's preference is ignored when full range is unavailable, so the shown
        // prediction and target fall back to the configured ones.
        boolean useFullRange = preferFullRange && fullRangeAvailable;
        PredictionSnapshot shownPrediction;
        Integer shownTargetPercent;
        if (useFullRange) {
            shownPrediction = rangePrediction;
            shownTargetPercent = fullRangeTargetPercent;
        } else {
            shownPrediction = prediction;
            shownTargetPercent = selectedTargetPercent;
        }
        // The first matching test wins, so the order decides priority. For example, a level of 8%
        // with the target reached gives TARGET_REACHED rather than LOW. A reached target with
        // direction 1 and a level still under the target, such as 75% against 80%, gives
        // BELOW_TARGET. Statuses 0 and 3 end as DISCHARGING, and any other unmatched status ends
        // as UNKNOWN.
        CurrentCondition condition = !enabled ? CurrentCondition.DISABLED
                : state.getAvailability() == MonitoringAvailability.STALE ? CurrentCondition.STALE
                : snapshot == null ? CurrentCondition.WAITING
                : snapshot.getStatus() == 5 ? CurrentCondition.FULL
                : snapshot.getStatus() == 4 ? CurrentCondition.PAUSED
                : prediction != null && prediction.getTargetReached()
                && prediction.getDirection() == 1
                && snapshot.getLevelPercent() < prediction.getTargetPercent() ? CurrentCondition.BELOW_TARGET
                : prediction != null && prediction.getTargetReached() ? CurrentCondition.TARGET_REACHED
                : snapshot.getLevelPercent() <= 10 ? CurrentCondition.LOW
                : prediction != null && prediction.getDirection() == 0 ? CurrentCondition.INSUFFICIENT
                : snapshot.getStatus() == 2 ? CurrentCondition.CHARGING
                : snapshot.getStatus() != 3 && snapshot.getStatus() != 0 ? CurrentCondition.UNKNOWN
                : CurrentCondition.DISCHARGING;
        // The final argument is always the target that is not shown: the selected target while
        // full range is in use, otherwise the full-range end. collapsed is inverted before it is
        // passed on.
        return new CurrentStateModel(snapshot, condition, shownPrediction, fullRangeAvailable, useFullRange, !collapsed,
                shownTargetPercent, useFullRange ? selectedTargetPercent : fullRangeTargetPercent);
    }

    /**
     * Returns whether the prediction runs towards a charge (true) or a discharge (false) target,
     * paired with the effective target percent, or null if no prediction applies.
     */
    @Nullable
    public static final Pair<Boolean, Integer> predictionSelectionContext(@NotNull MonitoringSnapshot snapshot) {
        // Statuses 4 and 5 count as charging only when plugged is nonzero. Any status outside 0,
        // 2, 3, 4 and 5 yields null.
        boolean charging;
        int status = snapshot.getStatus();
        if (status == 0) {
            charging = false;
        } else if (status == 2) {
            charging = true;
        } else if (status == 3) {
            charging = false;
        } else if (status == 4 || status == 5) {
            if (snapshot.getPlugged() == 0) {
                return null;
            }
            charging = true;
        } else {
            return null;
        }
        // Charge targets must lie in 1..100 and discharge targets in 0..99. For example,
        // discharging with target 0 gives (false, 0), but charging with target 0 gives null.
        int targetPercent = snapshot.getEffectivePredictionTargetPercent();
        if (charging) {
            if (new IntRange(1, 100).contains(targetPercent)) {
                return TuplesKt.to(charging, targetPercent);
            }
            return null;
        }
        if (!new IntRange(0, 99).contains(targetPercent)) {
            return null;
        }
        return TuplesKt.to(charging, targetPercent);
    }

    @Nullable
    public static final String currentMeasurementSource(@NotNull CurrentMeasurement measurement, @Nullable MonitoringSnapshot monitoringSnapshot, @Nullable String currentSource) {
        // Each measurement except current and power reads a single key from the snapshot's field
        // sources. The result is null when the snapshot or its map is missing, or when the key has
        // no entry.
        switch (measurement) {
            case LEVEL:
                if (monitoringSnapshot != null) {
                    Map fieldSources = monitoringSnapshot.getFieldSources();
                    if (fieldSources != null) {
                        return (String) fieldSources.get("level");
                    }
                }
                return null;
            case TEMPERATURE:
                if (monitoringSnapshot != null) {
                    Map fieldSources = monitoringSnapshot.getFieldSources();
                    if (fieldSources != null) {
                        return (String) fieldSources.get("temperature");
                    }
                }
                return null;
            case VOLTAGE:
                if (monitoringSnapshot != null) {
                    Map fieldSources = monitoringSnapshot.getFieldSources();
                    if (fieldSources != null) {
                        return (String) fieldSources.get("voltage");
                    }
                }
                return null;
            case ANDROID_HEALTH:
                if (monitoringSnapshot != null) {
                    Map fieldSources = monitoringSnapshot.getFieldSources();
                    if (fieldSources != null) {
                        return (String) fieldSources.get("health");
                    }
                }
                return null;
            case REMAINING_CHARGE:
                if (monitoringSnapshot != null) {
                    Map fieldSources = monitoringSnapshot.getFieldSources();
                    if (fieldSources != null) {
                        return (String) fieldSources.get("charge_counter");
                    }
                }
                return null;
            case CURRENT:
                // This value comes from the caller rather than the snapshot, so it is returned
                // even when the snapshot is null.
                return currentSource;
            case POWER:
                // Power is derived from voltage and current, so both sources are shown
                if (monitoringSnapshot != null) {
                    Map fieldSources = monitoringSnapshot.getFieldSources();
                    if (fieldSources != null) {
                        String voltageSource = (String) fieldSources.get("voltage");
                        // Both labels are required; if either is missing the result is null,
                        // otherwise it reads as "voltageSource × currentSource".
                        if (voltageSource != null && currentSource != null) {
                            return new StringBuilder(voltageSource).append(" \u00d7 ").append(currentSource).toString();
                        }
                    }
                }
                return null;
            default:
                // Reached only for a constant that none of the cases above handle.
                throw new NoWhenBranchMatchedException();
        }
    }
}
