/*
 * Tracks the device position as a started service. onCreate registers the service as a listener on
 * both the GPS and network providers, and onDestroy removes it, so stopping the service ends the
 * updates. Each fix goes through onLocationChanged: it is reverse-geocoded to one address line,
 * stored with PreferenceHelper, and posted with the worker id to the update-location URL through
 * the shared Volley queue in AppController. The status and provider callbacks do nothing.
 */
package com.rallaren.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.rallaren.utils.AndyUtils;
import com.rallaren.utils.AppController;
import com.rallaren.utils.ConstantVariable;
import com.rallaren.utils.PreferenceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows the worker's position: each fix is stored and posted to the server.
 */
public class LocationTrace extends Service implements LocationListener {
	/**
	 * Set in onCreate and needed again in onDestroy to unregister this listener.
	 */
	LocationManager locationManager;
	PreferenceHelper preferenceHelper;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onCreate() {
		super.onCreate();
		preferenceHelper = new PreferenceHelper(getApplicationContext());
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Each provider is requested in its own try, so if one is missing or refused, the other
		// can still register.
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				// Asks for updates no more often than every 10,000 ms and only after the device
				// has moved at least 10 m.
				locationManager.requestLocationUpdates(provider, 10000, 10, this);
			} catch (Exception ev) {
				System.out.print(ev.getMessage());
			}
		}
	}

	@Override
	public void onDestroy() {
		// removeUpdates drops this listener from both providers at once.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// These are final because the anonymous request reads them later in getParams, when Volley
		// builds the POST body.
		final String latitude = String.valueOf(location.getLatitude());
		final String longitude = String.valueOf(location.getLongitude());
		// Stays blank when geocoding throws or returns no results, and the blank value is stored
		// as it is.
		String address = "";
		try {
			// Asks for at most one result; getFromLocation can throw when no geocoder backend
			// answers, and the catch absorbs that.
			List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0) {
				address = addresses.get(0).getAddressLine(0);
			}
		} catch (Exception ev) {
			System.out.print(ev.getMessage());
		}
		// Stored before posting, so the local position is updated even when the request later
		// fails.
		preferenceHelper.putCurrentLocation(latitude, longitude, address);

		StringRequest locationReq = new StringRequest(Request.Method.POST, ConstantVariable.UpdateLocation_url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				AndyUtils.logShow("i", "update location response", response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("Volley", "Update location Error: " + error.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// The server gets only the worker id and the coordinates; the address stays local.
				// Volley calls getParams when it sends the request, so the id is read at that
				// moment.
				params.put("waker_id", preferenceHelper.getDriverid());
				params.put("latitude", latitude);
				params.put("longitude", longitude);
				return params;
			}
		};
		// Sending is asynchronous; both success and failure are only logged, and nothing is
		// retried.
		AppController.getInstance().addToRequestQueue(locationReq);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
