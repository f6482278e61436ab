/*
 * Forwards two broadcast actions to RegisterService by copying their known extras into an explicit
 * service intent. The original action travels as the "action" extra, which
 * RegisterService.onStartCommand reads to choose a path. Missing boolean extras become false. Any
 * exception raised while building or starting the service intent is logged and the broadcast is
 * dropped.
 */
package com.samsung.android.easysetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.easysetup.utils.DLog;

public class BeaconBroadcastReceiver extends BroadcastReceiver {
	private static String TAG = "BeaconBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		DLog.d(TAG, "onReceive", action);

		if (action.equals("com.samsung.android.easysetup.registertv")) {
			try {
				Intent it = new Intent(context, RegisterService.class);
				it.putExtra("action", intent.getAction());
				it.putExtra("btMac", intent.getStringExtra("btMac"));
				it.putExtra("deviceName", intent.getStringExtra("deviceName"));
				it.putExtra("needDisable", intent.getBooleanExtra("needDisable", false));
				it.putExtra("isOOB", intent.getBooleanExtra("isOOB", false));
				it.putExtra("needMBR", intent.getBooleanExtra("needMBR", false));
				context.startService(it);
			} catch (Exception e) {
				DLog.e(TAG, "onReceive", "registertv exception");
			}
		} else if (action.equals("com.samsung.android.easysetup.tvmanager.TV_POWER_ON")) {
			try {
				Intent it = new Intent(context, RegisterService.class);
				it.putExtra("action", intent.getAction());
				// The power-on path carries the address under bd_address, not btMac, and
				// RegisterService passes the whole intent on to TVPowerControl.
				it.putExtra("bd_address", intent.getStringExtra("bd_address"));
				it.putExtra("power_control", intent.getBooleanExtra("power_control", false));
				context.startService(it);
			} catch (Exception e) {
				DLog.e(TAG, "onReceive", "TV_POWER_ON exception");
			}
		}
	}
}
