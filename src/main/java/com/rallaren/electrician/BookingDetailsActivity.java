/*
 * Loads one booking's details and the catalogue of add-on services from the server, and posts the
 * add-ons the worker ticks back to that booking. onCreate reads booking_id from the intent, gives
 * the list adapter the three shared collections and starts the details and catalogue tasks. Every
 * request goes through post, which always sends booking_id. The catalogue task fills addonDataList
 * in place and notifies the adapter. A successful add re-runs the details task so the new services
 * show in txtAddonServices.
 */
package com.rallaren.electrician;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallaren.adapter.AddonServiceSelectionAdapter;
import com.rallaren.modal.Subject;
import com.rallaren.utils.AndyUtils;
import com.rallaren.utils.CircleImageview;
import com.rallaren.utils.ConstantVariable;
import com.rallaren.utils.PreferenceHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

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

/**
 * Shows one booking and lets the worker add add-on services to it. The picked titles fill
 * txtAddonService and their ids its tag, through AddonServiceSelectionAdapter.
 */
public class BookingDetailsActivity extends AppCompatActivity {

    TextView txtServiceName, txtServiceDate, txtServiceTime, txtServiceAddress, txtCustomerName,
            txtCustomerMobile, txtBasePrice, txtStatus, txtAddonServices;
    CircleImageview customerPic;
    EditText txtAddonService;
    ListView addonList;
    Button btnAddService;
    /**
     * Read from the "booking_id" extra; stays null when the intent has no extras, and post sends
     * it as it is.
     */
    String bookingID;
    PreferenceHelper preferenceHelper;
    /**
     * Shared by reference with the adapter: the catalogue task appends to it and the adapter reads
     * it.
     */
    ArrayList<Subject> addonDataList = new ArrayList<>();
    ArrayList<String> addonCheckedValue = new ArrayList<>();
    /**
     * Ticked ids filled by the adapter; only its size is checked before sending.
     */
    ArrayList<String> addonCheckedId = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_details);
        preferenceHelper = new PreferenceHelper(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = (TextView) findViewById(R.id.appTitle);
        title.setText("Booking Details");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtServiceName = (TextView) findViewById(R.id.txtServiceName);
        txtServiceDate = (TextView) findViewById(R.id.txtServiceDate);
        txtServiceTime = (TextView) findViewById(R.id.txtServiceTime);
        txtServiceAddress = (TextView) findViewById(R.id.txtServiceAddress);
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        txtCustomerMobile = (TextView) findViewById(R.id.txtCustomerMobile);
        txtBasePrice = (TextView) findViewById(R.id.txtBasePrice);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        txtAddonServices = (TextView) findViewById(R.id.txtAddonServices);
        customerPic = (CircleImageview) findViewById(R.id.customerPic);
        txtAddonService = (EditText) findViewById(R.id.txtAddonService);
        addonList = (ListView) findViewById(R.id.addonList);
        btnAddService = (Button) findViewById(R.id.btnAddService);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bookingID = bundle.getString("booking_id");
        }

        // The adapter gets the same list objects, so ticks it records are seen here without any
        // callback.
        addonList.setAdapter(new AddonServiceSelectionAdapter(this, addonDataList, txtAddonService,
                addonCheckedValue, addonCheckedId));

        btnAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty id list means nothing is ticked, so no request is made; otherwise the
                // tag string on txtAddonService is sent, not the lists.
                if (addonCheckedId.size() == 0) {
                    Toast.makeText(BookingDetailsActivity.this, "Select Add-on Service", Toast.LENGTH_LONG).show();
                } else {
                    new addAddonService().execute((String) txtAddonService.getTag());
                }
            }
        });

        // execute() runs AsyncTasks one at a time in start order, so the details request is sent
        // before the catalogue request.
        new gettingBookingDetails().execute();
        new gettingAddonService().execute();
    }

    /**
     * Posts the booking id with the given form fields to url and returns the reply, null on
     * failure.
     */
    String post(String url, String... fields) {
        String getResponse = null;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("booking_id", bookingID));
        // Extra fields are read as name/value pairs and their count must be even; e.g.
        // ("waker_id", "a", "addon_service_id", "b") sends booking_id, waker_id and
        // addon_service_id. An odd count throws outside the try.
        for (int i = 0; i < fields.length; i += 2) {
            nameValuePairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = client.execute(httppost);
            getResponse = EntityUtils.toString(response.getEntity());
        } catch (Exception ev) {
            ev.getStackTrace();
        }
        return getResponse;
    }

    class gettingBookingDetails extends AsyncTask<String, String, String> {
        /**
         * Built unshown so the field is never null; replaced by a shown dialog only when the
         * network is up, and whichever one it holds is dismissed in onPostExecute.
         */
        ProgressDialog progressDialog = new ProgressDialog(BookingDetailsActivity.this, R.style.mAlertDialog);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AndyUtils.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), getString(R.string.dialog_no_inter_message), Toast.LENGTH_SHORT).show();
            } else {
                progressDialog = ProgressDialog.show(BookingDetailsActivity.this, "", "Please Wait...", true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends the stored waker_id besides booking_id.
            return post(ConstantVariable.BookingDetails_url, "waker_id", preferenceHelper.getDriverid());
        }

        @Override
        protected void onPostExecute(String getResponse) {
            try {
                JSONObject responseobj = new JSONObject(getResponse);
                // parseBoolean is true only for "true" in any letter case, so a status of "1"
                // takes the else branch.
                if (Boolean.parseBoolean(responseobj.getString("status"))) {
                    // Only the first entry of data is read.
                    JSONObject data = responseobj.getJSONArray("data").getJSONObject(0);
                    txtServiceName.setText(data.getString("service_name"));
                    txtServiceDate.setText(data.getString("service_date"));
                    txtServiceTime.setText(data.getString("service_time"));
                    txtServiceAddress.setText(data.getString("service_address"));
                    txtCustomerName.setText(data.getString("f_name") + " " + data.getString("l_name"));
                    txtCustomerMobile.setText(data.getString("mobile"));
                    txtBasePrice.setText(data.getString("base_price"));
                    // The status string indexes the booking_status array: "0" picks its first
                    // label, "2" its third; a non-number or an index past the end throws and shows
                    // request_failed.
                    txtStatus.setText(getResources().getStringArray(R.array.booking_status)[Integer.parseInt(data.getString("status"))]);
                    txtAddonServices.setText(data.getString("addon_services"));
                    Picasso.with(BookingDetailsActivity.this).load(data.getString("picture")).fit()
                            .placeholder(R.drawable.avatar).error(R.drawable.avatar).into(customerPic);
                } else {
                    Toast.makeText(BookingDetailsActivity.this, responseobj.getString("message"), Toast.LENGTH_SHORT).show();
                    // When the server refuses, its message is shown and the screen closes.
                    finish();
                }
            } catch (Exception ev) {
                // A null reply, a missing key or bad JSON land here; views already set before the
                // failure keep their new text.
                ev.getStackTrace();
                Toast.makeText(BookingDetailsActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
            // Reached after success, refusal and failure alike, even after finish() has been
            // called.
            progressDialog.dismiss();
        }
    }

    class gettingAddonService extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // No extra fields, so only booking_id is posted, and no progress dialog is shown.
            return post(ConstantVariable.AddonService_url);
        }

        @Override
        protected void onPostExecute(String getResponse) {
            try {
                JSONObject jsonObject = new JSONObject(getResponse);
                if (Boolean.parseBoolean(jsonObject.getString("status"))) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int aind = 0; aind < jsonArray.length(); aind++) {
                        Subject subject = new Subject();
                        subject.setId(jsonArray.getJSONObject(aind).getString("id"));
                        subject.setTitle(jsonArray.getJSONObject(aind).getString("title"));
                        // Appended to the list the adapter already holds, so notifying it is
                        // enough to show the new rows.
                        addonDataList.add(subject);
                    }
                }
            } catch (Exception ev) {
                ev.getStackTrace();
                Toast.makeText(BookingDetailsActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
            ((AddonServiceSelectionAdapter) addonList.getAdapter()).notifyDataSetChanged();
        }
    }

    class addAddonService extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog = new ProgressDialog(BookingDetailsActivity.this, R.style.mAlertDialog);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AndyUtils.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), getString(R.string.dialog_no_inter_message), Toast.LENGTH_SHORT).show();
            } else {
                progressDialog = ProgressDialog.show(BookingDetailsActivity.this, "", "Please Wait...", true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the tag string handed over by the button click.
            return post(ConstantVariable.AddonServiceAdd_url, "waker_id", preferenceHelper.getDriverid(),
                    "addon_service_id", params[0]);
        }

        @Override
        protected void onPostExecute(String getResponse) {
            // Dismissed before parsing, so the dialog closes even when the reply cannot be read.
            progressDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(getResponse);
                Toast.makeText(BookingDetailsActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                // On success the details are loaded again so txtAddonServices shows the new
                // add-ons; the ticked lists are left as they are.
                if (Boolean.parseBoolean(jsonObject.getString("status"))) {
                    new gettingBookingDetails().execute();
                }
            } catch (Exception ev) {
                ev.getStackTrace();
                Toast.makeText(BookingDetailsActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
