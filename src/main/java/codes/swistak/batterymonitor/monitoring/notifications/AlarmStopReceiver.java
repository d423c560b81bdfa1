/*
 * Forwards each received broadcast, with its context and intent, to
 * AlarmNotifications.INSTANCE.stop, and keeps no state of its own.
 */
package codes.swistak.batterymonitor.monitoring.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AlarmStopReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmNotifications.INSTANCE.stop(context, intent);
	}
}
