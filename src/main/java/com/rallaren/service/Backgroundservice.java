/*
 * Runs a background poll that asks a booking server for new job requests and, when one arrives,
 * takes over the screen with a dialog for accepting or rejecting it. A Timer fires every two
 * seconds. Each tick rereads the login and online flags from preferences and, when both are 1 and
 * the network is up, posts the worker id and location. The isRunning flag is shared by the timer
 * thread, the Volley callbacks and the dialog buttons, and it pauses polling from the first
 * positive reply until the worker taps OK on the final status dialog. Accept and Cancel each post
 * the booking id, and both paths, success or failure, end in that status dialog.
 */
package com.rallaren.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.rallaren.electrician.R;
import com.rallaren.utils.AndyUtils;
import com.rallaren.utils.AppController;
import com.rallaren.utils.CircleImageview;
import com.rallaren.utils.ConstantVariable;
import com.rallaren.utils.PreferenceHelper;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Backgroundservice extends Service {

	/**
	 * Handed to clients that bind, so they can reach this instance through getService.
	 */
	private final IBinder myBinder = new MyLocalBinder();
	Timer timer = new Timer();
	/**
	 * The first tick fires 1000 ms after onCreate, then every 2000 ms at a fixed rate, so a slow
	 * tick is followed by quicker ones that catch up.
	 */
	int delay = 1000;
	int period = 2000;
	/**
	 * Gate for polling and for showing a booking: true at start, set false when a booking is taken
	 * from a reply, and set true again only by OK on the status dialog.
	 */
	private boolean isRunning = false;
	/**
	 * Cached from preferences on each tick; both start at 0, so polling waits until the stored
	 * values parse as 1.
	 */
	int isLogin = 0;
	int isOnline = 0;
	/**
	 * The most recent booking dialog, null until the first booking arrives; the accept, reject and
	 * failure paths dismiss it.
	 */
	AlertDialog alertNewBooking;
	PreferenceHelper preferenceHelper;
	ProgressDialog progress;

	@Override
	public void onCreate() {
		preferenceHelper = new PreferenceHelper(getApplicationContext());
		progress = new ProgressDialog(this, R.style.mAlertDialog);
		progress.setTitle("Please Wait!!");
		progress.setMessage("Wait!!");
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		isRunning = true;
		// The task body runs on the Timer's own background thread. Preferences are reread on every
		// tick, so logging out or going offline stops new requests within about two seconds.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Log.e("e", "Examplesoft bg service running");
				try {
					// A missing or non-numeric value throws, is printed, and leaves isLogin at its
					// previous value; isOnline below behaves the same way.
					isLogin = Integer.parseInt(preferenceHelper.getisLogin());
				} catch (Exception ev) {
					System.out.print(ev.getMessage());
				}
				try {
					isOnline = Integer.parseInt(preferenceHelper.getisOnline());
				} catch (Exception ev) {
					System.out.print(ev.getMessage());
				}
				if (AndyUtils.isNetworkAvailable(getApplicationContext())) {
					// All three conditions must hold; while a booking or status dialog is up,
					// isRunning is false and ticks only log.
					if (isLogin == 1 && isOnline == 1 && isRunning) {
						gettingNewRequestStatus();
					}
				}
				AndyUtils.logShow("i", "examplesoft bg_service", "isLogin =" + isLogin + " & isOnline=" + isOnline + " & intenet connection=" + AndyUtils.isNetworkAvailable(getApplicationContext())
						+ " & Checking new booking: " + isRunning);
			}
		}, delay, period);
	}

	@Override
	public void onDestroy() {
		// The timer thread is not tied to the service, so without cancel it would keep ticking
		// after the service ends.
		timer.cancel();
		super.onDestroy();
	}

	public class MyLocalBinder extends Binder {
		public Backgroundservice getService() {
			Log.e("examplesoft service", "Binder");
			return Backgroundservice.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return myBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("examplesoft service", "onStartCommand");
		// START_STICKY asks the system to recreate the service after killing it, and the new
		// onCreate then starts a fresh timer.
		return START_STICKY;
	}

	class PostTripLocation extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			return null;
		}

		@Override
		protected void onPostExecute(String getResponse) {

			try {
				Log.d("examplesoft service", "Running...");
			} catch (Exception ev) {
				System.out.print(ev.getMessage());
			}

		}
	}

	/**
	 * Queues one POST with the worker id and stored coordinates. Ticks come every two seconds and
	 * do not wait for replies, so several requests can be in flight at once.
	 */
	private void gettingNewRequestStatus() {

		if (AndyUtils.isNetworkAvailable(getApplicationContext())) {
			AndyUtils.logShow("v", "new url", ConstantVariable.NewBooking_url);
			StringRequest newBookingRequest = new StringRequest(Request.Method.POST, ConstantVariable.NewBooking_url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					AndyUtils.logShow("e", "New Booking response", response);
					try {
						JSONObject jsonObject = new JSONObject(response);
						// parseBoolean accepts only the text true, in any case, so "1" or a
						// missing flag counts as no booking. Rechecking isRunning here means that
						// when several replies report a booking, only the first one handled shows
						// a dialog.
						if (Boolean.parseBoolean(jsonObject.getString("status")) && isRunning) {
							// Only the first entry of the data array is shown. It is read before
							// polling stops, so a reply without one leaves polling on.
							JSONObject jsObj = jsonObject.getJSONArray("data").getJSONObject(0);
							isRunning = false;
							// The sound and dialog start only when no booking dialog is on screen;
							// if one is, this reply is dropped and polling stays paused.
							if (alertNewBooking == null) {
								startService(new Intent(getApplicationContext(), SoundService.class));
								showNewBookingAlertDialog(jsObj);
							} else if (!alertNewBooking.isShowing()) {
								startService(new Intent(getApplicationContext(), SoundService.class));
								showNewBookingAlertDialog(jsObj);
							}
						}

					} catch (Exception ev) {
						System.out.print(ev.getMessage());
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					VolleyLog.d("TAG", "Error: " + error.getMessage());
					Log.e("Volley", "Checking new booking Error: " + error.getMessage());
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					try {
						// If any getter throws, the keys after it are left out and the request
						// goes with what was put so far.
						params.put("waker_id", preferenceHelper.getDriverid());
						params.put("latitude", preferenceHelper.getDriverlatitude());
						params.put("longitude", preferenceHelper.getDriverlongitude());
					} catch (Exception ev) {
						System.out.print(ev.getMessage());
					}

					AndyUtils.logShow("w", "New Booking request parameter", params.toString());

					return params;
				}

			};

			AppController.getInstance().addToRequestQueue(newBookingRequest);
		}
	}

	/**
	 * Turns off the keyguard and takes a full wake lock that switches the screen on, then shows
	 * the booking in a non-cancelable dialog. The lock is released only by the dialog's dismiss
	 * listener, so each booking dialog must end in dismiss before the screen can sleep.
	 */
	private void showNewBookingAlertDialog(final JSONObject jsObj) {
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyKeyguardLock");
		kl.disableKeyguard();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		@SuppressWarnings("deprecation")
		final PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyWakeLock");
		wakeLock.acquire();
		
		LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getApplicationContext());
		View mView = layoutInflaterAndroid.inflate(R.layout.dialog_new_request, null);
		// The dialog is built on the application context, which has no activity window; this is
		// why its window type is set to a system alert before show.
		AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), R.style.mAlertDialog);
		builder.setView(mView);

		builder.setCancelable(false);

		Button btnAccept = (Button) mView.findViewById(R.id.btnAccept);
		Button btnCancel = (Button) mView.findViewById(R.id.btnCancel);
		TextView txtServiceName = (TextView) mView.findViewById(R.id.txtServiceName);

		CircleImageview customerPic = (CircleImageview) mView.findViewById(R.id.customerPic);
		TextView txtServiceDate = (TextView) mView.findViewById(R.id.txtServiceDate);
		TextView txtServiceTime = (TextView) mView.findViewById(R.id.txtServiceTime);
		TextView txtBasePrice = (TextView) mView.findViewById(R.id.txtBasePrice);
		TextView txtCustomerName = (TextView) mView.findViewById(R.id.txtCustomerName);
		TextView txtCustomerMobile = (TextView) mView.findViewById(R.id.txtCustomerMobile);
		TextView txtDistance = (TextView) mView.findViewById(R.id.txtDistance);
		TextView txtServiceAddress = (TextView) mView.findViewById(R.id.txtServiceAddress);
		final LinearLayout layoutProgress = (LinearLayout) mView.findViewById(R.id.layoutProgress);
		// The progress row stays hidden until Accept or Cancel is pressed.
		layoutProgress.setVisibility(View.GONE);
		// Fields are filled in order; the first missing key throws, and that field and every field
		// after it keep their layout text.
		try {
			final String Booking_id = jsObj.getString("booking_id");
			txtServiceName.setText(jsObj.getString("service_name"));
			txtServiceDate.setText(jsObj.getString("service_date"));
			txtServiceTime.setText(jsObj.getString("service_time"));
			txtBasePrice.setText(jsObj.getString("base_price"));
			txtCustomerName.setText(jsObj.getString("f_name") + " " + jsObj.getString("l_name"));
			// The mobile number gets a fixed +91- prefix, so a value 12345 shows as +91-12345.
			txtCustomerMobile.setText("+91-" + jsObj.getString("mobile"));
			txtDistance.setText(jsObj.getString("distance"));
			txtServiceAddress.setText(jsObj.getString("service_address"));
		} catch (Exception ev) {
			System.out.print(ev.getMessage());
		}
		try {
			// The avatar drawable shows while the picture loads and when loading fails; a missing
			// picture key throws before Picasso is called and leaves the view as laid out.
			Picasso.with(getApplicationContext()).load(jsObj.getString("picture")).fit().fit().placeholder(R.drawable.avatar).error(R.drawable.avatar).into(customerPic);
		} catch (Exception ev) {
			System.out.print(ev.getMessage());
		}
		alertNewBooking = builder.create();
		// Releasing here pairs with the acquire above, whichever path dismisses the dialog.
		alertNewBooking.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				wakeLock.release();
			}
		});
		btnAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons first stop the alert sound, then show the progress row while the
				// request runs; the booking id is reread from the JSON object.
				stopService(new Intent(getApplicationContext(), SoundService.class));
				try {
					layoutProgress.setVisibility(View.VISIBLE);
					acceptingNewBooking(jsObj.getString("booking_id"), layoutProgress);
				} catch (Exception ev) {
					System.out.print(ev.getMessage());
				}

			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopService(new Intent(getApplicationContext(), SoundService.class));
				try {
					layoutProgress.setVisibility(View.VISIBLE);
					rejectNewBooking(jsObj.getString("booking_id"), layoutProgress);
				} catch (Exception ev) {
					System.out.print(ev.getMessage());
				}

			}
		});
		alertNewBooking.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// These flags let the dialog appear over the lock screen, turn the screen on and keep it
		// on while shown.
		alertNewBooking.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		if (!alertNewBooking.isShowing()) {
			alertNewBooking.show();
		}
	}

	/**
	 * Sends the worker's acceptance of Booking_id. On any response, whatever its status, and on
	 * any failure, the booking dialog closes and the outcome is shown. Polling resumes only after
	 * that dialog's OK.
	 */
	private void acceptingNewBooking(final String Booking_id, final LinearLayout layoutProgress) {

		// When offline, no request is sent and the failure path closes the booking dialog at once.
		if (AndyUtils.isNetworkAvailable(getApplicationContext())) {
			AndyUtils.logShow("v", "accept booking url", ConstantVariable.AcceptBooking_url);
			StringRequest acceptRequest = new StringRequest(Request.Method.POST, ConstantVariable.AcceptBooking_url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					AndyUtils.logShow("e", "accept Booking response", response);
					try {
						JSONObject jsonObject = new JSONObject(response);
						// The reply is parsed before the booking dialog closes, so an unparseable
						// reply reaches the catch with the dialog still open. If status or message
						// is missing, the throw comes after dismiss; the catch then dismisses
						// again, which does nothing, and shows the failure dialog.
						layoutProgress.setVisibility(View.GONE);
						alertNewBooking.dismiss();
						bookingStatusDialog(Boolean.parseBoolean(jsonObject.getString("status")), jsonObject.getString("message"));

					} catch (Exception ev) {
						System.out.print(ev.getMessage());
						bookingRequestFailed(layoutProgress, getString(R.string.request_failed));
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					VolleyLog.d("TAG", "Error: " + error.getMessage());
					Log.e("Volley", "Accepting new booking Error: " + error.getMessage());
					// A network or server error shows the generic failure text, while a reply with
					// status false still goes through onResponse and shows the server's message as
					// Failed.
					bookingRequestFailed(layoutProgress, getString(R.string.request_failed));
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					try {
						params.put("waker_id", preferenceHelper.getDriverid());
						params.put("booking_id", Booking_id);
					} catch (Exception ev) {
						System.out.print(ev.getMessage());
					}
					AndyUtils.logShow("w", "Accept Booking request parameter", params.toString());

					return params;
				}

			};

			AppController.getInstance().addToRequestQueue(acceptRequest);
		} else {
			bookingRequestFailed(layoutProgress, getString(R.string.dialog_no_inter_message));
		}
	}

	/**
	 * Follows the same flow as acceptingNewBooking but against the reject URL; a rejection also
	 * ends in a status dialog whose OK resumes polling.
	 */
	private void rejectNewBooking(final String Booking_id, final LinearLayout layoutProgress) {

		if (AndyUtils.isNetworkAvailable(getApplicationContext())) {
			AndyUtils.logShow("v", "reject booking url", ConstantVariable.RejectBooking_url);
			StringRequest rejectRequest = new StringRequest(Request.Method.POST, ConstantVariable.RejectBooking_url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					AndyUtils.logShow("e", "reject Booking response", response);
					try {
						JSONObject jsonObject = new JSONObject(response);

						layoutProgress.setVisibility(View.GONE);
						alertNewBooking.dismiss();
						bookingStatusDialog(Boolean.parseBoolean(jsonObject.getString("status")), jsonObject.getString("message"));

					} catch (Exception ev) {
						System.out.print(ev.getMessage());
						bookingRequestFailed(layoutProgress, getString(R.string.request_failed));
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					VolleyLog.d("TAG", "Error: " + error.getMessage());
					Log.e("Volley", "Rejection new booking Error: " + error.getMessage());
					bookingRequestFailed(layoutProgress, getString(R.string.request_failed));
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					try {
						params.put("waker_id", preferenceHelper.getDriverid());
						params.put("booking_id", Booking_id);
					} catch (Exception ev) {
						System.out.print(ev.getMessage());
					}
					AndyUtils.logShow("w", "reject Booking request parameter", params.toString());

					return params;
				}

			};

			AppController.getInstance().addToRequestQueue(rejectRequest);
		} else {
			bookingRequestFailed(layoutProgress, getString(R.string.dialog_no_inter_message));
		}
	}

	/**
	 * Closes the booking dialog when the request could not be sent or got no usable reply, and
	 * shows why as a failure, whose OK re-enables polling.
	 */
	private void bookingRequestFailed(LinearLayout layoutProgress, String message) {
		layoutProgress.setVisibility(View.GONE);
		alertNewBooking.dismiss();
		bookingStatusDialog(false, message);
	}

	/**
	 * Shows the outcome in a non-cancelable dialog over the lock screen, with its own wake lock
	 * that is released on dismiss. Its OK button is the only path that sets isRunning back to
	 * true, so polling resumes on the next tick, at most about two seconds later.
	 */
	private void bookingStatusDialog(boolean status, String message) {
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyKeyguardLock");
		kl.disableKeyguard();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		@SuppressWarnings("deprecation")
		final PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyWakeLock");
		wakeLock.acquire();
		LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getApplicationContext());
		View mView = layoutInflaterAndroid.inflate(R.layout.dialog_booking_status, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), R.style.mAlertDialog);
		builder.setView(mView);
		builder.setCancelable(false);

		Button btnOK = (Button) mView.findViewById(R.id.btnOK);
		TextView dialogTitle = (TextView) mView.findViewById(R.id.dialogTitle);
		TextView txtMessage = (TextView) mView.findViewById(R.id.txtMessage);

		// Success is shown in green and failure in red, with title and message in the same color.
		if (status) {
			dialogTitle.setText("Success");
			txtMessage.setText(message);
			dialogTitle.setTextColor(Color.parseColor("#ff169c1f"));
			txtMessage.setTextColor(Color.parseColor("#ff169c1f"));
		} else {
			dialogTitle.setText("Failed");
			txtMessage.setText(message);
			dialogTitle.setTextColor(Color.parseColor("#ED262A"));
			txtMessage.setTextColor(Color.parseColor("#ED262A"));
		}
		final AlertDialog bookingStatus = builder.create();
		bookingStatus.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				wakeLock.release();
			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bookingStatus.dismiss();
				// Resuming only after dismiss means a new booking dialog cannot open while this
				// one is still on screen.
				isRunning = true;
			}
		});
		bookingStatus.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		bookingStatus.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		bookingStatus.show();
	}
}
