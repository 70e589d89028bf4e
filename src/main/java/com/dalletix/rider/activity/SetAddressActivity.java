/*
 * Lets a rider set a pickup or destination address, either by typing one or by choosing one of
 * their earlier rides, and returns the choice to the calling screen. The LastActivity value in the
 * shared AppController object ("Map1" or "Map2") selects which address set is read and written.
 * Typed text gets Google Places autocomplete suggestions, and the Define button geocodes the text
 * through WebServices. At startup the rider's rides are fetched with Volley, parsed with Gson,
 * filtered and listed; tapping one copies its coordinates and addresses into the shared object.
 * Each exit path sets a result carrying the caller's "pickup" and "type" extras.
 */
package com.dalletix.rider.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.model.Ride2;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.PlaceAutocompleteAdapter;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Listens for clicks on the two buttons and for Play Services connection failures, because the
 * GoogleApiClient built in onCreate is auto-managed with this activity as its failure listener.
 */
public class SetAddressActivity extends AppCompatActivity
        implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    private Button btnDefineAddress;
    private Button btnClearAddress;
    private EditText txtReferencePickup;
    private AutoCompleteTextView txtAddressPickup;
    String address;
    boolean chosedAddress = false;
    private ProgressDialog pDialog;

    /**
     * Holds pickup and destination coordinates as strings. It is filled in step with listedRides
     * and listAdapter, so list position N refers to index N in all three.
     */
    List<RiderCoordinates> coordinatesList = new ArrayList<>();
    // Rides shown in the list, in the same order as coordinatesList
    List<Ride2> listedRides = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private ListView lstRidesSetAddress;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    /**
     * Every ride parsed from the server response, including rides that are left out of the list
     * because they have no final latitude.
     */
    ArrayList<Ride2> AllRides;
    /**
     * Both values come from the starting intent and are passed back unchanged in the result
     * intent. IsPickup also decides which address set the Clear button resets.
     */
    boolean IsPickup = false;
    String type = "";

    SharedPreferences sharedpreferences;
    /**
     * Created at the end of onCreate. It is registered in onResume and unregistered in onPause, so
     * it reacts only while the activity is in the foreground.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_address);

        //Global variables
        Vars.Static_OBJ = (AppController) getApplicationContext();
        // Also called again in onResume, so the static values are refreshed each time the screen
        // returns to the front.
        Support.GetStaticValues(SetAddressActivity.this);

        sharedpreferences = getSharedPreferences("EasyRider", Context.MODE_PRIVATE);

        // Back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Variable and buttons
        txtAddressPickup = (AutoCompleteTextView) findViewById(R.id.txtAddressPickup);
        txtReferencePickup = (EditText) findViewById(R.id.txtReferencePickup);
        btnDefineAddress = (Button) findViewById(R.id.btnDefineAddress);
        btnDefineAddress.setOnClickListener(this);
        btnClearAddress = (Button) findViewById(R.id.btnClearAddress);
        btnClearAddress.setOnClickListener(this);

        // A tap on the empty background closes the soft keyboard.
        findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support.hideKeyboard(SetAddressActivity.this);
            }
        });

        //Autocomplete
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0 /* clientId */, this)
                .addApi(Places.GEO_DATA_API)
                .build();
        // The hint is shown only while the field has focus, so an empty, unfocused field shows
        // nothing.
        txtAddressPickup.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    txtAddressPickup.setHint("Type Address or Place");
                } else {
                    txtAddressPickup.setHint("");
                }
            }
        });

        // Choosing a suggestion fetches place details and then moves focus to the reference field;
        // it does not geocode the address.
        txtAddressPickup.setOnItemClickListener(mAutocompleteClickListener);
        // Suggestions are fetched through mGoogleApiClient, which is why the client is built
        // before this adapter.
        mAdapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient,null);
        txtAddressPickup.setAdapter(mAdapter);
        //End Autocomplete

        if(Vars.Static_OBJ.getLastActivity().equals("Map1")) {
            // "Map1" means the caller is editing the pickup, so the fields are prefilled from the
            // stored pickup address and reference when they are not null.
            getSupportActionBar().setTitle("Pickup Address");

            if(Vars.Static_OBJ.getAddress() != null)
                txtAddressPickup.setText(Vars.Static_OBJ.getAddress());
            if(Vars.Static_OBJ.getAddressReference() != null)
                txtReferencePickup.setText(Vars.Static_OBJ.getAddressReference());
        } else if (Vars.Static_OBJ.getLastActivity().equals("Map2")){
            // "Map2" means the destination is being edited. Any other LastActivity value leaves
            // the title and both fields untouched.
            getSupportActionBar().setTitle("Destination Address");

            if(Vars.Static_OBJ.getAddress2() != null)
                txtAddressPickup.setText(Vars.Static_OBJ.getAddress2());
            if(Vars.Static_OBJ.getAddressReference2() != null)
                txtReferencePickup.setText(Vars.Static_OBJ.getAddressReference2());
        }

        // The dialog cannot be cancelled, so only hideProgressDialog, ShowAlert or onDestroy can
        // close it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);

        // Show Dialog
        alertDialog = new AlertDialog.Builder(SetAddressActivity.this).create();
        alertDialog.setTitle("Alert");
        // Kept as a field so ShowAlert can build a new dialog from it for each message.
        alertBuilder = new AlertDialog.Builder(SetAddressActivity.this);

        // Keep the keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //List Rides start

        listAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1) {

            // Each row reuses the platform's simple list item layout, and its text is shrunk to 13
            // dp.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the Item from ListView
                View view = super.getView(position, convertView, parent);

                // Initialize a TextView for ListView each Item
                TextView tv = (TextView) view.findViewById(android.R.id.text1);

                // Set the text size 13 dp
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);

                // Return the view
                return view;
            }
        };
        lstRidesSetAddress = (ListView) findViewById(R.id.lstRidesSetAddress);

        // With no network onCreate stops here. The ride list, its click handler, the extras and
        // the preference listener are never set up, so IsPickup stays false and type stays "".
        if (Support.IsNetworkNotConnected(SetAddressActivity.this)) {
            return;
        }

        // The callback runs after the Volley request completes. Until then the list is empty and
        // the address fields can already be used.
        ListRides(new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                try {
                    Gson gson = new Gson();
                    // The TypeToken carries the generic List<Ride2> type so Gson can build Ride2
                    // objects from the JSON array.
                    Type type = new TypeToken<List<Ride2>>() {}.getType();
                    AllRides = gson.fromJson(result.toString(), type);
                    if (AllRides.size() > 0) {
                        for (int i = 0; i < AllRides.size(); i++) {
                             // Only rides that have a final latitude are listed. For example,
                             // rides [A with one, B without, C with] give rows 0 = A and 1 = C,
                             // and tapping row 1 uses C.
                             if (AllRides.get(i).FinalRiderLatitude.length() > 0) {
                                RiderCoordinates riderCoordinates = new RiderCoordinates();
                                riderCoordinates.InitialLatitude = AllRides.get(i).InitialRiderLatitude;
                                riderCoordinates.InitialLongitude = AllRides.get(i).InitialRiderLongitude;
                                riderCoordinates.FinalLatitude = AllRides.get(i).FinalRiderLatitude;
                                riderCoordinates.FinalLongitude = AllRides.get(i).FinalRiderLongitude;
                                coordinatesList.add(riderCoordinates);
                                // Added in the same step as its coordinates and its row text,
                                // which keeps indexes lined up for the click handler.
                                listedRides.add(AllRides.get(i));

                                 Date formattedDate = null;
                                String date = AllRides.get(i).RequestedDate;
                                // The server's ISO-style timestamp is parsed first and then
                                // reformatted for display.
                                SimpleDateFormat ss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                                try {
                                    formattedDate = ss.parse(date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    // On a parse failure formattedDate stays null and the raw
                                    // server string is shown in the row instead.
                                    Support.SendErrorLogToServer(SetAddressActivity.this, "android/rider/SetAddressActivity 2", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                                ss = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.US);

                                // The time part is shown in 12-hour form, so 14:05:09 is shown as
                                // 02:05:09 PM, followed by " - $ " and the fare.
                                listAdapter.add((formattedDate != null ? ss.format(formattedDate) : date) + " - $ " + AllRides.get(i).RideFare);
                             }

                            // The adapter is attached to the list view; rows added later still
                            // appear because ArrayAdapter notifies its views on each add.
                            lstRidesSetAddress.setAdapter(listAdapter);
                        }
                    }

                    hideProgressDialog();
                } catch (JsonParseException e) {
                    // A JSON mapping failure is reported to the server log and shown to the user
                    // as a connection problem.
                    Support.SendErrorLogToServer(SetAddressActivity.this,"android/rider/SetAddressActivity/ListRides", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    Log.e("errorListRides", e.toString());
                    ShowAlert("Internet is not working");
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A timeout uses the shared Support alert and hides the progress dialog. Other
                // errors go through ShowAlert, which hides the dialog itself.
                if(error instanceof TimeoutError) {
                    Support.ShowAlert(SetAddressActivity.this, "Connection Timeout! Please try again later!");
                    hideProgressDialog();
                } else {
                    Log.e("errorListRides", error.toString());
                    ShowAlert("Internet is not working");
                }
            }
        });

        // Copies the tapped ride into the shared object and closes the screen with RESULT_OK.
        lstRidesSetAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Coordinates are kept as strings and are converted to doubles only when a ride is
                // chosen.
                Vars.Static_OBJ.setLatitudeRider(Support.StringToDouble(coordinatesList.get(position).InitialLatitude));
                Vars.Static_OBJ.setLongitudeRider(Support.StringToDouble(coordinatesList.get(position).InitialLongitude));

                Vars.Static_OBJ.setLatitudeRider2(Support.StringToDouble(coordinatesList.get(position).FinalLatitude));
                Vars.Static_OBJ.setLongitudeRider2(Support.StringToDouble(coordinatesList.get(position).FinalLongitude));

                // Both pickup and destination addresses are overwritten whichever side is being
                // edited. The address reference goes into the delivery description, not the
                // reference field.
                Vars.Static_OBJ.setAddress(listedRides.get(position).getPickupAddress());
                Vars.Static_OBJ.setAddress2(listedRides.get(position).getDestinationAddress());
                Vars.Static_OBJ.setDeliveryDescription(listedRides.get(position).getAddressReferenceRider());

                // Only the flag for the side being edited is set to true; the other flag keeps its
                // value.
                if (Vars.Static_OBJ.getLastActivity().equals("Map1")) {
                    Vars.Static_OBJ.setDefinedAddress(true);
                } else if (Vars.Static_OBJ.getLastActivity().equals("Map2")) {
                    Vars.Static_OBJ.setDefinedDestinyAddress(true);
                }

                // The stored LastActivity becomes "SetAddress" after a ride is chosen. The Define
                // button path leaves it unchanged.
                Vars.Static_OBJ.setLastActivity("SetAddress");

                Intent returnIntent = new Intent();
                returnIntent.putExtra("pickup", IsPickup);
                returnIntent.putExtra("type", type);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        //End List Rides

        // Receive extras (pickup flag and type)
        Bundle extras = getIntent().getExtras();
        // Missing keys leave the defaults in place: IsPickup false and type "".
        if(extras != null) {
            if(extras.containsKey("pickup")) {
                IsPickup = extras.getBoolean("pickup");
            }
            if(extras.containsKey("type")) {
                type = extras.getString("type");
            }
        }

        // Reacts only when the schedule trigger time key changes. It then reads the stored message
        // and urgency and shows them as a notification alert.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                if(key.equals("Pref_Trigger_Schedule_Time")) {
                    String MessageKey = Support.GetPref(getApplicationContext(),"Pref_Trigger_Schedule_Message");
                    String Urgency = Support.GetPref(getApplicationContext(), "Pref_Trigger_Schedule_Type");
                    Support.AlertNotification(SetAddressActivity.this, MessageKey, Urgency);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        Support.GetStaticValues(SetAddressActivity.this);
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Guarded so repeated calls do not show the same dialog twice.
     */
    private void showProgressDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Safe to call when nothing is showing, which is why both success and error paths can call it
     * freely.
     */
    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnDefineAddress:
                // The keyboard is closed before validation so an alert or the progress dialog is
                // not hidden behind it.
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                    mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                // Only the address field is required; the reference field may stay empty.
                if (txtAddressPickup.getText().toString().isEmpty()) {
                    ShowAlert("At least Address and City must be informed for initial searching");
                } else {
                    showProgressDialog();
                    address = txtAddressPickup.getText().toString();
                    // Geocodes the typed text. Coordinates are stored only on success, so a failed
                    // lookup leaves the earlier values in place.
                    WebServices.GetLatLongFromAddress(SetAddressActivity.this, address, new AppController.StringRequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            // The same Map1/Map2 test as in onCreate picks which coordinate,
                            // address and reference setters are used.
                            if(Vars.Static_OBJ.getLastActivity().equals("Map1")) {
                                // The response is parsed once for latitude and again for
                                // longitude.
                                Vars.Static_OBJ.setLatitudeRider(Support.GetLatLng(result).latitude);
                                Vars.Static_OBJ.setLongitudeRider(Support.GetLatLng(result).longitude);
                                Vars.Static_OBJ.setAddress(txtAddressPickup.getText().toString());

                                // The reference is stored when getText is not null, which includes
                                // an empty field, so clearing it stores "".
                                if (txtReferencePickup.getText() != null)
                                    Vars.Static_OBJ.setAddressReference(txtReferencePickup.getText().toString());

                                Vars.Static_OBJ.setDefinedAddress(true);
                            } else if (Vars.Static_OBJ.getLastActivity().equals("Map2")){
                                Vars.Static_OBJ.setLatitudeRider2(Support.GetLatLng(result).latitude);
                                Vars.Static_OBJ.setLongitudeRider2(Support.GetLatLng(result).longitude);
                                Vars.Static_OBJ.setAddress2(txtAddressPickup.getText().toString());

                                if (txtReferencePickup.getText() != null)
                                    Vars.Static_OBJ.setAddressReference2(txtReferencePickup.getText().toString());

                                Vars.Static_OBJ.setDefinedDestinyAddress(true);
                            }
                            // If LastActivity is neither "Map1" nor "Map2", nothing is stored, but
                            // the screen still returns RESULT_OK.
                            hideProgressDialog();

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("pickup", IsPickup);
                            returnIntent.putExtra("type", type);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }

                        @Override
                        public void onError(VolleyError error) {
                            ShowAlert("Address and City were not found, please check and try again");
                        }
                    });
                }
                break;
            // Which side is reset follows the IsPickup extra, not LastActivity. Coordinates become
            // 0 and the address becomes "".
            case R.id.btnClearAddress:
                txtAddressPickup.setText("");
                txtReferencePickup.setText("");

                if(IsPickup) {
                    Vars.Static_OBJ.setLatitudeRider(0);
                    Vars.Static_OBJ.setLongitudeRider(0);
                    Vars.Static_OBJ.setAddress("");
                    Vars.Static_OBJ.setDefinedAddress(false);
                } else {
                    Vars.Static_OBJ.setLatitudeRider2(0);
                    Vars.Static_OBJ.setLongitudeRider2(0);
                    Vars.Static_OBJ.setAddress2("");
                    Vars.Static_OBJ.setDefinedDestinyAddress(false);
                }

                chosedAddress = false;
                // Result code 1 equals Activity.RESULT_FIRST_USER. The activity stays open, so
                // this code reaches the caller only if the screen is later left without a new
                // result, for example by Back or Up.
                setResult(1, new Intent());
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismissing the progress dialog before the window goes away prevents a leaked-window
        // error. Any exception here is only printed.
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause mirrors the registration in onResume.
        sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }

    /**
     * Any touch the views do not handle closes the keyboard. Returning true marks the event as
     * consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        return true;
    }

    //Load the rider's rides
    public void ListRides(final AppController.JSONArrayCallback callback) {
        // The base URL comes from the "AccessURL" preference; for rider id 42 the request goes to
        // that base plus "/api/ridebyrider?id=42".
        String urlList = Support.GetPref(getApplication(), "AccessURL");
        urlList = urlList + "/api/ridebyrider?id=" + Vars.Static_OBJ.getRiderId();

        JsonArrayRequest req = new JsonArrayRequest(urlList,
                new Response.Listener<JSONArray>()
                {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The caller's onError runs before the error is sent to the server log, so the
                // alert appears first.
                Support.ResetSSLException(getApplicationContext(), error);
                callback.onError(error);
                Support.SendErrorLogToServer(SetAddressActivity.this,"android/rider/SetAddressActivity/ListRides", "URL : /api/ridebyrider?id="+
                        Vars.Static_OBJ.getRiderId()+" Parms: "+ Vars.Static_OBJ.getRiderId()+" || Error: "+ Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer "+ Vars.Static_OBJ.getToken());
                return headers;
            }
        };
        int socketTimeout = Vars.NetworkTimeout;
        // Zero retries means one attempt that lasts up to Vars.NetworkTimeout before Volley
        // reports a TimeoutError.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        req.setRetryPolicy(policy);
        // Caching is disabled so each screen visit loads the current ride list.
        req.setShouldCache(false);
        // The request is sent through the app-wide queue via AppController's
        // addToRequestQueueHigh.
        AppController.getInstance().addToRequestQueueHigh(req);
    }
    private boolean resultRequest = true;
    private String errorMessage = "Internet is not working";
    /**
     * Hides any progress dialog and then shows a new one-button alert. The new dialog replaces the
     * one stored in alertDialog. Exceptions, such as showing while the activity is closing, are
     * only printed.
     */
    public void ShowAlert(String message) {
        try {
            hideProgressDialog();

            if (resultRequest) {
                errorMessage = "Internet is not working";
            }
            alertBuilder.setTitle("Alert");
            alertBuilder.setMessage(message);
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }}
            );
            alertDialog = alertBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    //Autocomplete
    /**
     * GoogleApiClient wraps the service connection to Google Play Services and provides access
     * to the Places Geo Data API.
     */
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Fed by mGoogleApiClient. The click listener reads predictions from it by list position.
     */
    PlaceAutocompleteAdapter mAdapter;

    /**
     * Listener that handles selections from suggestions from the AutoCompleteTextView that
     * displays Place suggestions.
     * Gets the place id of the selected item and issues a request to the Places Geo Data API
     * to retrieve more details about the place.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        // Only the place id of the chosen suggestion is used. The text the AutoCompleteTextView
        // fills in becomes the address that Define will geocode.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /*
             Retrieve the place ID of the selected item from the Adapter.
             The adapter stores each Place suggestion in a AutocompletePrediction from which we
             read the place ID.
              */
            final AutocompletePrediction item = mAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            item.getPrimaryText(null);

            // Issue a request to the Places Geo Data API to retrieve a Place object with additional
            // details about the place.
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            // Details arrive asynchronously on mUpdatePlaceDetailsCallback; this method returns at
            // once.
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
        }
    };

    /**
     * Callback for results from a Places Geo Data API query; on success moves the focus to
     * the reference field.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                // Release the PlaceBuffer to prevent a memory leak
                places.release();
                return;
            }

            txtReferencePickup.requestFocus();
            places.release();
        }
    };

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    //End Autocomplete
}
