/*
 * Shows the logged-in worker's profile and drives the online switch: the server must accept a
 * change before it is stored in PreferenceHelper and before Backgroundservice and LocationTrace
 * are started or stopped. Every request goes through post, which adds the stored waker_id.
 * getProfile runs on each onStart and refreshes the fields and mySercices, which the Services
 * button passes on to ServiceActivity. updateStatus sends the switch's new state and then resets
 * the switch from the stored value. Logout stops both services, clears the session and restarts at
 * LoginActivity in a fresh task.
 */
package com.rallaren.electrician;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rallaren.service.Backgroundservice;
import com.rallaren.service.LocationTrace;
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
import org.json.JSONObject;

/**
 * Home screen: the worker's profile and services, going online or offline, logging out, and the
 * way to bookings, services and the password screen.
 */
public class MainActivity extends AppCompatActivity {

    PreferenceHelper preferenceHelper;
    TextView txtName, txtMobile, txtEmail, txtServices;
    CircleImageview profilePic;
    /**
     * Shows the stored isOnline value, except between a tap and the end of updateStatus.
     */
    SwitchCompat switchOnline;
    /**
     * The worker's service titles joined by ", ", as get_profile.php gives them.
     */
    String mySercices = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("Home");

        preferenceHelper = new PreferenceHelper(this);
        txtName = (TextView) findViewById(R.id.txtName);
        txtMobile = (TextView) findViewById(R.id.txtMobile);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtServices = (TextView) findViewById(R.id.txtServices);
        profilePic = (CircleImageview) findViewById(R.id.profilePic);
        switchOnline = (SwitchCompat) findViewById(R.id.switchOnline);

        // A stored "1" turns the switch on and starts both services without asking the server; any
        // other value leaves it off.
        if (preferenceHelper.getisOnline().equals("1")) {
            switchOnline.setChecked(true);
            startTracing();
        }
        switchOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch has already toggled when onClick runs, so isChecked is the requested
                // state: turning it on sends "1", turning it off sends "0".
                new updateStatus().execute(switchOnline.isChecked() ? "1" : "0");
            }
        });

        findViewById(R.id.btnBooking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, BookingActivity.class));
            }
        });
        findViewById(R.id.btnService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ServiceActivity.class);
                // Still "" until getProfile has succeeded once.
                intent.putExtra("mySercices", mySercices);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, ChangePasswordActivity.class));
            }
        });
        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The services are stopped before the session is cleared, and the flags clear the
                // task so back cannot return to this screen.
                stopTracing();
                preferenceHelper.logoutSession();
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Runs each time the screen comes back, so services changed on ServiceActivity show here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        new getProfile().execute();
    }

    /**
     * Both services are always started together here and stopped together in stopTracing.
     */
    void startTracing() {
        startService(new Intent(this, Backgroundservice.class));
        startService(new Intent(this, LocationTrace.class));
    }

    void stopTracing() {
        stopService(new Intent(this, Backgroundservice.class));
        stopService(new Intent(this, LocationTrace.class));
    }

    /**
     * Posts the worker id with the given form fields to url and returns the reply, null on failure.
     */
    String post(String url, String... fields) {
        String getResponse = null;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // waker_id always goes first; extra fields are name/value pairs and their count must be
        // even, e.g. ("status", "1") sends waker_id and status.
        nameValuePairs.add(new BasicNameValuePair("waker_id", preferenceHelper.getDriverid()));
        for (int i = 0; i < fields.length; i += 2) {
            nameValuePairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse httpResponse = httpClient.execute(httppost);
            getResponse = EntityUtils.toString(httpResponse.getEntity());
        } catch (Exception ev) {
            // Any failure leaves getResponse null, which each caller's parsing turns into the
            // request_failed toast.
            ev.getStackTrace();
        }
        return getResponse;
    }

    class getProfile extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Only waker_id is posted, and no progress dialog is shown, so the refresh on each
            // onStart does not block the screen.
            return post(ConstantVariable.GetProfile_url);
        }

        @Override
        protected void onPostExecute(String getResponse) {
            try {
                JSONObject jObj = new JSONObject(getResponse);
                if (Boolean.parseBoolean(jObj.getString("status"))) {
                    JSONObject data = jObj.getJSONArray("data").getJSONObject(0);
                    txtName.setText(data.getString("first_name") + " " + data.getString("last_name"));
                    txtMobile.setText(data.getString("mobile"));
                    txtEmail.setText(data.getString("email"));
                    // Kept in the field so the Services button passes the latest list.
                    mySercices = data.getString("services");
                    txtServices.setText(mySercices);
                    Picasso.with(MainActivity.this).load(data.getString("picture")).fit()
                            .placeholder(R.drawable.avatar).error(R.drawable.avatar).into(profilePic);
                } else {
                    Toast.makeText(MainActivity.this, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ev) {
                ev.getStackTrace();
                Toast.makeText(MainActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends "1" (online) or "0" (offline). Only a success is stored and starts or stops the
     * services; the switch then shows the stored state.
     */
    class updateStatus extends AsyncTask<String, String, String> {
        /**
         * Built unshown so the field is never null when onPostExecute dismisses it, even when no
         * dialog was shown.
         */
        ProgressDialog progressDialog = new ProgressDialog(MainActivity.this, R.style.mAlertDialog);
        String status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AndyUtils.isNetworkAvailable(getApplicationContext()))
                Toast.makeText(getApplicationContext(),
                        getString(R.string.dialog_no_inter_message),
                        Toast.LENGTH_SHORT).show();
            else
                progressDialog = ProgressDialog.show(MainActivity.this, "", "Please Wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Saved in a field for onPostExecute; AsyncTask makes values written in doInBackground
            // visible there.
            status = params[0];
            return post(ConstantVariable.UpdateStatus_url, "status", status);
        }

        @Override
        protected void onPostExecute(String getResponse) {
            try {
                JSONObject jObj = new JSONObject(getResponse);
                if (Boolean.parseBoolean(jObj.getString("status"))) {
                    // Only a success changes the stored state and the running services; a refusal
                    // or failure changes neither.
                    preferenceHelper.putisOnline(status);
                    if (status.equals("1")) {
                        startTracing();
                    } else {
                        stopTracing();
                    }
                }
                Toast.makeText(MainActivity.this, jObj.getString("message"), Toast.LENGTH_SHORT).show();
            } catch (Exception ev) {
                ev.getStackTrace();
                Toast.makeText(MainActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
            // Example: stored "0", the worker turns the switch on and the server refuses, so
            // nothing is stored and this line turns the switch back off.
            switchOnline.setChecked(preferenceHelper.getisOnline().equals("1"));
            progressDialog.dismiss();
        }
    }
}
