/*
 * Shows the services fetched from the server as checkable rows and sends the chosen service ids
 * back for the stored waker id. Titles passed in the "mySercices" extra decide which rows start
 * checked and seed the checked id and title lists. Those two lists are handed to ServiceAdapter,
 * and the update button reads the id list, joins it and posts it. A true status closes the screen.
 * The load task starts from onCreate and enables the button only once it has brought at least one
 * service.
 */
package com.rallaren.electrician;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallaren.adapter.ServiceAdapter;
import com.rallaren.modal.Subject;
import com.rallaren.utils.ConstantVariable;
import com.rallaren.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceActivity extends AppCompatActivity {

    private RecyclerView myRecyclerview;
    ServiceAdapter mAdapter;
    PreferenceHelper preferenceHelper;
    Button btnUpdateService;
    LinearLayout layEmpty;
    /**
     * Checked titles and ids. The load fills them for preselected services and passes these same
     * list objects to ServiceAdapter; serviceCheckedId is read again when the button is tapped.
     */
    ArrayList<String> serviceCheckedValue = new ArrayList<>();
    ArrayList<String> serviceCheckedId = new ArrayList<>();
    /**
     * Recreated by each load; if it is empty after a load, layEmpty is shown.
     */
    ArrayList<Subject> serviceDataList;
    /**
     * Titles of services already chosen, taken from the launching intent; stays empty when no
     * extra was passed.
     */
    ArrayList<String> mySercicesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferenceHelper = new PreferenceHelper(this);

        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        btnUpdateService = (Button) findViewById(R.id.btnUpdateService);
        btnUpdateService.setVisibility(View.VISIBLE);
        appTitle.setText("Service");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        layEmpty = (LinearLayout)findViewById(R.id.layEmpty);
        layEmpty.setVisibility(View.GONE);
        myRecyclerview = (RecyclerView) findViewById(R.id.myRecyclerview);
        // setting LayoutManager- LinearLayoutManager | GridLayoutManager | StaggeredGridLayout
        myRecyclerview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        try{
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // The extra is one string of titles joined by ", ", so "Wiring, Fan Repair"
                // becomes ["Wiring", "Fan Repair"]. A null value makes split throw; the catch
                // below handles it and the list stays empty.
                if(bundle.containsKey("mySercices")){
                    String mySercices = bundle.getString("mySercices");
                    String[] mySercicesArr = mySercices.split(", ");
                    mySercicesList = new ArrayList<String>(Arrays.asList(mySercicesArr));
                }
            } else {
                Log.i("Activity Log", "mobile no. is null");
            }
        }catch(Exception ev){
            System.out.print(ev.getMessage());
        }

        btnUpdateService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joins the ids with ", ", so ids "3" and "7" give "3, 7", passed to updateService
                // as params[0]. No checked ids gives an empty string.
                String selectedServices = TextUtils.join(", ",serviceCheckedId);
                new updateService().execute(selectedServices);
            }
        });

        // The button stays off until this load brings the list, so no click can send an empty
        // selection over the services stored before.
        btnUpdateService.setEnabled(false);
        new gettingService().execute();
    }

    /**
     * Plain GET of the full service list; no parameters are sent and params is ignored.
     */
    class gettingService extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog = new ProgressDialog(ServiceActivity.this, R.style.mAlertDialog);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // As in the update task, no connection only shows a toast; the GET still runs and then
            // yields null.
            if (!isConnection())
                Toast.makeText(getApplicationContext(),
                        getString(R.string.dialog_no_inter_message),
                        Toast.LENGTH_SHORT).show();
            else
                progressDialog = ProgressDialog.show(ServiceActivity.this, "", "Please Wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {

            String getResponse = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(ConstantVariable.ServiceList_url);

                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                getResponse = EntityUtils.toString(httpEntity);

            } catch (Exception ev) {
                ev.getStackTrace();
            }
            return getResponse;
        }

        @Override
        protected void onPostExecute(String getResponse) {

            // Starts a fresh list on each load. If parsing fails part way through the array, the
            // inner catch keeps the rows already added.
            serviceDataList = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(getResponse);
                try {
                    boolean status = Boolean.parseBoolean(jsonObject.getString("status"));
                    if(status){
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for(int aind=0;aind<jsonArray.length();aind++){
                            JSONObject jsObj = jsonArray.getJSONObject(aind);
                            Subject subject = new Subject();
                            subject.setId(jsObj.getString("id"));
                            subject.setTitle(jsObj.getString("title"));

                            //Used for previous selected Services show checked
                            if(mySercicesList!=null && mySercicesList.size()>0
                                    && mySercicesList.contains(jsObj.getString("title"))){
                                subject.setSelected(true);
                                //Used for Updated services id
                                serviceCheckedId.add(jsObj.getString("id"));
                                //Used for storing selected titles
                                serviceCheckedValue.add(jsObj.getString("title"));
                            }else{
                                subject.setSelected(false);
                            }

                            serviceDataList.add(subject);
                        }
                    }else{
                        Toast.makeText(ServiceActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ev) {
                    System.out.print(ev.getMessage());
                }
            } catch (Exception ev) {
                ev.getStackTrace();
                Toast.makeText(ServiceActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }

            // The adapter receives the checked lists themselves, not copies, so what it holds and
            // what the button later joins are the same objects.
            mAdapter = new ServiceAdapter(ServiceActivity.this, serviceDataList,serviceCheckedValue,serviceCheckedId);
            myRecyclerview.setAdapter(mAdapter);

            // Only a non-empty list enables the button that onCreate disabled; an empty or failed
            // load leaves it off.
            if(serviceDataList.size() == 0){
                layEmpty.setVisibility(View.VISIBLE);
            }else{
                layEmpty.setVisibility(View.GONE);
                btnUpdateService.setEnabled(true);
            }

            mAdapter.setOnItemListener(new ServiceAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Subject item, int position) {
                }
            });
            // Runs after the adapter is set, whatever the load's outcome.
            progressDialog.dismiss();
        }
    }

    /**
     * Posts waker_id from PreferenceHelper together with the joined id string as services_id; the
     * reply is handled like the load's.
     */
    class updateService extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog = new ProgressDialog(ServiceActivity.this, R.style.mAlertDialog);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isConnection())
                Toast.makeText(getApplicationContext(),
                        getString(R.string.dialog_no_inter_message),
                        Toast.LENGTH_SHORT).show();
            else
                progressDialog = ProgressDialog.show(ServiceActivity.this, "", "Please Wait...", true);
        }

        @Override
        protected String doInBackground(String... params) {

            String getResponse = null;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The stored id read through getDriverid is what the server receives as waker_id.
            nameValuePairs.add(new BasicNameValuePair("waker_id",preferenceHelper.getDriverid()));
            nameValuePairs.add(new BasicNameValuePair("services_id",params[0]));

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(ConstantVariable.UpdateService_url);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse httpResponse = httpClient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                getResponse = EntityUtils.toString(httpEntity);


            } catch (Exception ev) {
                ev.getStackTrace();
            }
            return getResponse;
        }

        @Override
        protected void onPostExecute(String getResponse) {

            // Dismissed before parsing, so the dialog is gone before finish() runs or a toast
            // appears.
            progressDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(getResponse);
                try {
                    boolean status = Boolean.parseBoolean(jsonObject.getString("status"));
                    // Only a status text of "true" (any case) closes this screen; any other value
                    // shows the server message and keeps the selection on screen.
                    if(status){
                        finish();
                    }else{
                        Toast.makeText(ServiceActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ev) {
                    // JSON lacking status or message ends here with only a printed message, and
                    // the screen stays open.
                    System.out.print(ev.getMessage());
                }
            } catch (Exception ev) {
                ev.getStackTrace();
                Toast.makeText(ServiceActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }


        }
    }

    /**
     * Returns true only when an active network exists and is connected or connecting; both tasks
     * use it just to choose between the toast and the dialog.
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
}
