/*
 * Shows the details of one ride dispute. onCreate reads the dispute ids, fare, tip, request date
 * and an optional serialized ride from the launching intent and fills the header views. It draws a
 * static route map from the ride's start and end coordinates. Three authenticated Volley requests
 * fill in the dispute type, the dispute status and the dispute item list. The route map is built
 * by a chain of tasks: drawPolyline, then FetchUrl, then downloadUrl, then ParserTask, with
 * loadStaticMap as the fallback at every failing step. All the requests share one progress dialog
 * and report errors through ShowAlert, which reads the shared resultRequest and errorMessage
 * fields.
 */
package com.dalletix.rider.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.DisputeItem2;
import com.dalletix.rider.model.Ride2;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.DataParser;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost all state is set up in onCreate. Later callbacks, AsyncTasks and lifecycle methods read
 * the views, db, StaticMapUrl, key, pDialog and alertBuilder that onCreate assigned, so they only
 * work once onCreate has got past those assignments.
 */
public class DisputeListActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * One dialog is shared by the route-map pipeline and the network requests. showProgressDialog
     * and hideProgressDialog check isShowing, so repeated calls from several callbacks do not
     * stack or fail.
     */
    private ProgressDialog pDialog;
    DBAdapter db;
    /**
     * key holds the "&key=..." query suffix appended to every static-map URL. StaticMapUrl is the
     * markers-only map URL built in onCreate, which ParserTask extends with a route path and
     * loadStaticMap uses as is.
     */
    String key, StaticMapUrl, PathUrl;
    ImageView StaticMap;
    /**
     * Filled from the Serializable extra "detail". It stays null when that extra is absent, and
     * then no map or addresses are set.
     */
    Ride2 ride;
    private TextView txtPickupAddress;
    private TextView txtDestinationAddress;
    private TextView txtTip;

    // For JSON Services
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    /**
     * resultRequest and errorMessage are shared error state. parseNetworkResponse and the error
     * callbacks write them, and ShowAlert reads them and then resets them to true and "".
     */
    private boolean resultRequest = true;
    private String errorMessage = "Inernet is not working";

    // For DisputeItem
    private ArrayAdapter<String> listAdapter;
    private ListView lstDisputeList;
    /**
     * Shared between the request-date parse and the per-item parse in the list callback. A failed
     * item parse therefore leaves the previous value in place.
     */
    Date date;

    // For Dispute header
    private Button btnAddNewAssistant;
    /**
     * Taken from intent extras, with 0 when an extra is missing. disputeId selects the item list,
     * disputeTypeId the type description and disputeStatusId the status description.
     */
    private Integer disputeId, disputeTypeId, disputeStatusId;
    private DisputeItem2 disputeItem2;
    private TextView txtDisputeType;
    private TextView txtStatus;
    private TextView txtRequestDate;

    // For Ride
    private TextView lblTip;
    private TextView txtRideFare;

    // For Preferences
    SharedPreferences sharedpreferences;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Holds the DisputeItemId of each received item, at the same index as its row in listAdapter.
     */
    long idArray[];

    /**
     * Zoom level used in the static-map URL, derived from the ride distance. It falls back to 13
     * when the helper returns 0.
     */
    public double ZoomLevel;
    /**
     * Built lazily by the first ParserTask that has a route to draw, reused by later ones, and
     * shut down in onDestroy.
     */
    private Picasso routePicasso;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispute_list);

        // Assigned first because the request headers (getToken) and the notification click handler
        // read Vars.Static_OBJ.
        Vars.Static_OBJ = (AppController) getApplicationContext();
        sharedpreferences = getSharedPreferences("EasyRider", Context.MODE_PRIVATE);
        Support.GetStaticValues(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        try {
            // Every later GetLabel call reads from db, so the toolbar title, the tip label and the
            // alert texts all depend on this setup having produced a DBAdapter.
            db = new DBAdapter(getApplicationContext(),
                    getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception ex) {
            Support.SendErrorLogToServer(getApplicationContext(),
                    "android/rider/Disputeactivity", ex,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

        TextView txt_Title = (TextView) toolbar.findViewById(R.id.txt_Title);
        ImageView img_Notification = (ImageView) toolbar.findViewById(R.id.img_Notification);
        txt_Title.setText(db.GetLabel("Ride_Dispute"));
        TextView txtUnreadNotification = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
        // The unread badge is hidden at zero and otherwise shows the count as plain text.
        if (Vars.NotificationUnreadCount == 0)
            txtUnreadNotification.setVisibility(View.GONE);
        else {
            txtUnreadNotification.setVisibility(View.VISIBLE);
            txtUnreadNotification.setText(Vars.NotificationUnreadCount + "");
        }
        img_Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vars.Static_OBJ.setLastActivity("Notification");
                Support.RedirectIntoNotification(DisputeListActivity.this);
            }
        });
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);

        // Toolbar - Begin
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Toolbar - End

        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                return view;
            }
        };

        findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.hideKeyboard(DisputeListActivity.this);
            }
        });

        lstDisputeList = (ListView) findViewById(R.id.lstDisputeList);

        // For GET references (Begin)
        txtTip = (TextView) findViewById(R.id.txtTip);
        txtPickupAddress = (TextView) findViewById(R.id.txtPickupAddress);
        txtDestinationAddress = (TextView) findViewById(R.id.txtDestinationAddress);
        lblTip = (TextView) findViewById(R.id.lblTip);
        lblTip.setText(db.GetLabel("Tip"));

        txtRideFare = (TextView) findViewById(R.id.txtRideFare);
        txtRequestDate = (TextView) findViewById(R.id.txtRequestDate);

        txtDisputeType = (TextView) findViewById(R.id.txtDisputeType);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        StaticMap = (ImageView) findViewById(R.id.StaticMap);

        // For GET references (End)
        Intent intent = getIntent();
        Bundle bundle = getIntent().getExtras();

        // getIntExtra and getDoubleExtra return 0 when the key is missing, so absent ids become 0
        // in the request URLs.
        disputeId = intent.getIntExtra("DisputeId", 0);
        disputeTypeId = intent.getIntExtra("DisputeTypeId", 0);
        disputeStatusId = intent.getIntExtra("DisputeStatusId", 0);
        Double rideFare = intent.getDoubleExtra("RideFare", 0);
        String requestedDate = intent.getStringExtra("RequestedDate");
        Double DoTip = intent.getDoubleExtra("Tip", 0);

        // Formats with two decimals after a "$ " prefix. For example, a tip of 3.5 becomes "$
        // 3.50".
        txtTip.setText(String.format("$ %.2f", DoTip));
        Support.hideKeyboard(this);
        // Any fare of zero or below is shown as "$ 0.00". A fare of 12.5 becomes "$ 12.50".
        if (rideFare > 0) {
            txtRideFare.setText(String.format("$ %.2f", rideFare));
        } else {
            txtRideFare.setText("$ 0.00");
        }

        //For Map
        key = "&key=" + getResources().getString(R.string.google_maps_key);
        // The map and addresses are filled only when the extras bundle carries a ride. Without
        // one, StaticMap keeps its layout visibility and the address views keep their layout text.
        if (bundle != null) {
            if (bundle.containsKey("detail")) {
                ride = (Ride2) bundle.getSerializable("detail");
            }
            if (ride != null) {
                // All four coordinate strings must be non-null and non-empty before any of them is
                // parsed. Otherwise the map is hidden in the else branch.
                if (ride.getInitialRiderLatitude() != null &&
                        ride.getInitialRiderLongitude() != null &&
                        ride.getFinalRiderLatitude() != null &&
                        ride.getFinalRiderLongitude() != null &&
                        !ride.getInitialRiderLatitude().isEmpty() &&
                        !ride.getInitialRiderLongitude().isEmpty() &&
                        !ride.getFinalRiderLatitude().isEmpty() &&
                        !ride.getFinalRiderLongitude().isEmpty()) {

                    StaticMap.setVisibility(View.VISIBLE);
                    // The zoom is computed from the distance between the start and end points,
                    // using the start latitude. A result of exactly 0 is replaced by 13 below.
                    ZoomLevel = Support.getZoomForMetersWide(this, Support.GetDistance(Double.parseDouble(ride.InitialRiderLatitude), Double.parseDouble(ride.InitialRiderLongitude), Double.parseDouble(ride.FinalRiderLatitude), Double.parseDouble(ride.FinalRiderLongitude)), Double.parseDouble(ride.InitialRiderLatitude));
                    if (ZoomLevel == 0) {
                        ZoomLevel = 13;
                    }
                    // Builds a 600x300 roadmap with a blue marker at the start and a green marker
                    // at the end. "%7C" is the URL-encoded "|" separating a marker's style from
                    // its location. The API key is appended only when the URL is loaded.
                    StaticMapUrl = Vars.GoogleApiUrl + "/maps/api/staticmap?zoom=" + ZoomLevel + "&size=600x300&maptype=roadmap&markers=color:blue%7C" + ride.getInitialRiderLatitude() + "," + ride.getInitialRiderLongitude() + "&markers=color:green%7C" + ride.getFinalRiderLatitude() + "," + ride.getFinalRiderLongitude();
                    PathUrl = "&path=" + ride.getInitialRiderLatitude() + "," + ride.getInitialRiderLongitude() + "|" + ride.getFinalRiderLatitude() + "," + ride.getFinalRiderLongitude();
                    // Starts the asynchronous route fetch. Its result later loads either the route
                    // image or the plain marker map into StaticMap.
                    drawPolyline(new LatLng(Support.StringToDouble(ride.getInitialRiderLatitude()), Support.StringToDouble(ride.getInitialRiderLongitude())), new LatLng(Support.StringToDouble(ride.getFinalRiderLatitude()), Support.StringToDouble(ride.getFinalRiderLongitude())));
                    // A literal "null" string counts as missing, like a real null. Either case
                    // triggers reverse geocoding of the start point, and a geocoding error leaves
                    // the text unchanged.
                    if (ride.getPickupAddress() != null && !ride.getPickupAddress().equals("null")) {
                        txtPickupAddress.setText(ride.getPickupAddress());
                    } else {
                        WebServices.GetAddressFromLatLong(this, new LatLng(Double.parseDouble(ride.getInitialRiderLatitude()), Double.parseDouble(ride.getInitialRiderLongitude())), new AppController.StringRequestCallback() {
                            @Override
                            public void onSuccess(String result) {
                                txtPickupAddress.setText(result);
                            }

                            @Override
                            public void onError(VolleyError error) {

                            }
                        });
                    }
                    // Same rule as the pickup address, applied to the end coordinates.
                    if (ride.getDestinationAddress() != null && !ride.getDestinationAddress().equals("null")) {
                        txtDestinationAddress.setText(ride.getDestinationAddress());
                    } else {
                        WebServices.GetAddressFromLatLong(this, new LatLng(Double.parseDouble(ride.getFinalRiderLatitude()), Double.parseDouble(ride.getFinalRiderLongitude())), new AppController.StringRequestCallback() {
                            @Override
                            public void onSuccess(String result) {
                                txtDestinationAddress.setText(result);
                            }

                            @Override
                            public void onError(VolleyError error) {

                            }
                        });
                    }
                } else {
                    StaticMap.setVisibility(View.GONE);
                }
            }
        }

        // The request date arrives as "yyyy-MM-dd'T'HH:mm:ss" and is shown as "MM-dd-yyyy hh:mm:ss
        // a" with an AM/PM marker. When parsing fails, the date view is hidden instead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

        try {
            date = sdf.parse(requestedDate);
            SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a",Locale.US);
            String dateString = dateformat.format(date);
            txtRequestDate.setText(dateString);
        } catch (ParseException e1) {
            e1.printStackTrace();
            Support.SendErrorLogToServer(DisputeListActivity.this,
                    "android/rider/DisputeListActivity", e1,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
            txtRequestDate.setVisibility(View.GONE);
        }
        // Without a network, onCreate stops here. That skips all three requests, the progress
        // dialog, the alert builder setup and the preference listener creation.
        if (Support.IsNetworkNotConnected(DisputeListActivity.this)) {
            return;
        }

        // The server response is reshaped in parseNetworkResponse. A body without the id keys
        // arrives here as {"result":"0"}, so has("DisputeTypeId") is false and the view stays
        // untouched.
        GetDataDispute(new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("DisputeTypeId")) {
                    try {
                        String type_horariode = response.getString("DisputeTypeDescription");
                        txtDisputeType.setText(type_horariode);
                    } catch (JSONException ex) {
                        // A body that contains the id but lacks the description shows "--"
                        // instead.
                        txtDisputeType.setText("--");
                        Support.SendErrorLogToServer(DisputeListActivity.this,
                                "android/rider/DisputeListActivity/GetDataDispute", ex,
                                Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }

            }

            @Override
            public void onError(VolleyError error) {
                // Clearing resultRequest makes ShowAlert keep the errorMessage set below rather
                // than its fixed default text.
                resultRequest = false;
                // A timeout gets its own label-based alert and does not go through ShowAlert, so
                // resultRequest stays false until ShowAlert next resets it.
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(DisputeListActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = db.GetLabel("Internet_is_not_working");
                    ShowAlert();
                }
            }
        }, Support.GetPref(getApplication(), "AccessURL") + "/api/disputetype?id=" + disputeTypeId);

        if (Support.IsNetworkNotConnected(DisputeListActivity.this)) {
            return;
        }

        GetDataDispute(new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Same reshaping rule as the type request: only a body containing DisputeStatusId
                // updates txtStatus.
                if (response.has("DisputeStatusId")) {
                    try {
                        String status = response.getString("DisputeStatusDescription");
                        txtStatus.setText(status);
                    } catch (JSONException ex) {
                        txtStatus.setText("--");
                        Support.SendErrorLogToServer(DisputeListActivity.this,
                                "android/rider/DisputeListActivity/GetDataDispute", ex,
                                Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                // As in the type request, clearing resultRequest lets this errorMessage reach
                // ShowAlert.
                resultRequest = false;
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(DisputeListActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = "Internet is nor working, try again";
                    ShowAlert();
                }
            }
        }, Support.GetPref(getApplication(), "AccessURL") + "/api/disputestatus?id=" + disputeStatusId);

        // Shown after the two description requests are queued. It is hidden by the item-list
        // callback, by ShowAlert, or by the route-map pipeline, whichever runs first.
        showProgressDialog();
        // Create a new AlertDialog.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertBuilder = new AlertDialog.Builder(this);

        if (Support.IsNetworkNotConnected(DisputeListActivity.this)) {
            return;
        }

        // The item list uses its own request method with a JSON array response. On success it also
        // hides the progress dialog.
        ListDisputeItem(new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<DisputeItem2>>() {
                    }.getType();
                    // Gson maps each array element onto DisputeItem2 by field name. Malformed data
                    // raises JsonParseException, which is caught below and ends in ShowAlert.
                    List<DisputeItem2> disputeList = gson.fromJson(response.toString(), type);

                    String name = "";
                    if (disputeList.size() > 0) {
                        // idArray is allocated only when there is at least one item. An empty
                        // array leaves it unassigned and the ListView without an adapter.
                        idArray = new long[disputeList.size()];
                        int i = 0;
                        for (i = 0; i < disputeList.size(); i++) {

                            idArray[i] = disputeList.get(i).DisputeItemId;

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                            try {
                                // If this parse fails, date keeps the previous item's value, or
                                // the request date for the first item, and that value is formatted
                                // into the row.
                                date = sdf.parse(disputeList.get(i).RegisteredDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                Support.SendErrorLogToServer(DisputeListActivity.this,
                                        "android/rider/DisputeListActivity", e,
                                        Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }

                            SimpleDateFormat formated = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.US);
                            // Later checks override earlier ones, so UserName wins over RiderName,
                            // which wins over DriverName. name is not reset per item, so an item
                            // with all three null repeats the previous item's name.
                            if (disputeList.get(i).DriverName != null) {
                                name = disputeList.get(i).DriverName;
                            }
                            if (disputeList.get(i).RiderName != null) {
                                name = disputeList.get(i).RiderName;
                            }
                            if (disputeList.get(i).UserName != null) {
                                name = disputeList.get(i).UserName;
                            }
                            // Each row reads "<MM-dd-yyyy hh:mm:ss a> - <name> - <Description>".
                            listAdapter.add(formated.format(date) + " - " + name + " - " + disputeList.get(i).Description);
                        }
                        if (i > 0) {
                            lstDisputeList.setAdapter(listAdapter);
                        }
                    }
                    hideProgressDialog();
                } catch (JsonParseException e) {
                    Log.e("errorListDisputeItem", e.toString());
                    Support.SendErrorLogToServer(DisputeListActivity.this,
                            "android/rider/DisputeListActivity/ListDisputeItem", e,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                    ShowAlert();
                }

            }

            @Override
            public void onError(VolleyError error) {
                // This callback never clears resultRequest. Unless another path has already
                // cleared it, ShowAlert shows its fixed default message for non-timeout errors.
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(DisputeListActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    Log.e("errorListDisputeItem", error.toString());
                    ShowAlert();
                }
            }
        });

        // Registered in onResume and unregistered in onPause, so it fires only while the screen is
        // in the foreground. It reacts only to the "Pref_Trigger_Schedule_Time" key, reading the
        // message and type preferences and showing them through Support.AlertNotification.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals("Pref_Trigger_Schedule_Time")) {
                    String Pref_Trigger_Schedule_Message = Support.GetPref(getApplicationContext(), "Pref_Trigger_Schedule_Message");
                    String Str_Pref_Trigger_Schedule_Type = Support.GetPref(getApplicationContext(), "Pref_Trigger_Schedule_Type");
                    Support.AlertNotification(DisputeListActivity.this, Pref_Trigger_Schedule_Message, Str_Pref_Trigger_Schedule_Type);
                }
            }
        };

    }
    // Requests the route between the two points and draws it on the static map
    private void drawPolyline(LatLng initialPoint, LatLng finalPoint) {

        // Shown before the route fetch. ParserTask.onPostExecute or loadStaticMap hides it once
        // the map image is requested.
        showProgressDialog();
        String url = "";
        // If either point is null, url stays empty and no task is started.
        if (initialPoint != null && finalPoint != null) {
            // Origin of route
            String str_origin = "origin=" + initialPoint.latitude + "," + initialPoint.longitude;
            // Destination of route
            String str_dest = "destination=" + finalPoint.latitude + "," + finalPoint.longitude;
            // Sensor parameter
            String sensor = "sensor=false";
            // The request carries only origin, destination and sensor=false. The JSON reply is
            // parsed later by DataParser in ParserTask.
            String parameters = str_origin + "&" + str_dest + "&" + sensor;
            url = Vars.GoogleApiUrl + "/maps/api/directions/json?" + parameters;
        }
        if (!url.isEmpty())
            new FetchUrl().execute(url);
    }

    /**
     * Downloads the directions JSON off the main thread and passes the text, possibly empty, to a
     * new ParserTask on the main thread.
     */
    private class FetchUrl extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            // For storing data from web service
            String data = "";
            try {
                // An empty URL skips the download, so an empty string is passed on to ParserTask.
                if (!url[0].isEmpty()) {
                    // Fetching the data from web service
                    data = downloadUrl(url[0]);
                }

            } catch (Exception e) {
                // Runs on the background thread, which is why loadStaticMap posts its work through
                // runOnUiThread.
                loadStaticMap();
                Log.d("Background Task", e.toString());
                Support.SendErrorLogToServer(DisputeListActivity.this,
                        "android/rider/map", e,
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Parsing is chained here rather than done inline, so the JSON is parsed on a second
            // background task. An empty result still goes through and fails in the parser.
            ParserTask parserTask = new ParserTask();
            // Invokes the thread for parsing the JSON data
            parserTask.execute(result);

        }
    }

    /**
     * Returns the whole response body as one string, with line breaks removed because readLine
     * strips them. Any failure inside the try is logged, triggers the marker-only map, and returns
     * "".
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting to url
            urlConnection.connect();
            // Reading data from url
            urlConnection.setReadTimeout(15000);
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            // Lines are concatenated without separators. The JSON stays valid because line breaks
            // are only whitespace between tokens.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();

        } catch (Exception e) {
            loadStaticMap();
            Log.d("Exception", e.toString());
            Support.SendErrorLogToServer(this,
                    "android/rider/DisputeListActivity", e,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } finally {

            // The stream and connection are released on both success and failure. An IOException
            // from close propagates to the caller, and FetchUrl catches it.
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Turns the directions JSON into routes, each a list of point maps with "lat" and "lng" string
     * values, and builds the route-map image URL from them.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                // An empty or non-JSON string throws here. That falls back to loadStaticMap and
                // returns null routes.
                jObject = new JSONObject(jsonData[0]);
                DataParser parser = new DataParser();
                // Starts parsing data
                routes = parser.parse(jObject);
            } catch (Exception e) {
                loadStaticMap();
                Log.d("ParserTask", e.toString());
                e.printStackTrace();
                Support.SendErrorLogToServer(DisputeListActivity.this,
                        "android/rider/map", e,
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            return routes;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // A null result means parsing failed, and loadStaticMap has already hidden the dialog
            // and loaded the plain map.
            if (result == null)
                return;

            ArrayList<LatLng> points = new ArrayList<LatLng>();

            // Traversing through all the routes
            for (int i = 0; i < result.size(); i++) {
                // points is recreated for every route, so only the last route's points reach the
                // path string below.
                points = new ArrayList<LatLng>();

                // Fetching i-th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i-th route
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);

                    // Each point map is read through the "lat" and "lng" keys that DataParser
                    // filled.
                    double lat = Support.StringToDouble(point.get("lat"));
                    double lng = Support.StringToDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }
            }


            String _Path = "";
            // Points are joined as "lat,lng" pairs separated by "%7C" (an encoded "|") with no trailing separator.
            // For example, two points give "1.0,2.0%7C3.0,4.0".
            for (int k = 0; k < points.size(); k++) {
                if (k < points.size() - 1)
                    _Path = _Path + points.get(k).latitude + "," + points.get(k).longitude + "%7C";
                else
                    _Path = _Path + points.get(k).latitude + "," + points.get(k).longitude;
            }

            // With no points, for example when the directions reply has no routes, the
            // markers-only map is loaded instead.
            if (!_Path.isEmpty()) {
                // The path comes after the marker URL and before the key. For example, points
                // (1.0,2.0) and (3.0,4.0) yield "&path=1.0,2.0%7C3.0,4.0".
                String UrlStatic = StaticMapUrl + "&path=" + _Path + key;
                Picasso.Builder builder = new Picasso.Builder(DisputeListActivity.this);
                // If the route image fails to load, for example because the URL is too long or the
                // request is rejected, the listener falls back to the markers-only map.
                builder.listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        loadStaticMap();
                    }
                });
                // Only the first builder is ever built. Later ParserTasks reuse that instance and
                // its listener.
                if (routePicasso == null) {
                    routePicasso = builder.build();
                }
                routePicasso.load(UrlStatic).fit().into(StaticMap);
            } else {
                loadStaticMap();
            }

            hideProgressDialog();

        }
    }

    /**
     * Fallback that shows the marker-only map. It is called from background threads in FetchUrl,
     * downloadUrl and ParserTask, so both the dialog dismissal and the Picasso call are posted to
     * the UI thread.
     */
    private void loadStaticMap() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                // Uses the shared Picasso instance, not routePicasso, so this load is unaffected
                // by routePicasso.shutdown().
                Picasso.with(getApplicationContext()).load(StaticMapUrl + key).fit().into(StaticMap);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Support.GetStaticValues(this);
        // Paired with the unregister call in onPause, so the listener is active only between
        // onResume and onPause.
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    private void showProgressDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar home button, closes the screen.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        try {
            // Dismissing the dialog before the window goes away avoids a leaked-window error.
            // Shutting down routePicasso releases the instance built in ParserTask.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            if (routePicasso != null) {
                routePicasso.shutdown();
            }
        } catch (Exception ex) {
            Support.SendErrorLogToServer(this,
                    "android/rider/DisputeActivity/onDestroy", ex,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity hides the soft keyboard if a view has focus.
        // Returning true marks the event as handled.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return true;
    }

    public void ListDisputeItem(final AppController.JSONArrayCallback callback) {
        // Fetches the items of disputeId as a JSON array. Failures are logged with the URL path
        // before the caller's onError runs.
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Support.GetPref(getApplication(), "AccessURL") + "/api/listdisputeitem?id=" + disputeId,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Support.ResetSSLException receives every Volley error first, before the log and
                // callback.
                Support.ResetSSLException(getApplicationContext(), error);
                Support.SendErrorLogToServer(DisputeListActivity.this,
                        "android/rider/DisputeListActivity/ListDisputeItem" +
                                " URL : /api/listdisputeitem?id=" + disputeId, error,
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
                callback.onError(error);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                // The bearer token is read when Volley builds the request, so it reflects the
                // token held by Vars.Static_OBJ at send time.
                params.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return params;
            }
        };

        // A retry count of 0 with backoff 1.0 means a single attempt that times out after
        // Vars.NetworkTimeout milliseconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, 1.0f));

        // No cache
        jsonObjectRequest.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueueHigh(jsonObjectRequest);
    }

    public void ShowAlert() {
        hideProgressDialog();
        // Callers that want their own text must set resultRequest to false first. Otherwise the
        // fixed default replaces errorMessage.
        if (resultRequest) errorMessage = "Internet is not working";

        alertBuilder.setTitle(db.GetLabel("Alert"));
        alertBuilder.setMessage(errorMessage);
        alertBuilder.setPositiveButton(db.GetLabel("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // A new dialog is created from the shared builder on each call, replacing the reference
        // created in onCreate.
        alertDialog = alertBuilder.create();
        alertDialog.show();
        // Resetting here means the next error starts from the defaults again.
        errorMessage = "";
        resultRequest = true;
    }

    public void GetDataDispute(final AppController.JSONObjectCallback callback, final String urlLink) {
        // Used for both the type and the status lookup. The caller chooses the URL and decides
        // which fields of the reshaped response to read.
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlLink,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Support.ResetSSLException(getApplicationContext(), error);
                // Unlike ListDisputeItem, the caller's onError runs before the error is logged.
                callback.onError(error);
                Support.SendErrorLogToServer(DisputeListActivity.this,
                        "android/rider/DisputeListActivity/GetDataDispute" +
                                " url : " + urlLink, error,
                        Thread.currentThread().getStackTrace()[2].getLineNumber());

            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {

                    // Decodes the body with the charset from the response headers, which
                    // HttpHeaderParser resolves.
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                    // A body containing neither id key is replaced by {"result":"0"}, and
                    // resultRequest is cleared. The onSuccess callbacks then find no id key and
                    // leave their views untouched.
                    if (!json.contains("DisputeTypeId") && !json.contains("DisputeStatusId")) {
                        json = "{\"result\":\"0\"}";
                        resultRequest = false;
                    } else resultRequest = true;
                    errorMessage = "";
                    // Malformed JSON becomes a ParseError, which Volley routes to onErrorResponse
                    // instead of onResponse.
                    return Response.success(
                            json != null && json.length() > 0 ? new JSONObject(json) : null,
                            HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, 1.0f));

        jsonObjectRequest.setShouldCache(false);

        // Goes through AppController's standard queue, while the item list uses
        // addToRequestQueueHigh.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
