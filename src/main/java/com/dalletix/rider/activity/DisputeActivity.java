/*
 * Shows the details of a finished ride and lets the rider file a dispute about it with the
 * backend. onCreate fills the fare, tip, date and addresses from the launching intent, starts the
 * route-map chain and fetches the dispute types into the spinner. The register button validates
 * the form, builds a Dispute2 and posts it through IncludeDispute. The map chain runs
 * drawPolyline, then FetchUrl off the main thread, then ParserTask, then Picasso; if any step
 * fails, loadStaticMap shows a markers-only image instead. The fields errorMessage and
 * resultRequest carry the message between the error paths and ShowAlert, and every on-screen label
 * is read from the local database through GetName.
 */
package com.dalletix.rider.activity;

import android.app.ProgressDialog;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
import com.dalletix.rider.model.Dispute2;
import com.dalletix.rider.model.DisputeType;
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also acts as the click handler for the register button, so onClick below sees only
 * clicks from views registered with this.
 */
public class DisputeActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView txtPickup, txtDestination, txtRequestDate, txtRideFare, txtTip, lblTip;
    private EditText txtDescription;
    private Button btnRegister;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    private ProgressDialog pDialog;
    private Picasso routePicasso;
    private Spinner spinDisputeType;
    private ArrayAdapter<String> listDisputeType;
    /**
     * Maps spinner positions to dispute type ids. Slot 0 is the placeholder id 0, and slot i+1
     * holds the id of the i-th listed type. It stays null until the type list has loaded.
     */
    int[] disputeTypeArray;
    /**
     * errorMessage and resultRequest work as a pair: when resultRequest is false, ShowAlert shows
     * errorMessage as it is; when it is true, a generic network message replaces it. ShowAlert
     * sets both back afterwards.
     */
    private String errorMessage;
    private boolean resultRequest = true;
    private Dispute2 dispute2;
    Toolbar toolbar;
    ImageView StaticMap;
    /**
     * StaticMapUrl holds the base static-map URL with zoom, size and the two markers, and the
     * route path and key are appended later. It is set only when the ride has all four
     * coordinates.
     */
    String StaticMapUrl, PathUrl;
    Ride2 ride;
    SharedPreferences sharedpreferences;
    DBAdapter db;
    Intent intent;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Query suffix carrying the Maps key from resources; it is appended to every static-map image
     * URL.
     */
    String key;

    /**
     * Builds the screen in a fixed order: the database first, because every label comes from it,
     * then the toolbar and views, then the dialogs, then the intent data and map, and finally the
     * network load of the dispute types.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispute);
        Vars.Static_OBJ = (AppController) getApplicationContext();
        // Preferences file whose changes the listener created at the end of onCreate watches while
        // the activity is resumed.
        sharedpreferences = getSharedPreferences("EasyRider",
                MODE_PRIVATE);
        Support.GetStaticValues(DisputeActivity.this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            // Prepares the label database. A failure is only logged, and the label calls that
            // follow still use db.
            db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception ex) {
            Support.SendErrorLogToServer(getApplicationContext(), "android/rider/Disputeactivity", ex,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_Title);
        ImageView NotificationImg = (ImageView) toolbar.findViewById(R.id.img_Notification);
        txtTitle.setText(db.GetLabel("Ride_Dispute"));
        TextView TxtUnReadNotificationCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
        // The unread badge is hidden at zero and otherwise shows the count as text; it is read
        // once here from the shared Vars value.
        if (Vars.NotificationUnreadCount == 0) {
            TxtUnReadNotificationCount.setVisibility(View.GONE);
        } else {
            TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
            TxtUnReadNotificationCount.setText("" + Vars.NotificationUnreadCount);
        }
        NotificationImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Vars.Static_OBJ.setLastActivity("Notification");
                Support.RedirectIntoNotification(DisputeActivity.this);
            }
        });

        setSupportActionBar(toolbar);
        // Both the toolbar navigation icon and any options item end the screen: the first through
        // onBackPressed and the second through finish in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        txtPickup = (TextView) findViewById(R.id.txtPickup);
        txtDestination = (TextView) findViewById(R.id.txtDestination);
        lblTip = (TextView) findViewById(R.id.lblTip);
        txtTip = (TextView) findViewById(R.id.txtTip);
        txtPickup.setText("");
        lblTip.setText(GetName("Tip"));
        txtRequestDate = (TextView) findViewById(R.id.txtRequestDate);
        txtRideFare = (TextView) findViewById(R.id.txtRideFare);
        txtDescription = (EditText) findViewById(R.id.txtDescription);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        StaticMap = (ImageView) findViewById(R.id.StaticMap);
        btnRegister.setOnClickListener(this);
        spinDisputeType = (Spinner) findViewById(R.id.spinDisputeType);

        // One non-cancelable progress dialog is reused for the route-map load, the dispute-type
        // load and the submit; showProgressDialog and hideProgressDialog guard against showing or
        // dismissing it twice.
        pDialog = new ProgressDialog(DisputeActivity.this);
        pDialog.setMessage(db.GetLabel("Loading") + "...");
        pDialog.setCancelable(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        alertDialog = new AlertDialog.Builder(DisputeActivity.this).create();
        alertDialog.setTitle(GetName("Alert"));
        alertBuilder = new AlertDialog.Builder(DisputeActivity.this);

        Calendar.getInstance();

        Intent intent = getIntent();
        // Fare and tip default to 0.00 when the extra is absent and are shown with two decimals,
        // so 12.5 appears as "$ 12.50".
        Double rideFare = intent.getDoubleExtra("RideFare", 0.00);
        String requestedDate = intent.getStringExtra("RequestedDate");
        txtRideFare.setText(String.format("$ %.2f", rideFare));
        txtTip.setText(String.format("$ %.2f", intent.getDoubleExtra("Tip", 0.00)));
        View.OnClickListener hideKeyboard = new View.OnClickListener() {
            public void onClick(View v) {
                Support.hideKeyboard(DisputeActivity.this);
            }
        };
        // Taps on either container hide the soft keyboard; onTouchEvent does the same for touches
        // that reach the activity.
        findViewById(R.id.main_container).setOnClickListener(hideKeyboard);
        findViewById(R.id.Container).setOnClickListener(hideKeyboard);

        Support.hideKeyboard(DisputeActivity.this);
        key = "&key=" + getResources().getString(R.string.google_maps_key);
        Bundle bnd = getIntent().getExtras();
        // The map and addresses are shown only when the intent carries a serialized Ride2 under
        // "detail"; otherwise the map view keeps its layout visibility and the address fields stay
        // as set above.
        if (bnd != null && bnd.containsKey("detail")) {
            ride = (Ride2) bnd.getSerializable("detail");
            // All four coordinate strings must be non-null and non-empty before they are parsed as
            // doubles below; if any one is missing, the map image is hidden.
            if (ride != null && ride.getInitialRiderLatitude() != null && ride.getInitialRiderLongitude() != null
                    && ride.getFinalRiderLatitude() != null && ride.getFinalRiderLongitude() != null && !ride.getInitialRiderLatitude().isEmpty()
                    && !ride.getInitialRiderLongitude().isEmpty() && !ride.getFinalRiderLatitude().isEmpty() && !ride.getFinalRiderLongitude().isEmpty()) {
                StaticMap.setVisibility(View.VISIBLE);
                // The straight-line distance between pickup and drop-off, together with the pickup
                // latitude, picks a zoom level wide enough to show both points.
                double Distance = Support.GetDistance(Double.parseDouble(ride.InitialRiderLatitude), Double.parseDouble(ride.InitialRiderLongitude),
                        Double.parseDouble(ride.FinalRiderLatitude), Double.parseDouble(ride.FinalRiderLongitude));
                double zoomWidth = Support.getZoomForMetersWide(DisputeActivity.this, Distance,
                        Double.parseDouble(ride.InitialRiderLatitude));

                // A zoom of exactly 0.0 falls back to 13. The markers use %7C, the encoded "|"
                // separator, with blue for pickup and green for drop-off. The key is not part of
                // this string and is appended each time the URL is loaded.
                StaticMapUrl = Vars.GoogleApiUrl + "/maps/api/staticmap?zoom="
                        + (zoomWidth == 0.0 ? 13 : zoomWidth) + "&size=600x300&maptype=roadmap&markers=color:blue%7C"
                        + ride.getInitialRiderLatitude() + "," + ride.getInitialRiderLongitude() + "&markers=color:green%7C"
                        + ride.getFinalRiderLatitude() + "," + ride.getFinalRiderLongitude();
                PathUrl = "&path=" + ride.getInitialRiderLatitude() + "," + ride.getInitialRiderLongitude() + "|" +
                        ride.getFinalRiderLatitude() + "," + ride.getFinalRiderLongitude();
                // Starts the asynchronous route fetch. Its result replaces the image with one that
                // includes the driven path; failures fall back to the markers-only URL built
                // above.
                drawPolyline(
                        new LatLng(Support.StringToDouble(ride.getInitialRiderLatitude()), Support.StringToDouble(ride.getInitialRiderLongitude())),
                        new LatLng(Support.StringToDouble(ride.getFinalRiderLatitude()), Support.StringToDouble(ride.getFinalRiderLongitude()))
                );
                // A stored address is used unless it is null or the literal text "null"; otherwise
                // the point is reverse-geocoded and the field is filled when the reply arrives.
                // Lookup errors leave the field as it is.
                if(ride.getPickupAddress() != null && !ride.getPickupAddress().equals("null")){
                    txtPickup.setText(ride.getPickupAddress());
                }else {
                    WebServices.GetAddressFromLatLong(this, new LatLng(Double.parseDouble(ride.getInitialRiderLatitude()), Double.parseDouble(ride.getInitialRiderLongitude())),
                            new AppController.StringRequestCallback() {
                                public void onSuccess(String result) {
                                    txtPickup.setText(result);
                                }

                                @Override
                                public void onError(VolleyError error) {
                                }
                            });
                }
                if(ride.getDestinationAddress() != null && !ride.getDestinationAddress().equals("null")) {
                    txtDestination.setText(ride.getDestinationAddress());
                }else {
                    WebServices.GetAddressFromLatLong(this, new LatLng(Double.parseDouble(ride.getFinalRiderLatitude()), Double.parseDouble(ride.getFinalRiderLongitude())),
                            new AppController.StringRequestCallback() {
                                public void onSuccess(String result) {
                                    txtDestination.setText(result);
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
        Date requestDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Only strings longer than one character are parsed. The server form yyyy-MM-ddTHH:mm:ss
        // is turned into a 12-hour month-first form with AM/PM, and a parse failure is logged and
        // leaves the date field empty.
        if (requestedDate.length() > 1) {
            try {
                requestDate = dateFormat.parse(requestedDate);
            } catch (ParseException e) {
                Support.SendErrorLogToServer(DisputeActivity.this, "android/rider/DisputeActivity/ParseDate", e,
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
                e.printStackTrace();
            }
            SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.US);
            if (requestDate != null) {
                String formattedDate = format.format(requestDate);
                txtRequestDate.setText(formattedDate);
            }
        }
        // The adapter stays empty until the dispute types arrive; it is attached to the spinner
        // only in the success callback.
        listDisputeType = new ArrayAdapter<String>(this,
                R.layout.spinner_item, android.R.id.text1);
        listDisputeType.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // With no network the method returns here, so neither the dispute types nor the preference
        // listener below are set up.
        if (Support.IsNetworkNotConnected(DisputeActivity.this)) return;
        // The JSON array is mapped to DisputeType objects with Gson, and type 5 is dropped before
        // the spinner is filled.
        GetDisputetype(new AppController.JSONArrayCallback() {
            public void onSuccess(JSONArray result) {
                try {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<DisputeType>>() {
                    }.getType();
                    List<DisputeType> disputeTypeList = gson.fromJson(result.toString(), listType);
                    int i;
                    // Dispute type 5 is left out of the selectable list
                    for (i = 0; i < disputeTypeList.size(); i++) {
                        if (disputeTypeList.get(i).DisputeTypeId == 5) {
                            disputeTypeList.remove(i);
                        }
                    }
                    // The array is one longer than the list to make room for the placeholder. For
                    // example, types with ids 3 and 7 give [0, 3, 7] and the entries
                    // "Select_Option", desc3, desc7, so position 2 resolves to id 7.
                    disputeTypeArray = new int[disputeTypeList.size() + 1];
                    listDisputeType.add(GetName("Select_Option"));
                    disputeTypeArray[0] = 0;
                    for (i = 0; i < disputeTypeList.size(); i++) {
                        disputeTypeArray[i + 1] = disputeTypeList.get(i).DisputeTypeId;
                        listDisputeType.add(disputeTypeList.get(i).DisputeTypeDescription);
                    }
                    spinDisputeType.setAdapter(listDisputeType);
                } catch (JsonParseException e) {
                    Support.SendErrorLogToServer(DisputeActivity.this, "android/rider/DisputeActivity/GetDisputetype", e,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                    Log.e("errorGetDisputetype", e.toString());
                    ShowAlert();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A timeout shows its own alert and closes the progress dialog directly. Other
                // errors go through ShowAlert with resultRequest still true, so they show the
                // generic network message.
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(DisputeActivity.this, GetName("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    Log.e("errorGetDisputetype", error.toString());
                    ShowAlert();
                }
            }
        });
        // Reacts only to the schedule trigger key by reading the stored message and type and
        // showing them as an alert notification. It is registered in onResume and unregistered in
        // onPause, so it fires only while this screen is in front.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals("Pref_Trigger_Schedule_Time")) {
                    String Message = Support.GetPref(DisputeActivity.this.getApplicationContext(), "Pref_Trigger_Schedule_Message");
                    String NotificationType = Support.GetPref(DisputeActivity.this.getApplicationContext(), "Pref_Trigger_Schedule_Type");
                    Support.AlertNotification(DisputeActivity.this, Message, NotificationType);
                }
            }
        };
    }

    private void showProgressDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Any options item, including the home arrow, closes the activity without setting a result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Support.GetStaticValues(this);
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Dismisses the shared progress dialog and shuts down the route Picasso instance before the
     * activity goes away. Errors here are logged so that super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            if (routePicasso != null) {
                routePicasso.shutdown();
            }
        } catch (Exception ex) {
            Support.SendErrorLogToServer(DisputeActivity.this, "android/rider/DisputeActivity/OnDestroy", ex,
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

    /**
     * Hides the keyboard for whichever view has focus and consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRegister) {
            // The progress dialog is shown before validation, so each early return below has to
            // hide it, either through ShowAlert or directly.
            showProgressDialog();
            dispute2 = new Dispute2();
            // Reads the id behind the chosen spinner row. The placeholder row, or a list that
            // never loaded, gives 0 and fails the check below.
            int disputeTypePos = disputeTypeArray == null ? 0 : disputeTypeArray[spinDisputeType.getSelectedItemPosition()];
            if (disputeTypePos <= 0) {
                errorMessage = GetName("Select_Issue_Type");
                // resultRequest is set to false so that ShowAlert shows this validation text
                // instead of the generic network message.
                resultRequest = false;
                ShowAlert();
                return;
            }
            dispute2.DisputeTypeId = disputeTypePos;
            if (txtDescription.getText().toString().isEmpty()) {
                errorMessage = GetName("Enter_Description");
                resultRequest = false;
                ShowAlert();
                return;
            }
            // The ride id comes from the application object rather than from the intent's Ride2.
            dispute2.RideId = Vars.Static_OBJ.getSelectedRideId();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Calendar cal = new GregorianCalendar();
            // The registration time is the device's local time in yyyy-MM-dd HH:mm:ss form, and
            // every new dispute is sent with status id 1.
            dispute2.RegisteredDate = sdf.format(cal.getTime());
            dispute2.DisputeStatusId = 1;
            dispute2.Description = txtDescription.getText().toString();
            dispute2.RiderId = Vars.Static_OBJ.getRiderId();
            // A missing connection is reported by Support; this screen only closes the progress
            // dialog and keeps the form filled.
            if (Support.IsNetworkNotConnected(DisputeActivity.this)) {
                hideProgressDialog();
                return;
            }
            // The response body is not read; any success shows a confirmation whose Ok button
            // returns RESULT_OK to the caller and finishes.
            IncludeDispute(dispute2, new AppController.JSONObjectCallback() {
                public void onSuccess(JSONObject result) {
                    errorMessage = GetName("Request_registered_successfully");
                    hideProgressDialog();
                    alertBuilder.setTitle(GetName("Alert"));
                    alertBuilder.setMessage(errorMessage);
                    alertBuilder.setPositiveButton(GetName("Ok"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    Intent data = new Intent();
                                    setResult(RESULT_OK, data);
                                    finish();
                                }
                            });
                    alertDialog = alertBuilder.create();
                    alertDialog.show();
                }

                @Override
                public void onError(VolleyError error) {
                    // This literal text is what ShowAlert shows for non-timeout failures, because
                    // resultRequest is false. On the timeout branch both values stay set until the
                    // next ShowAlert call.
                    errorMessage = "Internet is not working";
                    resultRequest = false;
                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(DisputeActivity.this, GetName("Connection_Timeout_Try_Again"));
                        hideProgressDialog();
                    } else {
                        ShowAlert();
                    }
                }
            });
        }
    }

    /**
     * GETs AccessURL plus /api/disputetype with the bearer token. A single attempt is made within
     * Vars.NetworkTimeout and the response is not cached. Results and errors are passed to the
     * callback.
     */
    public void GetDisputetype(final AppController.JSONArrayCallback callback) {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Support.GetPref(getApplication(), "AccessURL") +
                "/api/disputetype", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The SSL state is reset and the caller is notified before the error is logged to
                // the server, so a logging delay does not hold back the UI reaction.
                Support.ResetSSLException(getApplicationContext(), error);
                callback.onError(error);
                Support.SendErrorLogToServer(DisputeActivity.this, "android/rider/DisputeActivity/GetDisputetype",
                        "URL : /api/disputetype Error: " + Support.CatchVolleyError(error),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return headers;
            }
        };
        int socketTimeout = Vars.NetworkTimeout;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonArrayRequest.setRetryPolicy(policy);
        jsonArrayRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Posts the dispute as a JSON object to AccessURL plus /api/dispute, using the same headers
     * and single-attempt retry policy as the type request.
     */
    public void IncludeDispute(Dispute2 regobj, final AppController.JSONObjectCallback callback) {
        String jsonReg = new Gson().toJson(regobj);
        final HashMap<String, String> params = new HashMap<String, String>();
        try {
            // Gson output is flattened into a map of strings with getString, so every value is
            // sent as text: status id 1 becomes "1". If parsing throws, the keys read so far are
            // still posted.
            JSONObject jsonObject = new JSONObject(jsonReg);
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                params.put(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            Support.SendErrorLogToServer(this, "android/rider/DisputeActivity/IncludeDispute", e,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
            e.printStackTrace();
        }
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(
                Request.Method.POST,
                Support.GetPref(getApplication(), "AccessURL") +
                        "/api/dispute",
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Support.ResetSSLException(getApplicationContext(), error);
                callback.onError(error);
                // The error log includes the posted parameters so that a failed submit can be
                // matched to its payload.
                Support.SendErrorLogToServer(DisputeActivity.this, "android/rider/DisputeActivity/IncludeDispute",
                        "URL : /api/dispute " +
                                "Parms: " + Support.convertIntoJson(params) +
                                " ERROR : " + Support.CatchVolleyError(error),
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return headers;
            }

            // Decodes the body with the charset from the response headers. An empty body counts as
            // success with a null object, so the success callback can receive null; malformed JSON
            // or an unknown charset becomes a ParseError.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(jsonString != null && jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };
        int socketTimeout = Vars.NetworkTimeout;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonArrayRequest.setRetryPolicy(policy);
        jsonArrayRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonArrayRequest);

    }

    /**
     * Always hides the progress dialog first. It then shows a one-button alert with either the
     * caller's errorMessage or the generic message, and afterwards clears the message and sets
     * resultRequest back to true for the next call.
     */
    public void ShowAlert() {
        hideProgressDialog();
        if (resultRequest) {
            errorMessage = GetName("Internet_is_not_working");
        }
        alertBuilder.setTitle(GetName("Alert"));
        alertBuilder.setMessage(errorMessage);
        alertBuilder.setPositiveButton(GetName("Ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog = alertBuilder.create();
        alertDialog.show();
        errorMessage = "";
        resultRequest = true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every visible label is looked up by key in the local database, so db has to be ready before
     * the first call.
     */
    private String GetName(String Label) {
        return db.GetLabel(Label);
    }

    /**
     * Shows progress and builds a Directions request from the two points with JSON output. The
     * request is started only when both points exist; otherwise the URL stays empty and nothing
     * runs, leaving the dialog open.
     */
    private void drawPolyline(LatLng origin, LatLng dest) {
        showProgressDialog();
        String url = "";
        if (origin != null && dest != null) {
            String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
            String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
            String sensor = "sensor=false";
            String parameters = str_origin + "&" + str_dest + "&" + sensor;
            String output = "json";
            url = Vars.GoogleApiUrl + "/maps/api/directions/" + output + "?" + parameters;
        }
        if (!url.isEmpty()) {
            DisputeActivity.FetchUrl downloadTask = new DisputeActivity.FetchUrl();
            downloadTask.execute(url);
        }
    }

    /**
     * Downloads the Directions reply off the main thread. An empty URL or a failed download yields
     * "", and ParserTask is always started with whatever came back.
     */
    private class FetchUrl extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                if (!url[0].isEmpty()) {
                    data = downloadUrl(url[0]);
                }
            } catch (Exception ex) {
                // loadStaticMap posts its work to the UI thread, so it can be called from this
                // background method.
                loadStaticMap();
                Log.d("Background Task", ex.toString());
                Support.SendErrorLogToServer(DisputeActivity.this, "android/rider/DisputeActivity", ex,
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            return data;
        }

        /**
         * An empty string still goes to ParserTask, where it fails to parse and triggers the
         * markers-only fallback.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            DisputeActivity.ParserTask parserTask = new DisputeActivity.ParserTask();
            parserTask.execute(result);

        }
    }

    /**
     * Reads the whole response as text, with lines joined and no line breaks. Errors inside are
     * caught, trigger the fallback map and return "", so only a failure while closing the stream
     * reaches the caller.
     */
    private String downloadUrl(String myUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(myUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // The 15-second read timeout is set after connect, so it bounds only the reading of
            // the body.
            urlConnection.setReadTimeout(15000);
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception ex) {
            loadStaticMap();
            Log.d("Exception", ex.toString());
            Support.SendErrorLogToServer(DisputeActivity.this, "android/rider/DisputeActivity", ex,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        } finally {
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
     * Turns the Directions JSON into routes, each a list of maps with "lat" and "lng" strings, and
     * then loads a static map that draws the path.
     */
    private class ParserTask
            extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;
            try {
                jObject = new JSONObject(jsonData[0]);
                DataParser parser = new DataParser();
                routes = parser.parse(jObject);
            } catch (Exception e) {
                // A parse failure returns null routes after queuing the fallback map, which also
                // hides the progress dialog; onPostExecute then returns early.
                loadStaticMap();
                Log.d("ParserTask", e.toString());
                e.printStackTrace();
                Support.SendErrorLogToServer(DisputeActivity.this, "android/rider/DisputeActivity", e,
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points = new ArrayList<LatLng>();
            if (result == null) return;
            for (int i = 0; i < result.size(); i++) {
                // points is replaced on each route, so only the last route's points end up in the
                // path.
                points = new ArrayList<LatLng>();
                List<HashMap<String, String>> path = result.get(i);
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);
                    double lat = Support.StringToDouble(point.get("lat"));
                    double lng = Support.StringToDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                }
            }
            String polyLinePaths = "";
            // Points are joined with "%7C" (an encoded "|") and no trailing separator, so two points give
            // "1.0,2.0%7C3.0,4.0".
            for (int i = 0; i < points.size(); i++) {
                if (i < points.size() - 1) {
                    polyLinePaths += points.get(i).latitude + "," + points.get(i).longitude + "%7C";
                } else {
                    polyLinePaths += points.get(i).latitude + "," + points.get(i).longitude;
                }
            }
            if (!polyLinePaths.isEmpty()) {
                // The drawn path is appended to the marker URL along with the key. If the image
                // fails to load, the listener falls back to the markers-only image.
                String path = StaticMapUrl + "&path=" + polyLinePaths + key;
                Picasso.Builder builder = new Picasso.Builder(DisputeActivity.this);
                builder.listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, final Uri uri, final Exception exception) {
                        loadStaticMap();
                    }
                });
                // One Picasso instance with this failure listener is built and reused, and
                // onDestroy shuts it down.
                if (routePicasso == null) {
                    routePicasso = builder.build();
                }
                routePicasso.load(path).fit().into(StaticMap);
            } else {
                loadStaticMap();
            }
            // Closes the progress dialog opened by drawPolyline once loading has started, whether
            // the path or the fallback was chosen.
            hideProgressDialog();

        }
    }

    /**
     * Fallback that loads the markers-only static map through the shared Picasso instance. It runs
     * on the UI thread because it is also called from background tasks.
     */
    private void loadStaticMap() {
        DisputeActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                Picasso.with(getApplicationContext()).load(StaticMapUrl + key).fit().into(StaticMap);
            }
        });
    }
}
