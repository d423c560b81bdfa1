/*
 * Immutable value holder for a flattened prediction: a direction code, a target percentage with a
 * reached flag, and a time split into days, hours and minutes. Equality, hashing and the string
 * form cover all six fields, so two snapshots built from identical predictions compare equal.
 */
package codes.swistak.batterymonitor.monitoring.presentation;

public final class PredictionSnapshot {

	public static final int $stable;
	public final int direction;
	public final int targetPercent;
	public final boolean targetReached;
	public final int days;
	public final int hours;
	public final int minutes;


	static {
		$stable = 0;
	}

	public PredictionSnapshot(int direction, int targetPercent, boolean targetReached, int days, int hours, int minutes) {
		super();
		this.direction = direction;
		this.targetPercent = targetPercent;
		this.targetReached = targetReached;
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
	}

	public final int getDirection() {
		return this.direction;
	}

	public final int getTargetPercent() {
		return this.targetPercent;
	}

	public final boolean getTargetReached() {
		return this.targetReached;
	}

	public final int getDays() {
		return this.days;
	}

	public final int getHours() {
		return this.hours;
	}

	public final int getMinutes() {
		return this.minutes;
	}

	/**
	 * Fields are compared in declaration order and the first mismatch returns false; identical
	 * references return true at once, and any non-PredictionSnapshot, including null, is unequal.
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof PredictionSnapshot)) {
			return false;
		}
		PredictionSnapshot predictionSnapshot = (PredictionSnapshot) other;
		if (this.direction != predictionSnapshot.direction) {
			return false;
		}
		else if (this.targetPercent != predictionSnapshot.targetPercent) {
			return false;
		}
		else if (this.targetReached != predictionSnapshot.targetReached) {
			return false;
		}
		else if (this.days != predictionSnapshot.days) {
			return false;
		}
		else if (this.hours != predictionSnapshot.hours) {
			return false;
		}
		else if (this.minutes != predictionSnapshot.minutes) {
			return false;
		}
		return true;
	}

	/**
	 * Folds all six fields with multiplier 31 so equal snapshots hash alike; e.g. direction 1,
	 * targetPercent 80, targetReached false (Boolean.hashCode gives 1237) and zero time step
	 * through 1, 111, 4678, 145018, 4495558, 139362298.
	 */
	public int hashCode() {
		int result = Integer.hashCode(this.direction);
		result = result * 31 + Integer.hashCode(this.targetPercent);
		result = result * 31 + Boolean.hashCode(this.targetReached);
		result = result * 31 + Integer.hashCode(this.days);
		result = result * 31 + Integer.hashCode(this.hours);
		result = result * 31 + Integer.hashCode(this.minutes);
		return result;
	}

	public String toString() {
		return "PredictionSnapshot(direction=" + this.direction + ", targetPercent=" + this.targetPercent + ", targetReached=" + this.targetReached + ", days=" + this.days + ", hours=" + this.hours + ", minutes=" + this.minutes + ")";
	}
}
