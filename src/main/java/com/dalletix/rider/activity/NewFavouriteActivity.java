/*
 * Lets a rider save a favourite ride: a name, plus a pickup and a destination typed with place
 * autocomplete. On submit, both addresses are geocoded on the device to coordinates. A
 * distance-matrix request then measures the driving distance and time between them, and the result
 * is checked against minimum and maximum limits read from preferences. Only when every limit
 * passes are the coordinates posted to the server as a favourite, after which the screen returns
 * RESULT_OK and closes. The shared Type field, set by whichever address box has focus, decides
 * whether choosing a suggestion moves on to the destination box or submits.
 */
package com.dalletix.rider.activity;

import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.FavRide;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.PlaceAutocompleteAdapter;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFavouriteActivity extends AppCompatActivity implements View.OnClickListener , GoogleApiClient.OnConnectionFailedListener {

    DBAdapter db;
    Button btn_Submit;
    EditText EdtFavouriteRideName;
    Dialog pDialog;

    AutoCompleteTextView EdtPickupAddress, EdtDestinationAddress;
    protected GoogleApiClient mGoogleApiClient;
    PlaceAutocompleteAdapter mAdapter;

    Toolbar toolbar;
    /**
     * Which address box last gained focus: "Pickup", "Drop", or empty before either has been
     * focused. The place-details callback reads it to choose the next step.
     */
    String Type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_favourite);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        btn_Submit = (Button) findViewById(R.id.btn_Submit);
        EdtPickupAddress = (AutoCompleteTextView) findViewById(R.id.EdtPickupAddress);
        EdtDestinationAddress = (AutoCompleteTextView) findViewById(R.id.EdtDestinationAddress);
        EdtFavouriteRideName = (EditText) findViewById(R.id.EdtFavouriteRideName);

        // The client is auto-managed by this activity, so it connects and disconnects with the
        // activity's lifecycle. Connection failures arrive at onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0 /* clientId */, this)
                .addApi(Places.GEO_DATA_API)
                .build();

        // One adapter serves both address boxes, so both draw suggestions from the same Places
        // client.
        mAdapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient, null);
        EdtPickupAddress.setAdapter(mAdapter);
        EdtDestinationAddress.setAdapter(mAdapter);

        // Setup errors are sent to the server log and onCreate carries on.
        try {
            // DB initialize...
            db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e) {
            Support.SendErrorLogToServer(getApplicationContext(), "android/rider/NewFavouriteActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

        // The loader dialog is built once here; showProgressDialog and hideProgressDialog only
        // toggle it, so it must exist before either is called.
        Create_Pop_Loading();

        EdtPickupAddress.setHint(db.GetLabel("Pickup_location"));
        EdtDestinationAddress.setHint(db.GetLabel("Dropoff_location"));
        EdtFavouriteRideName.setHint(db.GetLabel("Favorite_Ride_Name"));
        btn_Submit.setText(db.GetLabel("Submit"));

        EdtPickupAddress.setOnItemClickListener(mAutocompleteClickListener);
        EdtDestinationAddress.setOnItemClickListener(mAutocompleteClickListener);

        ImageView imgNotification = (ImageView) toolbar.findViewById(R.id.img_Notification);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_Title);
        TextView TxtUnReadNotificationCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);

        // The badge is hidden at zero and otherwise shows the shared unread count. It is set only
        // here, when the screen is created.
        if (Vars.NotificationUnreadCount == 0) {
            TxtUnReadNotificationCount.setVisibility(View.GONE);
        } else if (Vars.NotificationUnreadCount != 0) {
            TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
            TxtUnReadNotificationCount.setText("" + Vars.NotificationUnreadCount);
        }
        imgNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records Notification as the last activity before redirecting, so the next screen
                // can tell where the user came from.
                Vars.Static_OBJ.setLastActivity("Notification");
                Support.RedirectIntoNotification(NewFavouriteActivity.this);
            }
        });

        txtTitle.setText(db.GetLabel("New_Favourite"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Gaining focus sets Type, so the suggestion callback knows which box the chosen place
        // belongs to.
        EdtPickupAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Type = "Pickup";
                }
            }
        });

        EdtDestinationAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Type = "Drop";
                }
            }
        });

        btn_Submit.setOnClickListener(this);
    }

    /**
     * Picking a suggestion takes the prediction's place id and asks the Places API for its
     * details. The answer arrives asynchronously in mUpdatePlaceDetailsCallback.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener  = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            //Google Places

            final AutocompletePrediction item = mAdapter.getItem(i);
            final String placeId = item.getPlaceId();
            // The returned text is not used.
            item.getPrimaryText(null);

            Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId)
                    .setResultCallback(mUpdatePlaceDetailsCallback);

        }
    };
    /**
     * On a failed lookup the buffer is released and nothing else happens. On success, a pickup
     * choice moves focus to the destination box. Any other Type, including empty, triggers the
     * submit button, which runs the full validation and distance check.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                places.release();
                return;
            }

            if (Type.equals("Pickup")) {
                EdtDestinationAddress.requestFocus();
            } else {
                btn_Submit.performClick();
            }

        }
    };

    /**
     * Checks the fields in the order name, pickup, destination, and marks only the first empty one
     * with an error, so the user fixes them one at a time. Returns true only when all three hold
     * text.
     */
    boolean IsValidate() {
        boolean Flag = false;

        if (EdtFavouriteRideName.getText().toString().isEmpty()) {
            EdtFavouriteRideName.setError("Please_enter_the_favorite_ride_name");
        } else if (EdtPickupAddress.getText().toString().isEmpty()) {
            EdtPickupAddress.setError("Enter_Pickup_Location");
        } else if (EdtDestinationAddress.getText().toString().isEmpty()) {
            EdtDestinationAddress.setError("Enter_Destination");
        } else {
            Flag = true;
        }
        return Flag;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_Submit:
                // Up to 10 geocoder matches are requested for each address, but only the first is
                // used. An IOException, which the geocoder raises when its service or the network
                // is unavailable, is only printed; any other exception is also sent to the server
                // log.
                if (IsValidate()) {
                    List<Address> Paddress;
                    Geocoder gco = new Geocoder(getApplicationContext(), Locale.getDefault());
                    try {
                        Paddress = gco.getFromLocationName(EdtPickupAddress.getText().toString(), 10);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Paddress = null;
                        if (!(ex instanceof IOException)) {
                            Support.SendErrorLogToServer(NewFavouriteActivity.this, "android/rider/NewFavouriteActivity", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        }
                    }
                    // A missing pickup match stops here with an alert, and the destination is
                    // never geocoded.
                    if (Paddress == null || Paddress.isEmpty()) {
                        Support.ShowAlert(NewFavouriteActivity.this, "Pickup Address and City were not found, please check and try again");
                    } else {

                        Double PickupLatitude = Paddress.get(0).getLatitude();
                        Double PickupLongitude = Paddress.get(0).getLongitude();

                        List<Address> Daddress;
                        try {
                            Daddress = gco.getFromLocationName(EdtDestinationAddress.getText().toString(), 10);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Daddress = null;
                            if (!(ex instanceof IOException)) {
                                Support.SendErrorLogToServer(NewFavouriteActivity.this, "android/rider/NewFavouriteActivity", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        }
                        if (Daddress != null && !Daddress.isEmpty()) {
                            Double DestinationLatitude = Daddress.get(0).getLatitude();
                            Double DestinationLongitude = Daddress.get(0).getLongitude();

                            // Builds a request for one origin and one destination, each given as a
                            // "lat,lng" pair, in driving mode with the key from resources. The
                            // reply therefore holds one row with one element.
                            String url = Vars.GoogleApiUrl + "/maps/api/distancematrix/json?";

                            String Key = getResources().getString(R.string.api_key);

                            url = url + "origins=" + PickupLatitude + "," + PickupLongitude + "&destinations=" + DestinationLatitude + "," + DestinationLongitude + "&mode=driving&language=en-GB&key=" + Key;
                            // Calculating distance And Time

                            //Check InterNet Connection...
                            if (Support.IsNetworkNotConnected(this)) {
                                return;
                            }
                            //Loader...
                            showProgressDialog();
                            WebServices.CalculateDistanceAndTime(this, new AppController.JSONObjectCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    try {
                                        // Reads rows[0].elements[0]. An element without "distance"
                                        // falls to the location-not-found branch. A missing key
                                        // throws JSONException, which is handled below with a
                                        // generic alert.
                                        JSONArray Rows = response.getJSONArray("rows");
                                        JSONObject ObjRow = (JSONObject) Rows.get(0);
                                        JSONArray Elements = ObjRow.getJSONArray("elements");
                                        JSONObject ObjElement = (JSONObject) Elements.get(0);
                                        if (ObjElement.has("distance")) {
                                            JSONObject ObjDistance = ObjElement.getJSONObject("distance");
                                            Long Distance = ObjDistance.getLong("value"); //In Meter...
                                            // Metres become kilometres, fraction kept, before
                                            // the mile conversion. For example, 12,500 m
                                            // becomes 12.5 km, and 12.5 × 0.621371 ≈ 7.77 miles.
                                            double DistanceInKm = (Distance / 1000.0); //KM
                                            float DistanceInMiles = (float) (DistanceInKm * 0.621371); //Miles Conversion...
                                            JSONObject ObjDuration = ObjElement.getJSONObject("duration");
                                            Long Duration = ObjDuration.getLong("value"); //In Second...
                                            // Converts seconds to whole minutes by long division,
                                            // dropping the fraction: 3,599 s gives 59 minutes, not
                                            // 59.98.
                                            double ETA = Long.valueOf(Duration / 60); //In Minutes.
                                            // Each limit comes from a stored preference, and a
                                            // value of 0 turns that check off. The minimum
                                            // distance is in metres and is compared with raw
                                            // metres. The maximum distance is in miles and is
                                            // compared with the converted miles. Times are in
                                            // minutes.
                                            double MINETA = Support.StringToDouble(Support.GetPref(NewFavouriteActivity.this, "MinimumRideTimeInMinutes"));
                                            double MIN = Support.StringToDouble(Support.GetPref(NewFavouriteActivity.this, "MinimumRideDistanceInMeters"));
                                            double MAXETA = Support.StringToDouble(Support.GetPref(NewFavouriteActivity.this, "MaximumRideTimeInMinutes"));
                                            double MAX = Support.StringToDouble(Support.GetPref(NewFavouriteActivity.this, "MaximumRideDistanceInMiles"));

                                            // Minimum limits are tested before maximum ones.
                                            // Within each pair, the distance message wins over the
                                            // time message when both fail. For example, with a 500
                                            // m and 1 minute minimum, a 420 m, 0 minute trip
                                            // reports only the distance limit.
                                            if ((MINETA != 0 && ETA < MINETA) || (MIN != 0 && Distance < MIN)) {
                                                hideProgressDialog();
                                                if (MIN != 0 && Distance < MIN) {
                                                    Support.ShowAlert(NewFavouriteActivity.this, db.GetLabel("Minimum_distance_must_be_greater") + " " + MIN + " meters");
                                                } else {
                                                    Support.ShowAlert(NewFavouriteActivity.this, db.GetLabel("Minimum_time_must_be_greater") + " " + MINETA + " minute");
                                                }
                                            } else {
                                                // The maximum distance is compared in miles, with
                                                // the fraction kept, so 12,999 m is about 8.08 miles.
                                                if ((MAXETA != 0 && ETA > MAXETA) || (MAX != 0 && DistanceInMiles > MAX)) {
                                                    hideProgressDialog();
                                                    if (MAX != 0 && DistanceInMiles > MAX) {
                                                        Support.ShowAlert(NewFavouriteActivity.this, db.GetLabel("Maximum_distance_must_be_less") + " " + MAX + " miles");
                                                    } else {
                                                        Support.ShowAlert(NewFavouriteActivity.this, db.GetLabel("Maximum_time_must_be_less") + " " + MAXETA + " minute");
                                                    }

                                                } else {

                                                    // The loader is hidden here, and AddFavRide shows it
                                                    // again for its own request.
                                                    hideProgressDialog();
                                                    // Add Favorite..
                                                    AddFavRide(EdtFavouriteRideName,PickupLatitude,PickupLongitude,DestinationLatitude,DestinationLongitude);
                                                }
                                            }
                                        } else {
                                            hideProgressDialog();
                                            //LOCATION NOT FOUND
                                            String Message = db.GetLabel("Location_not_found");
                                            // Falls back to a fixed English message when the label
                                            // table has no text for the key.
                                            if (Message.isEmpty()) {
                                                Message = "Location not found! Please Choose some other location";
                                            }
                                            Support.ShowAlert(NewFavouriteActivity.this, Message);
                                        }
                                    } catch (JSONException e) {
                                        hideProgressDialog();
                                        Support.ShowAlert(NewFavouriteActivity.this, "Pickup/Destination Address and City were not found, please check and try again");
                                        Support.SendErrorLogToServer(NewFavouriteActivity.this, "android/rider/NewFavourite/CalculateDistanceAndTime", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    hideProgressDialog();
                                    Support.ShowAlert(NewFavouriteActivity.this, "Pickup/Destination Address and City were not found, please check and try again");
                                    // Connection TimeOut Exception..
                                    if (error instanceof TimeoutError) {
                                        Support.ShowAlert(NewFavouriteActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                    }
                                }
                            }, url);
                        } else {
                            Support.ShowAlert(NewFavouriteActivity.this, "Pickup/Destination Address and City were not found, please check and try again");
                        }
                    }
                }
                break;
        }
    }

    //Create loader
    public void Create_Pop_Loading() {
        pDialog = new Dialog(NewFavouriteActivity.this, R.style.Transparentprogress);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setCancelable(false);
        pDialog.setContentView(R.layout.pop_progress);
    }

    /**
     * Both show and hide check the current state first, so repeated calls do not stack or fail.
     */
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

    /**
     * Copies the name and coordinates, with the current rider's id, into a FavRide and posts it.
     * On success a toast confirms, and RESULT_OK with an empty Intent is returned to the caller
     * before closing. On error the failure is only logged and the screen stays open.
     */
    public void AddFavRide(EditText EdtFavouriteRideName,Double PickupLatitude,Double PickupLongitude,Double DestinationLatitude,Double DestinationLongitude) {
        showProgressDialog();

        FavRide obj = new FavRide();
        obj.FavoriteDestinyName = (EdtFavouriteRideName.getText().toString());
        obj.PickupLatitude = (PickupLatitude);
        obj.PickupLongitude = (PickupLongitude);
        obj.DestinationLatitude = (DestinationLatitude);
        obj.DestinationLongitude = (DestinationLongitude);
        obj.RiderId = (Vars.Static_OBJ.getRiderId());

        WebServices.AddFavorite(NewFavouriteActivity.this, obj, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                hideProgressDialog();


                Toast.makeText(NewFavouriteActivity.this, db.GetLabel("favourite_ride_added_successfully"), Toast.LENGTH_LONG).show();
                setResult(RESULT_OK, new Intent());
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
                Log.e("AddFavorite", error.toString());
            }
        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        System.out.println(connectionResult.getErrorMessage());
    }

}
