/*
 * Context wrapper that sends two-argument receiver registrations through
 * ContextCompat.registerReceiver on the base context with an explicit export flag, so receivers
 * registered by code given this wrapper carry that flag.
 */
package codes.swistak.batterymonitor.privileged;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public final class ShizukuReceiverContext extends ContextWrapper {
	public ShizukuReceiverContext(Context baseContext) {
		super(baseContext);
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return ContextCompat.registerReceiver(this.getBaseContext(), receiver, filter, 4);
	}
}
