/*
 * Shows the mobile number passed in, takes the code the worker types and posts it with the waker
 * id to the OTP check URL. Both values come from the "mobileNo" and "wakerID" extras read in
 * onCreate. The click handler copies the typed code into getOTP before the verifyOTP task reads it
 * in the background. On success the task is cleared and LoginActivity opens; otherwise the screen
 * stays for another try.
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

import com.rallaren.utils.AndyUtils;
import com.rallaren.utils.ConstantVariable;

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
 * Verifies the code sent by SMS to a new worker's mobile, then sends him to LoginActivity.
 */
public class OTPActivity extends AppCompatActivity {

    EditText txtOTP;
    Button btnVerify;
    /**
     * mobileNo and wakerID come from the extras and stay null when the intent has none; getOTP is
     * copied from the input at click time.
     */
    String mobileNo, wakerID, getOTP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("Verify OTP");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mobileNo = bundle.getString("mobileNo");
            wakerID = bundle.getString("wakerID");
        }
        TextView txtMobile = (TextView) findViewById(R.id.txtMobile);
        txtMobile.setText(mobileNo);
        txtOTP = (EditText) findViewById(R.id.txtOTP);
        btnVerify = (Button) findViewById(R.id.btnVerify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOTP = txtOTP.getText().toString();
                // Only an empty code is rejected here; the server judges everything else.
                if (getOTP.length() == 0) {
                    Toast.makeText(getApplicationContext(), "Fill OTP", Toast.LENGTH_LONG).show();
                } else {
                    new verifyOTP().execute();
                }
            }
        });
    }

    class verifyOTP extends AsyncTask<String, String, String> {
        /**
         * Built unshown so the field is never null when onPostExecute dismisses it, even when the
         * network check fails and no dialog is shown.
         */
        ProgressDialog progressDialog = new ProgressDialog(OTPActivity.this, R.style.mAlertDialog);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AndyUtils.isNetworkAvailable(getApplicationContext()))
                Toast.makeText(getApplicationContext(),
                        getString(R.string.dialog_no_inter_message),
                        Toast.LENGTH_SHORT).show();
            else
                progressDialog = ProgressDialog.show(OTPActivity.this, "", "Please Wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String getResponse = null;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("waker_id", wakerID));
            // The code is sent exactly as typed, with no trimming.
            nameValuePairs.add(new BasicNameValuePair("otp", getOTP));
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(ConstantVariable.OTP_verify_url);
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
                // The server message is shown before status is checked, so it appears on both
                // success and refusal.
                Toast.makeText(OTPActivity.this, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                if (Boolean.parseBoolean(jObj.getString("status"))) {
                    Intent intent = new Intent(OTPActivity.this, LoginActivity.class);
                    // Clearing the whole task means back from LoginActivity cannot reach this
                    // screen again.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception ev) {
                ev.getStackTrace();
                Toast.makeText(OTPActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
            // Reached after success, refusal and failure alike, including after finish().
            progressDialog.dismiss();
        }
    }
}
