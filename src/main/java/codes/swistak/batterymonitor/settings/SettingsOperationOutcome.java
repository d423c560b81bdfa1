/*
 * Immutable record that pairs a SettingsOperationAction and an error message int with a stored
 * Kotlin Result value. The result is kept as a plain Object and is compared, hashed and printed
 * through Result's helper functions, so success and failure values follow Result's own rules.
 */
package codes.swistak.batterymonitor.settings;

import kotlin.Result;

public final class SettingsOperationOutcome {

	public static final int $stable;
	public final SettingsOperationAction action;
	public final int errorMessage;
	public final Object result;


	static {
		$stable = 8;
	}

	public SettingsOperationOutcome(SettingsOperationAction action, int errorMessage, Object result) {
		super();
		this.action = action;
		this.errorMessage = errorMessage;
		this.result = result;
	}

	public final SettingsOperationAction getAction() {
		return this.action;
	}

	public final int getErrorMessage() {
		return this.errorMessage;
	}

	public final Object getResult_d1pmJ48() {
		return this.result;
	}

	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof SettingsOperationOutcome)) {
			return false;
		}
		SettingsOperationOutcome settingsOperationOutcome = (SettingsOperationOutcome) other;
		if (this.action != settingsOperationOutcome.action) {
			return false;
		}
		else if (this.errorMessage != settingsOperationOutcome.errorMessage) {
			return false;
		}
		else if (!java.util.Objects.equals(this.result, settingsOperationOutcome.result)) {
			return false;
		}
		return true;
	}

	/**
	 * Folds action, errorMessage and the Result hash with multiplier 31; action must be non-null,
	 * since its hashCode is called directly.
	 */
	public int hashCode() {
		int result = this.action.hashCode();
		result = result * 31 + Integer.hashCode(this.errorMessage);
		result = result * 31 + java.util.Objects.hashCode(this.result);
		return result;
	}

	public String toString() {
		return "SettingsOperationOutcome(action=" + this.action + ", errorMessage=" + this.errorMessage + ", result=" + this.result + ")";
	}
}
