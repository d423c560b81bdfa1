/*
 * Flattens a BatteryInfo.Prediction into a PredictionSnapshot. The what-happened value becomes the
 * direction, and the getLastRTime value is split into days, hours and minutes.
 */
package codes.swistak.batterymonitor.monitoring.presentation;

import codes.swistak.batterymonitor.monitoring.BatteryInfo;

public abstract class MonitoringSnapshotKt {

	public static final PredictionSnapshot toSnapshot(BatteryInfo.Prediction prediction) {
		return new PredictionSnapshot(prediction.getWhatHappened(), prediction.getTargetPercent(), prediction.getTargetReached(), prediction.getLastRTime().getDays(), prediction.getLastRTime().getHours(), prediction.getLastRTime().getMinutes());
	}
}
