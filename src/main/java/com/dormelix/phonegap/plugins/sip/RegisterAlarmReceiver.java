/*
 * Handles a broadcast carrying extras_timeout by putting the Adapter singleton into re-register
 * state and holding its register lock while it waits. After the wait it re-registers if the
 * adapter still asks for it, then releases the lock.
 */
package com.dormelix.phonegap.plugins.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class RegisterAlarmReceiver extends BroadcastReceiver {

	private final String tag = "RegisterAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		if(!bundle.containsKey("extras_timeout")) {
			return;
		}

		Adapter adapter = Adapter.getInstance();
		adapter.setReregisterState(true);

		int timeout = bundle.getInt("extras_timeout");
		// Ten is added to the wait, so an extra of 500 sleeps 510 ms.
		timeout += 10;

		adapter.lockForRegister(context);

		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if(adapter.shouldForceReregister()) {			
			Log.w(tag, "Re-registering account");
			adapter.reregister();
		}

		adapter.unlockAfterRegister();
	}
}
