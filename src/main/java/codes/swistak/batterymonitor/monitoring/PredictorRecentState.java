/*
 * Holds an immutable snapshot of recent predictor state: the prediction type, the charging status,
 * several milliseconds-per-point rates from different windows, an observed point count, two
 * durations and a partial flag. Every field is public, final and set once in the constructor; the
 * getters return them unchanged. equals, hashCode and toString all cover all eleven fields, so two
 * snapshots are equal only when every field matches.
 */
package codes.swistak.batterymonitor.monitoring;

public final class PredictorRecentState {
    public final int chargingStatus;
    public final long currentLevelDurationMillis;
    /**
     * This rate is stored exactly as passed; the class never checks how it relates to the other
     * four rates.
     */
    public final double effectiveMsPerPoint;
    public final double fiveMinuteMsPerPoint;
    public final double fivePointMsPerPoint;
    public final double longTermMsPerPoint;
    public final long observationDurationMillis;
    public final int observedPoints;
    public final int predictionType;
    public final double sessionMsPerPoint;
    public final boolean usesPartial;

    /**
     * The constructor takes predictionType before chargingStatus, which is the reverse of the
     * field declaration order. Its five double and two long parameters can be swapped silently, so
     * callers must follow this parameter order exactly.
     */
    public PredictorRecentState(int predictionType, int chargingStatus, double effectiveMsPerPoint, double fiveMinuteMsPerPoint, double fivePointMsPerPoint, double sessionMsPerPoint, double longTermMsPerPoint, int observedPoints, long observationDurationMillis, long currentLevelDurationMillis, boolean usesPartial) {
        this.predictionType = predictionType;
        this.chargingStatus = chargingStatus;
        this.effectiveMsPerPoint = effectiveMsPerPoint;
        this.fiveMinuteMsPerPoint = fiveMinuteMsPerPoint;
        this.fivePointMsPerPoint = fivePointMsPerPoint;
        this.sessionMsPerPoint = sessionMsPerPoint;
        this.longTermMsPerPoint = longTermMsPerPoint;
        this.observedPoints = observedPoints;
        this.observationDurationMillis = observationDurationMillis;
        this.currentLevelDurationMillis = currentLevelDurationMillis;
        this.usesPartial = usesPartial;
    }

    public final int getPredictionType() {
        return this.predictionType;
    }

    public final int getChargingStatus() {
        return this.chargingStatus;
    }

    public final double getEffectiveMsPerPoint() {
        return this.effectiveMsPerPoint;
    }

    public final double getFiveMinuteMsPerPoint() {
        return this.fiveMinuteMsPerPoint;
    }

    public final double getFivePointMsPerPoint() {
        return this.fivePointMsPerPoint;
    }

    public final double getSessionMsPerPoint() {
        return this.sessionMsPerPoint;
    }

    public final double getLongTermMsPerPoint() {
        return this.longTermMsPerPoint;
    }

    public final int getObservedPoints() {
        return this.observedPoints;
    }

    public final long getObservationDurationMillis() {
        return this.observationDurationMillis;
    }

    public final long getCurrentLevelDurationMillis() {
        return this.currentLevelDurationMillis;
    }

    public final boolean getUsesPartial() {
        return this.usesPartial;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PredictorRecentState)) {
            return false;
        }
        PredictorRecentState that = (PredictorRecentState) other;
        // Doubles are compared with Double.compare rather than ==, so NaN equals NaN and 0.0
        // differs from -0.0. This matches what Double.hashCode produces.
        return this.predictionType == that.predictionType && this.chargingStatus == that.chargingStatus && Double.compare(this.effectiveMsPerPoint, that.effectiveMsPerPoint) == 0 && Double.compare(this.fiveMinuteMsPerPoint, that.fiveMinuteMsPerPoint) == 0 && Double.compare(this.fivePointMsPerPoint, that.fivePointMsPerPoint) == 0 && Double.compare(this.sessionMsPerPoint, that.sessionMsPerPoint) == 0 && Double.compare(this.longTermMsPerPoint, that.longTermMsPerPoint) == 0 && this.observedPoints == that.observedPoints && this.observationDurationMillis == that.observationDurationMillis && this.currentLevelDurationMillis == that.currentLevelDurationMillis && this.usesPartial == that.usesPartial;
    }

    public int hashCode() {
        int result = Integer.hashCode(this.predictionType);
        // Each field is folded in constructor order with multiplier 31. A new field must be added
        // to equals, hashCode and toString together, or equal objects could hash differently.
        return (((((((((((((((((((result * 31) + Integer.hashCode(this.chargingStatus)) * 31) + Double.hashCode(this.effectiveMsPerPoint)) * 31) + Double.hashCode(this.fiveMinuteMsPerPoint)) * 31) + Double.hashCode(this.fivePointMsPerPoint)) * 31) + Double.hashCode(this.sessionMsPerPoint)) * 31) + Double.hashCode(this.longTermMsPerPoint)) * 31) + Integer.hashCode(this.observedPoints)) * 31) + Long.hashCode(this.observationDurationMillis)) * 31) + Long.hashCode(this.currentLevelDurationMillis)) * 31) + Boolean.hashCode(this.usesPartial);
    }

    public String toString() {
        // Fields are printed in constructor order, which makes logged snapshots easy to line up
        // with constructor calls.
        return "PredictorRecentState(predictionType=" + this.predictionType + ", chargingStatus=" + this.chargingStatus + ", effectiveMsPerPoint=" + this.effectiveMsPerPoint + ", fiveMinuteMsPerPoint=" + this.fiveMinuteMsPerPoint + ", fivePointMsPerPoint=" + this.fivePointMsPerPoint + ", sessionMsPerPoint=" + this.sessionMsPerPoint + ", longTermMsPerPoint=" + this.longTermMsPerPoint + ", observedPoints=" + this.observedPoints + ", observationDurationMillis=" + this.observationDurationMillis + ", currentLevelDurationMillis=" + this.currentLevelDurationMillis + ", usesPartial=" + this.usesPartial + ')';
    }
}
