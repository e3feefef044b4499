package com.rallaren.notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the push token of this device. Nothing in this app stores one, so it reads as none.
 */
public class SharedPrefManager {
	private static final String SHARED_PREF_NAME = "electrician_push";
	private static final String TAG_TOKEN = "device_token";

	private Context mCtx;

	private SharedPrefManager(Context context) {
		mCtx = context.getApplicationContext();
	}

	public static synchronized SharedPrefManager getInstance(Context context) {
		return new SharedPrefManager(context);
	}

	public String getDeviceToken() {
		SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getString(TAG_TOKEN, null);
	}
}
