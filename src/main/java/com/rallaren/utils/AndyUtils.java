/*
 * Static helpers shared by the app: format checks for email and mobile number, a connectivity
 * test, and a logger that picks the Log level from a one-letter code.
 */
package com.rallaren.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

public class AndyUtils {

	public static boolean eMailValidation(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * A mobile number is exactly 10 digits.
	 */
	public static boolean mobNumberValidation(String mobile) {
		// matches anchors to the whole string, so "987654321" (9 digits), "98765432101" (11) and
		// "98765abcde" all fail.
		return mobile != null && mobile.matches("\\d{10}");
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manage = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manage.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network.
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * type picks the log level: "e", "w", "i", "d", anything else verbose.
	 */
	public static void logShow(String type, String tag, String msg) {
		if ("e".equals(type)) {
			Log.e(tag, msg);
		} else if ("w".equals(type)) {
			Log.w(tag, msg);
		} else if ("i".equals(type)) {
			Log.i(tag, msg);
		} else if ("d".equals(type)) {
			Log.d(tag, msg);
		} else {
			Log.v(tag, msg);
		}
	}
}
