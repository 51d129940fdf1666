/*
 * Logs the action of each broadcast it receives, keeps the latest intent in a field, and logs once
 * more for boot completion.
 */
package com.alronor.headset.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alronor.headset.common.AppLog;

public class CrReceiver extends BroadcastReceiver {

	private Intent intent;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLog.log("action : " + action);
		
		this.intent = intent;		
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			AppLog.log("ACTION_BOOT_COMPLETED");
		}
	}
}
