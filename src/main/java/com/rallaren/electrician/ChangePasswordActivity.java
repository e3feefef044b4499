/*
 * Lets a signed-in worker change their password. The three fields must be filled in, and the new
 * password must match the confirmation, before a request is sent. The request carries the stored
 * worker id plus the old and new passwords, which the click handler copies into activity fields
 * that the background task then reads. On success the stored preferences are cleared and the app
 * restarts at the login screen in a fresh task. The server's message is shown whether the change
 * succeeded or not.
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

public class ChangePasswordActivity extends AppCompatActivity {

    EditText txtOldPassword, txtNewPassword, txtRePassword;
    Button btnSubmit;
    //String variable
    String getOldPassword, getNewPassword, getRePassword;
    PreferenceHelper preferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);
        preferenceHelper=new PreferenceHelper(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);      //show back button
        TextView title=(TextView)findViewById(R.id.appTitle);
        title.setText("Change Password");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtOldPassword=(EditText)findViewById(R.id.txtOldPassword);
        txtNewPassword=(EditText)findViewById(R.id.txtNewPassword);
        txtRePassword=(EditText)findViewById(R.id.txtRePassword);
        btnSubmit=(Button)findViewById(R.id.btnSubmit);


        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOldPassword=txtOldPassword.getText().toString();
                getNewPassword=txtNewPassword.getText().toString();
                getRePassword=txtRePassword.getText().toString();

                // The checks run in order: current, then new, then confirm. Only the first empty
                // field is reported, and the match check runs only when all three have text.
                if(getOldPassword!=null&&getOldPassword.length()!=0){
                    if(getNewPassword!=null&&getNewPassword.length()!=0){
                        if(getRePassword!=null&&getRePassword.length()!=0){
                            // The match check is case-sensitive, so "Abc1" and "abc1" are
                            // rejected. The confirmation itself is never sent to the server.
                            if(!getNewPassword.equals(getRePassword)){
                                Toast.makeText(ChangePasswordActivity.this,"New Password & Confirm Password should be same.", Toast.LENGTH_LONG).show();
                            }
                            else {
                                new changePassword().execute();
                            }
                        }
                        else {
                            Toast.makeText(ChangePasswordActivity.this,"Fill Confirm Password", Toast.LENGTH_LONG).show();
                        }
                    }
                        else {
                            Toast.makeText(ChangePasswordActivity.this,"Fill New Password", Toast.LENGTH_LONG).show();
                        }
                }
                    else {
                        Toast.makeText(ChangePasswordActivity.this,"Fill Current Password", Toast.LENGTH_LONG).show();
                    }
            }
        });
    }

    /**
     * True when there is an active network that is connected or in the middle of connecting; null
     * network info counts as offline.
     */
    protected boolean isConnection() {
        ConnectivityManager conmanage = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conmanage.getActiveNetworkInfo();
        return network != null
                && network.isConnectedOrConnecting();
    }



    class changePassword extends AsyncTask<String, String, String> {
        /**
         * Created when the task is built so dismiss works even when onPreExecute, while offline,
         * never shows the dialog.
         */
        ProgressDialog progressDialog=new ProgressDialog(ChangePasswordActivity.this,R.style.mAlertDialog);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Being offline only shows a message; the request is still tried, fails, and leaves a
            // null response.
            if (!isConnection()) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.dialog_no_inter_message),
                        Toast.LENGTH_SHORT).show();
            } // if end
            else {
                //progress bar started
                progressDialog = ProgressDialog.show(ChangePasswordActivity.this,
                        "", "Please Wait...", true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String getResponse=null;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("waker_id", preferenceHelper.getDriverid()));
            nameValuePairs.add(new BasicNameValuePair("old_password", getOldPassword));
            // The form body has three entries: the worker id, the old password and the new
            // password.
            nameValuePairs.add(new BasicNameValuePair("new_password", getNewPassword));
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(
                        ConstantVariable.ChangePassword_url);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = client.execute(httppost);
                getResponse= EntityUtils.toString(response.getEntity());
            } catch (Exception ev) {
                ev.getStackTrace();
            }
            return getResponse;
        }

        @Override
        protected void onPostExecute(String getResponse) {
            // Dismissed before parsing, so the dialog goes away even when parsing throws.
            progressDialog.dismiss(); //progress bar dismiss
            try {
                // A null or non-JSON response throws here, and the outer catch shows the
                // request-failed message.
                JSONObject jObj = new JSONObject(
                        getResponse);
                try {
                    // Only a status of "true", in any letter case, counts as success.
                    if (Boolean.parseBoolean(jObj.getString("status"))) {

                        // Every stored preference is wiped, so the worker has to log in again.
                        preferenceHelper.clearAllData();
                        Intent intent=new Intent(ChangePasswordActivity.this,LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity in the current
                        // task, so Back cannot return into the signed-in screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                    // Runs on both success and failure, so the server's message is shown even
                    // after moving to the login screen.
                    Toast.makeText(ChangePasswordActivity.this, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
                catch (Exception ev){
                    System.out.print(ev.getMessage());
                } //end 1st catch
            } // end 1st try
            catch (Exception ev) {
                ev.getStackTrace();
                Toast.makeText(ChangePasswordActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
