/*
 * Collects a new user's first and last name, email, mobile number and password, and checks them in
 * order when Next is tapped. It then posts them as a form, with the device push token, to the
 * signup endpoint on a background task. The tap copies the field texts into activity fields, and
 * the task's background step reads those fields later. When the JSON reply has a true status,
 * OTPActivity opens with the mobile number and the returned waker_id. Otherwise the server's
 * message, or a generic failure, is shown as a toast.
 */
package com.rallaren.electrician;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {

    EditText txtFname, txtLname, txtEmail,txtMobile,txtPassword;
    Button btnNext;
    /**
     * Snapshot of the inputs, taken on each tap of Next; signup's doInBackground reads these
     * fields off the main thread instead of reading the views.
     */
    String getFname,getLname,getEmail,getMobile,getPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("Register");

        // The toolbar's up arrow only closes this screen, returning to whatever activity started
        // it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        txtFname = (EditText)findViewById(R.id.txtFname);
        txtLname = (EditText)findViewById(R.id.txtLname);
        txtEmail = (EditText)findViewById(R.id.txtEmail);
        txtMobile = (EditText)findViewById(R.id.txtMobile);
        txtPassword = (EditText)findViewById(R.id.txtPassword);

        btnNext = (Button)findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFname = txtFname.getText().toString();
                getLname = txtLname.getText().toString();
                getEmail = txtEmail.getText().toString();
                getMobile = txtMobile.getText().toString();
                getPassword = txtPassword.getText().toString();

                // Checks run top to bottom and stop at the first failure, so each tap shows at
                // most one toast. For example, an empty last name together with a bad email
                // reports only "Fill Last Name". The format checks for email and mobile run only
                // after the same field has passed its emptiness check.
                if(getFname==null || getFname.length()==0){
                    Toast.makeText(getApplicationContext(), "Fill First Name", Toast.LENGTH_LONG).show();
                }else if(getLname==null || getLname.length()==0){
                    Toast.makeText(getApplicationContext(), "Fill Last Name", Toast.LENGTH_LONG).show();
                }else if(getEmail==null || getEmail.length()==0){
                    Toast.makeText(getApplicationContext(), "Fill Email ID.", Toast.LENGTH_LONG).show();
                }else if(!AndyUtils.eMailValidation(getEmail)){
                    Toast.makeText(getApplicationContext(), "Invalid Email ID.", Toast.LENGTH_LONG).show();
                }else if(getMobile==null || getMobile.length()==0){
                    Toast.makeText(getApplicationContext(), "Fill Mobile Number", Toast.LENGTH_LONG).show();
                }else if(!AndyUtils.mobNumberValidation(getMobile)){
                    Toast.makeText(getApplicationContext(), "Invalid Mobile Number", Toast.LENGTH_LONG).show();
                }else if(getPassword==null || getPassword.length()==0){
                    Toast.makeText(getApplicationContext(), "Fill Password", Toast.LENGTH_LONG).show();
                }else{
                    //Send to Server
                    new signup().execute();
                }




            }
        });
    }

    /**
     * Returns true only when an active network exists and reports itself connected or connecting;
     * no active network gives false. The result only chooses between a warning toast and the
     * progress dialog.
     */
    protected boolean isConnection() {
        ConnectivityManager manage = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manage.getActiveNetworkInfo();
        if (info != null) {
            if (info.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }


    /**
     * onPreExecute runs on the main thread and shows a dialog or a no-internet toast.
     * doInBackground posts the form and returns the raw body, or null. onPostExecute then parses
     * that body on the main thread.
     */
    class signup extends AsyncTask<String, String, String> {
        /**
         * Starts as an unshown dialog, so dismiss() at the end has an object to act on even when
         * onPreExecute took the no-connection branch and never replaced it.
         */
        ProgressDialog progressDialog = new ProgressDialog(RegistrationActivity.this, R.style.mAlertDialog);

        String getResponse = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A missing connection only warns the user; execute still goes on to doInBackground,
            // whose request then fails and yields null.
            if (!isConnection())
                Toast.makeText(getApplicationContext(),
                        getString(R.string.dialog_no_inter_message),
                        Toast.LENGTH_SHORT).show();
            else
                progressDialog = ProgressDialog.show(RegistrationActivity.this, "", "Please Wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Falls back to an empty string when the token lookup throws, so signup is still sent,
            // just with an empty device_token.
            String device_token="";
            try{
                device_token = SharedPrefManager.getInstance(RegistrationActivity.this).getDeviceToken();
            }catch(Exception ev){
                System.out.print(ev.getMessage());
            }
            // Seven form fields, URL-encoded by UrlEncodedFormEntity; device_type is always the
            // literal Android.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("first_name",getFname));
            nameValuePairs.add(new BasicNameValuePair("last_name",getLname));
            nameValuePairs.add(new BasicNameValuePair("email",getEmail));
            nameValuePairs.add(new BasicNameValuePair("mobile", getMobile));
            nameValuePairs.add(new BasicNameValuePair("password",getPassword));
            nameValuePairs.add(new BasicNameValuePair("device_type","Android"));
            nameValuePairs.add(new BasicNameValuePair("device_token",device_token));

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(ConstantVariable.Signup_url);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse httpResponse = httpClient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // Any exception while building, sending or reading leaves getResponse null, and
                // onPostExecute then reports the request as failed.
                getResponse = EntityUtils.toString(httpEntity);

            } catch (Exception ev) {
                ev.getStackTrace();
            }
            return getResponse;
        }

        @Override
        protected void onPostExecute(String getResponse) {


            try {
                // A null or non-JSON response throws here and jumps to the outer catch, which
                // tells the user the request failed, with no navigation.
                JSONObject jObj = new JSONObject(getResponse);

                try {
                    // Boolean.parseBoolean is true only for the text "true" in any letter case. So
                    // "TRUE" goes on to OTP, while "1" or "yes" falls to the message toast.
                    boolean status = Boolean.parseBoolean(jObj.getString("status"));
                    if(status)
                    {
                        // The server's id and the mobile number typed here become the extras
                        // "wakerID" and "mobileNo". This activity is not finished, so it stays on
                        // the back stack.
                        String wakerID = jObj.getString("waker_id");
                        Intent i = new Intent(RegistrationActivity.this,OTPActivity.class);
                        i.putExtra("mobileNo",getMobile);
                        i.putExtra("wakerID",wakerID);
                        startActivity(i);
                    }else{
                        Toast.makeText(RegistrationActivity.this, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception ev) {
                    // Valid JSON that lacks status, waker_id or message ends here; the error is
                    // only printed, with no toast and no navigation.
                    System.out.print(ev.getMessage());
                }
            } catch (Exception ev) {
                ev.getStackTrace();
                Toast.makeText(RegistrationActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
            // Reached on every path after both catches, so the dialog (shown or not) is always
            // dismissed.
            progressDialog.dismiss();
        }
    }


}
