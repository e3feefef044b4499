/*
 * Shows the signed-in worker's bookings in one list, with two tab buttons that switch between
 * upcoming and completed jobs. Each tab's rows come from a background POST that sends the stored
 * driver id and parses the JSON reply into string maps, which are then shown through a
 * BookingAdapter. A tab click reuses that tab's list if it has already been fetched, and fetches
 * it if not. onStart fetches the current tab again, so the list is reloaded each time the screen
 * comes back into view. Tapping a row opens either the location screen or the details screen,
 * carrying the booking id.
 */
package com.rallaren.electrician;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallaren.adapter.BookingAdapter;
import com.rallaren.utils.ConstantVariable;
import com.rallaren.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BookingActivity extends AppCompatActivity {

	Timer upComingTimer = new Timer();
	Timer completedTimer = new Timer();
	int delay = 5000;
	int period = 5000;
	/**
	 * 1 means the upcoming tab and 2 means the completed tab. onStart reads this value to decide
	 * which list to fetch.
	 */
	int tabStatus = 1;
	Button btnUpcoming, btnCompleted;
	PreferenceHelper preferenceHelper;
	private RecyclerView myRecyclerview;
	LinearLayout layEmpty;
	/**
	 * Each list stays null until its first fetch finishes, and a tab click uses that null to
	 * choose between fetching and reusing the list.
	 */
	private ArrayList<HashMap<String, String>> getUpcominglist;
	private ArrayList<HashMap<String, String>> getCompletedlist;
	BookingAdapter mAdapterUpcoming, mAdapterCompleted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		preferenceHelper = new PreferenceHelper(BookingActivity.this);

		TextView tvTitle = (TextView) findViewById(R.id.appTitle);
		tvTitle.setText("Booking History");
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnUpcoming = (Button) findViewById(R.id.btnUpcoming);
		btnCompleted = (Button) findViewById(R.id.btnCompleted);

		btnUpcoming.setTextColor(Color.parseColor("#ffffff"));
		btnCompleted.setTextColor(Color.parseColor("#363f46"));

		layEmpty = (LinearLayout) findViewById(R.id.layEmpty);
		layEmpty.setVisibility(View.GONE);

		myRecyclerview = (RecyclerView) findViewById(R.id.myRecyclerview);
		myRecyclerview.setLayoutManager(new LinearLayoutManager(BookingActivity.this, LinearLayoutManager.VERTICAL, false));

		btnUpcoming.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tabStatus = 1;
				btnUpcoming.setTextColor(Color.parseColor("#ffffff"));
				btnCompleted.setTextColor(Color.parseColor("#363f46"));
				// This tab already has data, so the adapter is rebuilt from the cached list
				// without a network call.
				if (getUpcominglist != null) {
					mAdapterUpcoming = new BookingAdapter(BookingActivity.this, getUpcominglist);
					myRecyclerview.setAdapter(mAdapterUpcoming);

					// When the list is empty, the placeholder layout is shown in place of rows.
					if (getUpcominglist.size() == 0) {
						layEmpty.setVisibility(View.VISIBLE);
					} else {
						layEmpty.setVisibility(View.GONE);
					}

					mAdapterUpcoming.setOnItemListener(new BookingAdapter.OnItemClickListener() {
						@Override
						public void onItemClick(HashMap<String, String> item, int position) {

							// As after a fetch, statuses "1" and "2" both open the location screen,
							// and all others open the details screen.
							if (item.get("status").equalsIgnoreCase("2") || item.get("status").equalsIgnoreCase("1")) {
								Intent intent = new Intent(BookingActivity.this, BookingLocationActivity.class);
								intent.putExtra("booking_id", item.get("booking_id"));
								startActivity(intent);
							} else {
								Intent intent = new Intent(BookingActivity.this, BookingDetailsActivity.class);
								intent.putExtra("booking_id", item.get("booking_id"));
								startActivity(intent);
							}
						}
					});
				} else {
					new gettingUpcoming().execute();
				}
			}
		});

		btnCompleted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tabStatus = 2;
				btnUpcoming.setTextColor(Color.parseColor("#363f46"));
				btnCompleted.setTextColor(Color.parseColor("#ffffff"));

				// Completed rows, unlike upcoming ones, always open the details screen whatever
				// their status.
				if (getCompletedlist != null) {
					mAdapterCompleted = new BookingAdapter(BookingActivity.this, getCompletedlist);
					myRecyclerview.setAdapter(mAdapterCompleted);

					if (getCompletedlist.size() == 0) {
						layEmpty.setVisibility(View.VISIBLE);
					} else {
						layEmpty.setVisibility(View.GONE);
					}
					mAdapterCompleted.setOnItemListener(new BookingAdapter.OnItemClickListener() {
						@Override
						public void onItemClick(HashMap<String, String> item, int position) {
							Intent intent = new Intent(BookingActivity.this, BookingDetailsActivity.class);
							intent.putExtra("booking_id", item.get("booking_id"));
							startActivity(intent);
						}
					});
				} else {
					new gettingCompleted().execute();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart also runs when the user comes back from a booking screen, so the current tab's
		// list is fetched again and replaced.
		if (tabStatus == 1) {
			new gettingUpcoming().execute();
		} else {
			new gettingCompleted().execute();
		}
	}

	class gettingCompleted extends AsyncTask<String, String, String> {
		/**
		 * This unshown dialog stays in the field when the device is offline, so the dismiss at the
		 * end of onPostExecute still has a dialog to act on.
		 */
		ProgressDialog progressDialog = new ProgressDialog(BookingActivity.this,
				R.style.mAlertDialog);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Being offline only shows a toast here. The task still goes on to doInBackground,
			// where the request fails and leaves a null response.
			if (!isConnection()) {
				Toast.makeText(getApplicationContext(),
						getString(
								R.string.dialog_no_inter_message),
						Toast.LENGTH_SHORT).show();
			} else {
				progressDialog = ProgressDialog.show(BookingActivity.this,
						"", "Please Wait...", true);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String getResponse = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The request body is a form-encoded POST with one field, which holds the stored
			// driver id.
			nameValuePairs.add(new BasicNameValuePair(
					"waker_id", preferenceHelper.getDriverid()));

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						ConstantVariable.Completed_url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse = httpClient.execute(httppost);
				// Any failure while sending or reading is caught below, and the method then
				// returns null.
				getResponse = EntityUtils.toString(httpResponse.getEntity());
			} catch (Exception ev) {
				ev.getStackTrace();
			}
			return getResponse;
		}

		@Override
		protected void onPostExecute(String getResponse) {
			// A new list replaces any earlier one, so results from an older fetch never mix with
			// these.
			getCompletedlist = new ArrayList<HashMap<String, String>>();
			try {
				// A null or malformed reply is caught by the outer handler, which says the
				// request failed, and leaves the list empty.
				JSONObject jsonObject = new JSONObject(getResponse);
				try {
					// parseBoolean is true only for "true", in any case. Any other status leaves
					// the list empty and shows no toast.
					if (Boolean.parseBoolean(jsonObject.getString("status"))) {
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						// If one item lacks a key, the inner catch ends the loop and keeps the
						// items read before it. For example, with 3 items where the second has no
						// "picture", the list holds 1 row.
						for (int aind = 0; aind < jsonArray.length(); aind++) {
							JSONObject jsObj = jsonArray.getJSONObject(aind);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("booking_id", jsObj.getString("booking_id"));
							map.put("service_name", jsObj.getString("service_name"));
							map.put("service_date", jsObj.getString("service_date"));
							map.put("service_time", jsObj.getString("service_time"));
							map.put("service_address", jsObj.getString("service_address"));
							map.put("status", jsObj.getString("status"));
							// The first and last names are joined with one space, so a first name
							// of "A" and a last name of "B" give "A B".
							map.put("customer_name", jsObj.getString("f_name")+" "+jsObj.getString("l_name"));
							map.put("picture", jsObj.getString("picture"));
							getCompletedlist.add(map);
						}
					}
				} catch (Exception ev) {
					System.out.print(ev.getMessage());
				}
			} catch (Exception ev) {
				ev.getStackTrace();
				Toast.makeText(BookingActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
			}

			// The adapter is built even when the list is empty, so the recycler never keeps
			// showing rows from the other tab.
			mAdapterCompleted = new BookingAdapter(BookingActivity.this, getCompletedlist);
			myRecyclerview.setAdapter(mAdapterCompleted);

			if (getCompletedlist.size() == 0) {
				layEmpty.setVisibility(View.VISIBLE);
			} else {
				layEmpty.setVisibility(View.GONE);
			}
			mAdapterCompleted.setOnItemListener(new BookingAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(HashMap<String, String> item, int position) {
					Intent intent = new Intent(BookingActivity.this, BookingDetailsActivity.class);
					intent.putExtra("booking_id", item.get("booking_id"));
					startActivity(intent);
				}
			});
			// Closes the dialog that onPreExecute opened, on success, on a parse error and on a
			// failed request.
			progressDialog.dismiss();
		}
	}

	/**
	 * Reports true when there is an active network that is connected or still connecting, and
	 * false when there is no active network.
	 */
	protected boolean isConnection() {
		ConnectivityManager manage = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manage.getActiveNetworkInfo();

		if (info != null && info.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Mirrors gettingCompleted except for the endpoint, the list it fills and how a tapped row is
	 * routed.
	 */
	class gettingUpcoming extends AsyncTask<String, String, String> {
		ProgressDialog progressDialog = new ProgressDialog(BookingActivity.this,
				R.style.mAlertDialog);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isConnection()) {
				Toast.makeText(getApplicationContext(),
						getString(
								R.string.dialog_no_inter_message),
						Toast.LENGTH_SHORT).show();
			} else {
				progressDialog = ProgressDialog.show(BookingActivity.this,
						"", "Please Wait...", true);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String getResponse = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair(
					"waker_id", preferenceHelper.getDriverid()));

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						ConstantVariable.Upcoming_url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse = httpClient.execute(httppost);
				getResponse = EntityUtils.toString(httpResponse.getEntity());
			} catch (Exception ev) {
				ev.getStackTrace();
			}
			return getResponse;
		}

		@Override
		protected void onPostExecute(String getResponse) {
			// Replaced on each fetch, so a tab click after this finishes reuses only this result.
			getUpcominglist = new ArrayList<HashMap<String, String>>();
			try {
				JSONObject jsonObject = new JSONObject(getResponse);
				try {
					if (Boolean.parseBoolean(jsonObject.getString("status"))) {
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						for (int aind = 0; aind < jsonArray.length(); aind++) {
							JSONObject jsObj = jsonArray.getJSONObject(aind);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("booking_id", jsObj.getString("booking_id"));
							map.put("service_name", jsObj.getString("service_name"));
							map.put("service_date", jsObj.getString("service_date"));
							map.put("service_time", jsObj.getString("service_time"));
							map.put("service_address", jsObj.getString("service_address"));
							map.put("status", jsObj.getString("status"));
							map.put("customer_name", jsObj.getString("f_name")+" "+jsObj.getString("l_name"));
							map.put("picture", jsObj.getString("picture"));
							getUpcominglist.add(map);
						}
					}
				} catch (Exception ev) {
					System.out.print(ev.getMessage());
				}
			} catch (Exception ev) {
				ev.getStackTrace();
				Toast.makeText(BookingActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
			}

			mAdapterUpcoming = new BookingAdapter(BookingActivity.this, getUpcominglist);
			myRecyclerview.setAdapter(mAdapterUpcoming);

			if (getUpcominglist.size() == 0) {
				layEmpty.setVisibility(View.VISIBLE);
			} else {
				layEmpty.setVisibility(View.GONE);
			}

			// The status check compares strings without regard to case. A row whose status is "1"
			// or "2" opens the location screen, and any other status opens the details screen.
			mAdapterUpcoming.setOnItemListener(new BookingAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(HashMap<String, String> item, int position) {

					if (item.get("status").equalsIgnoreCase("2") || item.get("status").equalsIgnoreCase("1")) {
						Intent intent = new Intent(BookingActivity.this, BookingLocationActivity.class);
						intent.putExtra("booking_id", item.get("booking_id"));
						startActivity(intent);
					} else {
						Intent intent = new Intent(BookingActivity.this, BookingDetailsActivity.class);
						intent.putExtra("booking_id", item.get("booking_id"));
						startActivity(intent);
					}
				}
			});

			// The dialog is dismissed only after the adapter and its click listener are in place.
			progressDialog.dismiss();
		}
	}
}
