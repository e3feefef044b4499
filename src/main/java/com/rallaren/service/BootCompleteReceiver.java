/*
 * Starts the booking poll service and the location trace service after the device boots, but only
 * when stored preferences show the worker both logged in and online. Any other broadcast action is
 * ignored.
 */
package com.rallaren.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rallaren.utils.PreferenceHelper;

public class BootCompleteReceiver extends BroadcastReceiver {
	/**
	 * Both start at 0, so a value that is missing or not numeric leaves the services unstarted.
	 */
	int isLogin = 0;
	int isOnline = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.v("BootCompleteReceiver", " __________BootCompleteReceiver _________");

			PreferenceHelper preferenceHelper = new PreferenceHelper(context);
			try {
				isLogin = Integer.parseInt(preferenceHelper.getisLogin());
			} catch (Exception ev) {
				System.out.print(ev.getMessage());
			}
			try {
				isOnline = Integer.parseInt(preferenceHelper.getisOnline());
			} catch (Exception ev) {
				System.out.print(ev.getMessage());
			}
			// we check the login status and switch on off status of waker
			if (isLogin == 1 && isOnline == 1) {
				// FOR BACKGROUND SERVICE..
				Intent bgservice = new Intent(context, Backgroundservice.class);
				context.startService(bgservice);
				// FOR TRACE SERVICE..
				Intent locationservice = new Intent(context, LocationTrace.class);
				context.startService(locationservice);
			}

		}

	}

}
