/*
 * Takes a mobile number and password, posts them with the device type and stored device token to
 * the login URL, and on success stores the returned worker record through PreferenceHelper and
 * opens MainActivity. The click handler copies both inputs into fields before starting the login
 * task, whose background step reads those fields. A refused login only shows the server message
 * and leaves the form as it is.
 */
package com.rallaren.electrician;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rallaren.notification.SharedPrefManager;
import com.rallaren.utils.AndyUtils;
import com.rallaren.utils.ConstantVariable;
import com.rallaren.utils.PreferenceHelper;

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
 * Logs the worker in with mobile number and password, stores him and opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    EditText txtMobile, txtPassword;
    Button btnLogin, btnRegister;
    /**
     * Copies of the two inputs taken at click time; doInBackground reads these rather than the
     * EditTexts, because views belong to the main thread.
     */
    String getMobile, getPassword;
    PreferenceHelper preferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("Login");

        preferenceHelper = new PreferenceHelper(this);
        txtMobile = (EditText) findViewById(R.id.txtMobile);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnRegister = (Button) findViewById(R.id.btnRegister);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMobile = txtMobile.getText().toString();
                getPassword = txtPassword.getText().toString();
                // Only emptiness is checked here; checking the number and password themselves is
                // left to the server.
                if (getMobile.length() == 0) {
                    Toast.makeText(getApplicationContext(), "Fill Mobile Number", Toast.LENGTH_LONG).show();
                } else if (getPassword.length() == 0) {
                    Toast.makeText(getApplicationContext(), "Fill Password", Toast.LENGTH_LONG).show();
                } else {
                    new login().execute();
                }
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration opens on top of this screen, so back returns to the form.
                startActivity(new Intent(LoginActivity.this, RegistrationActivity.class));
            }
        });
    }

    class login extends AsyncTask<String, String, String> {
        /**
         * Built unshown so the field is never null when onPostExecute dismisses it, even when the
         * network check fails and no dialog is shown.
         */
        ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this, R.style.mAlertDialog);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AndyUtils.isNetworkAvailable(getApplicationContext()))
                Toast.makeText(getApplicationContext(),
                        getString(R.string.dialog_no_inter_message),
                        Toast.LENGTH_SHORT).show();
            else
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "Please Wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String getResponse = null;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("mobile", getMobile));
            nameValuePairs.add(new BasicNameValuePair("password", getPassword));
            // device_type is always "Android"; device_token is whatever SharedPrefManager has
            // stored.
            nameValuePairs.add(new BasicNameValuePair("device_type", "Android"));
            nameValuePairs.add(new BasicNameValuePair("device_token",
                    SharedPrefManager.getInstance(LoginActivity.this).getDeviceToken()));
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(ConstantVariable.Login_url);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httppost);
                getResponse = EntityUtils.toString(httpResponse.getEntity());
            } catch (Exception ev) {
                // Any failure leaves getResponse null, which the parsing in onPostExecute turns
                // into the request_failed toast.
                ev.getStackTrace();
            }
            return getResponse;
        }

        @Override
        protected void onPostExecute(String getResponse) {
            try {
                JSONObject jObj = new JSONObject(getResponse);
                // parseBoolean accepts only "true", in any letter case; any other status shows the
                // server message.
                if (Boolean.parseBoolean(jObj.getString("status"))) {
                    JSONObject data = jObj.getJSONArray("data").getJSONObject(0);
                    // The name is stored as first_name and last_name joined by one space, e.g.
                    // "first" and "last" become "first last".
                    preferenceHelper.createWakerInfo(data.getString("waker_id"),
                            data.getString("first_name") + " " + data.getString("last_name"),
                            data.getString("mobile"), data.getString("picture"),
                            data.getString("email"), "1");
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Closing this screen keeps it off the back stack, so back from MainActivity
                    // does not return to the form.
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ev) {
                ev.getStackTrace();
                Toast.makeText(LoginActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
            // Reached after success, refusal and failure alike.
            progressDialog.dismiss();
        }
    }
}
