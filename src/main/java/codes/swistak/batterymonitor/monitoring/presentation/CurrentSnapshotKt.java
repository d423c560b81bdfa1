/*
 * Converts a CurrentSample to and from an Android Bundle, storing the instantaneous and average
 * readings as nested bundles under separate keys. Writing skips absent readings. Reading returns
 * null for any reading whose nested bundle or microamp entry is missing, or whose value fails the
 * BatteryCurrent check, so a round trip keeps only readings that pass that validation.
 */
package codes.swistak.batterymonitor.monitoring.presentation;

import android.os.Bundle;

import codes.swistak.batterymonitor.monitoring.BatteryCurrent;
import codes.swistak.batterymonitor.monitoring.BatteryCurrentReading;
import codes.swistak.batterymonitor.monitoring.BatteryMeasurementTime;
import codes.swistak.batterymonitor.monitoring.CurrentSample;

import kotlin.Unit;

public abstract class CurrentSnapshotKt {

	public static final Bundle toBundle(CurrentSample sample) {
		Bundle bundle = new Bundle();
		CurrentSnapshotKt.writeReading(bundle, "current_now", sample.getNow());
		CurrentSnapshotKt.writeReading(bundle, "current_average", sample.getAverage());
		return bundle;
	}

	public static final void writeReading(Bundle bundle, String prefix, BatteryCurrentReading reading) {
		// A null reading writes no key at all, which readReading later sees as a missing nested
		// bundle and maps back to null.
		if (reading == null) {
			return;
		}
		else {
			Bundle readingBundle = new Bundle();
			readingBundle.putLong("microamps", reading.getMicroAmps());
			readingBundle.putString("source", reading.getSource());
			BatteryMeasurementTime acquiredAt = reading.getAcquiredAt();
			if (acquiredAt != null) {
				readingBundle.putBundle("acquired_at", acquiredAt.toBundle());
			}
			Unit unit = Unit.INSTANCE;
			bundle.putBundle(prefix, readingBundle);
			return;
		}
	}

	public static final BatteryCurrentReading readReading(Bundle bundle, String prefix) {
		Bundle nested = bundle.getBundle(prefix);
		if (nested == null) {
			return null;
		}
		else if (!nested.containsKey("microamps")) {
			return null;
		}
		else {
			long microAmps = nested.getLong("microamps");
			if (!BatteryCurrent.INSTANCE.isValidMicroAmps$app(microAmps)) {
				return null;
			}
			else {
				String string = nested.getString("source");
				BatteryMeasurementTime acquiredAt = BatteryMeasurementTime.Companion.fromBundle(nested.getBundle("acquired_at"));
				return new BatteryCurrentReading(microAmps, string, acquiredAt);
			}
		}
	}

	public static final CurrentSample currentSampleFromBundle(Bundle bundle) {
		return new CurrentSample(CurrentSnapshotKt.readReading(bundle, "current_now"), CurrentSnapshotKt.readReading(bundle, "current_average"));
	}
}
