/*
 * Shows where one booking takes place: it fetches the booking's details from the server, fills in
 * the customer name, address, time, distance and photo, and plots the worker's position and the
 * service location on a map. The map and the server reply arrive on their own, in no fixed order,
 * so the fields googleMap, latlngWaker and latlngService are shared. Whichever of onMapReady or
 * onPostExecute runs second is the one that draws the markers. The directions URL built from the
 * reply is what the address row and the direction button open in the maps app.
 */
package com.rallaren.electrician;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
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

public class BookingLocationActivity extends AppCompatActivity implements OnMapReadyCallback {

    GoogleMap googleMap;
    SupportMapFragment fm;
    RelativeLayout layClient, layAddress;
    /**
     * Both stay null until onPostExecute parses the coordinates; onMapReady checks them for null
     * because the reply may not have arrived yet.
     */
    LatLng latlngWaker, latlngService;
    TextView txtServiceAddress, txtCustomerName, txtDistance, txtServiceTimestamp;
    CircleImageview customerPic;
    /**
     * googleMapDirectionUrl is set only after a successful reply, so until then the two direction
     * click handlers do nothing.
     */
    String bookingID, googleMapDirectionUrl;
    PreferenceHelper preferenceHelper;
    Button btnDirection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booking_location);
        preferenceHelper = new PreferenceHelper(BookingLocationActivity.this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);      //show back button
        TextView title = (TextView) findViewById(R.id.appTitle);
        title.setText("Booking Location");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map comes back later through onMapReady; until then googleMap is null, and
        // onPostExecute skips every map step.
        fm.getMapAsync(this);

        layClient = (RelativeLayout) findViewById(R.id.layClient);
        layAddress = (RelativeLayout) findViewById(R.id.layAddress);
        txtServiceAddress = (TextView) findViewById(R.id.txtServiceAddress);
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        txtServiceTimestamp = (TextView) findViewById(R.id.txtServiceTimestamp);
        txtDistance = (TextView) findViewById(R.id.txtDistance);
        customerPic = (CircleImageview) findViewById(R.id.customerPic);
        btnDirection = (Button) findViewById(R.id.btnDirection);

        //getting bundle data
        try {
            Bundle bundle = getIntent().getExtras();
            // With no extras, bookingID stays null and the request below is still sent with it.
            if (bundle != null) { // bundle not null
                if (bundle.containsKey("booking_id")) {
                    bookingID = bundle.getString("booking_id");
                }
            } else {
                Log.i("Activity Log", "mobile no. is null");
            } // bundle null
        }  // try end
        catch (Exception ev) {
            System.out.print(ev.getMessage());
        } //catch end

        // Opens the full booking details screen, passing on the same booking_id extra this screen
        // received.
        layClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookingLocationActivity.this, BookingDetailsActivity.class);
                intent.putExtra("booking_id", bookingID);
                startActivity(intent);
            }
        });

        layAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMapDirectionUrl != null) {
                    Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapDirectionUrl));
                    // Sets the target class so the Maps app handles the URL directly instead of
                    // showing an app chooser.
                    navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(navigation);
                }
            }
        });

        btnDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMapDirectionUrl != null) {
                    Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapDirectionUrl));
                    navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(navigation);
                }
            }
        });

        // Started last, after every view field is assigned, because onPostExecute writes into
        // those views.
        new gettingBookingInfo().execute();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (latlngWaker != null) {
            googleMap.addMarker(new MarkerOptions()
                    .position(latlngWaker)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
        }
        if (latlngService != null) {
            googleMap.addMarker(new MarkerOptions()
                    .position(latlngService)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
        }
        if (latlngWaker != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlngWaker, 10));
        }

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


    /**
     * Runs the booking-details request off the main thread and applies the result on the main
     * thread. It reads bookingID and the stored worker id from the activity.
     */
    class gettingBookingInfo extends AsyncTask<String, String, String> {
        /**
         * Created when the task is built so the field is never null. When offline, onPreExecute
         * leaves this never-shown dialog in place, and dismiss at the end still has an object to
         * act on.
         */
        ProgressDialog progressDialog = new ProgressDialog(BookingLocationActivity.this, R.style.mAlertDialog);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Being offline only shows a message; doInBackground still runs, and its failure then
            // shows up as a null response.
            if (!isConnection()) {
                Toast.makeText(getApplicationContext(), getString(R.string.dialog_no_inter_message), Toast.LENGTH_SHORT).show();
            } else {
                progressDialog = ProgressDialog.show(BookingLocationActivity.this, "", "Please Wait...", true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null if the request or reading the body throws, because the catch only
            // swallows the exception.
            String getResponse = null;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("waker_id", preferenceHelper.getDriverid()));
            nameValuePairs.add(new BasicNameValuePair("booking_id", bookingID));

            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(
                        ConstantVariable.BookingDetails_url);
                // Sends the worker id and the booking id as a form-encoded POST body.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = client.execute(httppost);
                getResponse = EntityUtils.toString(response.getEntity());


            } catch (Exception ev) {
                ev.getStackTrace();
            }
            return getResponse;
        }

        @Override
        protected void onPostExecute(String getResponse) {
            try {
                // A null or non-JSON response makes this throw, which reaches the outer catch and
                // shows the request-failed message.
                JSONObject responseobj = new JSONObject(getResponse);
                try {
                    // parseBoolean is true only for the text "true" in any letter case. A status
                    // of "1" or "yes" is therefore treated as failure and takes the else branch.
                    if (Boolean.parseBoolean(responseobj.getString("status"))) {
                        JSONArray dataJsonArray = responseobj.getJSONArray("data");
                        // Only the first booking in "data" is used. An empty array throws into the
                        // inner catch, which just prints the error, so no message is shown and the
                        // screen stays empty.
                        JSONObject dataJsonObject = dataJsonArray.getJSONObject(0);
                        String serviceAddress = dataJsonObject.getString("service_address");
                        String service_lat = dataJsonObject.getString("service_lat");
                        String service_log = dataJsonObject.getString("service_log");
                        String waker_lat = dataJsonObject.getString("waker_lat");
                        String waker_log = dataJsonObject.getString("waker_log");
                        String distance = dataJsonObject.getString("distance");
                        // The customer name joins the first and last name with one space, and the
                        // service timestamp joins date and time the same way.
                        String customer = dataJsonObject.getString("f_name") + " " + dataJsonObject.getString("l_name");
                        String serviceTimestamp = dataJsonObject.getString("service_date") + " " + dataJsonObject.getString("service_time");
                        String picture = dataJsonObject.getString("picture");
                        txtServiceAddress.setText(serviceAddress);
                        txtCustomerName.setText(customer);
                        txtServiceTimestamp.setText(serviceTimestamp);
                        txtDistance.setText(distance);
                        try {
                            // The avatar drawable is shown while the photo loads and also when
                            // loading fails.
                            Picasso.with(BookingLocationActivity.this)
                                    .load(picture).fit().fit()
                                    .placeholder(R.drawable.avatar)
                                    .error(R.drawable.avatar)
                                    .into(customerPic);
                        } catch (Exception ev) {
                            System.out.print(ev.getMessage());
                        }

                        // Built from the raw strings, so it is set even if the numbers do not
                        // parse. For example, waker 12.9,77.6 and service 13.0,77.7 give
                        // "...maps?saddr=12.9,77.6&daddr=13.0,77.7".
                        googleMapDirectionUrl = "http://maps.google.com/maps?saddr=" + waker_lat + "," + waker_log + "&daddr=" + service_lat + "," + service_log;
                        try {
                            // If either value fails to parse, the exception is only printed, and
                            // the field involved keeps its earlier value, which is null on first
                            // load.
                            latlngWaker = new LatLng(Double.parseDouble(waker_lat), Double.parseDouble(waker_log));
                            latlngService = new LatLng(Double.parseDouble(service_lat), Double.parseDouble(service_log));
                        } catch (Exception ev) {
                            System.out.print(ev.getMessage());
                        }
                        // Covers the case where the map was ready first: onMapReady found no
                        // coordinates, so the titled markers are added here.
                        if (googleMap != null) {
                            if (latlngWaker != null) {
                                googleMap.addMarker(new MarkerOptions()
                                        .position(latlngWaker)
                                        .title("My Location")
                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlngWaker, 10));
                            }
                        }
                        if (googleMap != null) {
                            if (latlngService != null) {
                                googleMap.addMarker(new MarkerOptions()
                                        .position(latlngService)
                                        .title("Service Location")
                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                            }
                        }

                        // Fits the camera so both points are in view with a 10 px margin.
                        // moveCamera jumps there at once, after the zoom started above. The map
                        // padding is set only afterwards.
                        if (googleMap != null) {
                            LatLngBounds.Builder newBounds = new LatLngBounds.Builder();
                            newBounds.include(latlngWaker);
                            newBounds.include(latlngService);
                            LatLngBounds bounds = newBounds.build();
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                            googleMap.moveCamera(cu);
                            googleMap.setPadding(20, 80, 20, 120);
                        }

                    } else {
                        // A failed status shows the server's message and closes the screen.
                        Toast.makeText(BookingLocationActivity.this, responseobj.getString("message"), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                catch (Exception ev) {
                    System.out.print(ev.getMessage());
                }
                // 2st catch end
            }
            //try end
            catch (Exception ev) {
                ev.getStackTrace();
                Toast.makeText(BookingLocationActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }               // 1st catch end
            // Runs on every path, including both catches, so the wait dialog is always taken down.
            progressDialog.dismiss();
        }
    }
}
