package com.dalletix.rider.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.adapter.Location_List_Adapter;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.VehicleClass;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.TouchableMapFragment;
import com.dalletix.rider.util.Vars;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Map screen for a ride with several stops. It keeps a swipeable list of stop locations, follows
 * the device position, finishes Braintree payments on return, and restores the rider's open ride
 * from the server.
 */
public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener,
        OnMapReadyCallback, View.OnClickListener, LocationListener,
        GoogleApiClient.ConnectionCallbacks {
    Activity activity;
    ArrayList<VehicleClass> VehiclePojo;

    DBAdapter db;
    String googleApiKey;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    LocationManager locationManager;
    ArrayList<LocationPojo> locationPojos;
    RecyclerView recyclerLocations;
    RelativeLayout relative_Accepted;
    RelativeLayout relative_Create;
    RelativeLayout relative_Waiting;
    SharedPreferences sharedpreferences;
    private GoogleMap mGoogleMap;
    private ProgressDialog pDialog;
    private String currentStepId = "";
    private Ride ride;

    boolean IsScheduleRunning;

    boolean ShowFinalCancel = false;
    // Check Braintree Call
    public static boolean IsBraintreeCalled;
    SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
    String PaypalChargePrice = "";
    String PaypalChargeType = "Charge", TipRideId, StrTipPayment;
    String Current_Ride_Id = "";
    String RoomPath = "";
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    PowerManager.WakeLock wakeLock;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map arrives later through onMapReady. Until then mGoogleMap is null, which is why
        // the preference listener checks it.
        touchableMapFragment = (TouchableMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        touchableMapFragment.getMapAsync(this);
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        // Only the request made with code 2711 is acted on. If GPS is off, the rider is prompted
        // instead of the location button being enabled.
        if (requestCode == 2711) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();

            } else {
                EnableMyLocationButton();
            }
        }
    }

    Location_List_Adapter location_list_adapter;

    private void prepareLocationRecyclerView() {

        recyclerLocations.setLayoutManager(new LinearLayoutManager(activity));
        recyclerLocations.setItemAnimator(new DefaultItemAnimator());
        location_list_adapter = new Location_List_Adapter(activity, locationPojos, MultiStopMapFragment.this);
        recyclerLocations.setAdapter(location_list_adapter);
        attachTouchHelper(recyclerLocations);

    }

    private void attachTouchHelper(RecyclerView recyclerViewWeight) {
        // Drag flags are 0, so stops cannot be reordered. A swipe either left or right removes the
        // stop at that adapter position.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                onLocationDismiss(position);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerViewWeight);
    }

    TouchableMapFragment touchableMapFragment;

    private boolean IsLocationPermissionGranted() {
        // Either fine or coarse location permission counts as granted.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Updates are requested every 10 s but accepted as often as every 8 s. High accuracy lets
        // the GPS provider be used.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(8000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void ConnectGoogleApiClient() {
        // Connecting is asynchronous, and results come through the connection callbacks on this
        // fragment. onResume builds mLocationRequest before connecting, so it already exists when
        // the callback arrives.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration of listener in onResume.
        sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Other code can read Vars.CurrentActivity to tell that the map screen is in front.
        Vars.CurrentActivity = "Map";
        Support.GetStaticValues(activity);
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);


        wakeLock.acquire();

        // Location updates start here only when permission is granted and GPS is on. A later grant
        // is handled in onPermissionsGranted.
        if (IsLocationPermissionGranted()) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                createLocationRequest();
                ConnectGoogleApiClient();
                EnableMyLocationButton();
            }
        }


        // Reset on Resume
        ShowFinalCancel = false;


        onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only position keys redraw the marker. Updating latitude and longitude together
                // redraws it twice. The null checks skip redraws while detached or before the map
                // is ready.
                switch (key) {
                    case "CurrentLatitude":
                    case "CurrentLongitude":
                        try {
                            if (activity != null && mGoogleMap != null) {
                                ShowCurrentLocationMarker();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            }
        };
        sharedpreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        // The static flag is cleared before use, so each return from the payment screen sends the
        // nonce at most once.
        if (IsBraintreeCalled) {
            IsBraintreeCalled = false;
            // The nonce is read 2000 ms after resuming. An empty nonce means no payment was
            // completed, and the rider sees an error toast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Vars.BraintreeNonce.isEmpty()) {
                        WebServices.SendNonceToServer(activity, Vars.BraintreeNonce, PaypalChargePrice, new AppController.JSONObjectCallback() {
                            @Override
                            public void onSuccess(JSONObject object) {
                                try {
                                    Log.e("onSuccess: ", object.toString());
                                    // Nothing further happens unless the reply carries a non-empty
                                    // Transaction_id.
                                    if (object.has("Transaction_id")) {
                                        if (!object.getString("Transaction_id").isEmpty()) {
                                            String Transaction_Id = object.getString("Transaction_id");
                                            // "Tip" reloads the ride, attaches the transaction id
                                            // and tip amount, and saves them with "chargetip".
                                            // "Charge" marks the ride payment status "1". Any
                                            // other type does nothing.
                                            if (PaypalChargeType.equals("Tip")) {

                                                // Save Tip Transaction in Server
                                                WebServices.AccessRide(activity, TipRideId, new AppController.JSONObjectCallback() {
                                                    @Override
                                                    public void onSuccess(JSONObject object) {
                                                        pDialog.setMessage("Saving");
                                                        Gson gson = new Gson();
                                                        Type type = new TypeToken<Ride>() {
                                                        }.getType();
                                                        ride = gson.fromJson(object.toString(), type);
                                                        ride.TipChargeCode = Transaction_Id;
                                                        ride.TipValue = Support.StringToDouble(StrTipPayment);
                                                        // When offline at this point, the tip is not saved
                                                        // and the dialog stays as it is.
                                                        if (Support.IsNetworkNotConnected(activity)) {
                                                            return;
                                                        }

                                                        WebServices.RideUpdateFinal(activity, ride,
                                                                ride.RideId + "", Transaction_Id, "chargetip", new AppController.JSONObjectCallback() {
                                                                    @Override
                                                                    public void onSuccess(JSONObject object) {
                                                                        Log.e("onSuccess: ", object.toString());
                                                                        // The nonce is cleared only after the server
                                                                        // confirms the tip, so a failed save keeps it.
                                                                        Vars.BraintreeNonce = "";
                                                                        Toast.makeText(activity, db.GetLabel("Your_payment_has_successful"), Toast.LENGTH_LONG).show();
                                                                        Toast.makeText(activity, db.GetLabel("Thank_you_so_much"), Toast.LENGTH_LONG).show();
                                                                        UpdateLastState(true, false);
                                                                    }

                                                                    @Override
                                                                    public void onError(VolleyError error) {
                                                                        Support.ResetSSLException(activity, error);
                                                                        hideDialog();
                                                                        ShowAlert(Support.CatchVolleyError(error));
                                                                        Log.e("onError: ", Support.CatchVolleyError(error));
                                                                    }
                                                                });
                                                    }

                                                    @Override
                                                    public void onError(VolleyError error) {
                                                        Support.ResetSSLException(activity, error);
                                                        if (error instanceof TimeoutError) {
                                                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                                            hideDialog();
                                                        } else {
                                                            Log.e("errorGetRide", error.toString());
                                                            String message = Support.CatchVolleyError(error);
                                                            ShowAlert(message);
                                                        }
                                                    }
                                                });
                                            } else if (PaypalChargeType.equals("Charge")) {
                                                UpdateRidePaymentStatus(Transaction_Id, "1");
                                            }

                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Index 2 of the current thread's stack trace is taken as the
                                    // calling frame whose line number is reported.
                                    Support.SendErrorLogToServer(activity, "android/rider/map SendNonceToServer", e, Thread.currentThread().getStackTrace()[2]
                                            .getLineNumber());
                                }


                            }

                            @Override
                            public void onError(VolleyError error) {
                                Support.ResetSSLException(activity, error);
                                Log.e("onError: ", error.toString());
                                hideDialog();
                            }
                        });
                    } else {
                        hideDialog();
                        Toast.makeText(activity, db.GetLabel("Payment_error") + "! " + db.GetLabel("Please_Try_again"), Toast.LENGTH_LONG).show();
                    }
                }
            }, 2000);
        }

        startFirebaseService();
    }

    private void startPolylineService(int lineType, LatLng startPoint, LatLng endPoint, int position) {
        // A route request is sent only when both endpoints are known.
        if (startPoint != null) {
            if (endPoint != null) {

                //Use Google Direction API to get the route between these Locations
                String directionApiPath = "https://maps.googleapis.com/maps/api/directions/json?";
                String str_origin = "origin=" + startPoint.latitude + "," + startPoint.longitude;
                String str_dest = "destination=" + endPoint.latitude + "," + endPoint.longitude;
                // For start (12.5, 77.25) and end (12.75, 77.5) this gives
                // "origin=12.5,77.25&destination=12.75,77.5&sensor=false", followed by "&key=" and
                // googleApiKey.
                String parameters = str_origin + "&" + str_dest + "&sensor=false";
                String url = directionApiPath + parameters + "&key=" + googleApiKey;

                new FetchUrlService(lineType, Color.BLUE, startPoint, endPoint, position).execute(url);
            }
        }
    }

    /**
     * Builds a Directions URL without an API key. It returns "" when either point is null.
     */
    private String getUrl(LatLng origin, LatLng dest) {

        String url = "";

        if (origin != null) {
            if (dest != null) {
                String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
                String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
                String sensor = "sensor=false";
                String parameters = str_origin + "&" + str_dest + "&" + sensor;
                String output = "json";
                url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
            }
        }
        return url;
    }

    /**
     * Returns the whole response body with line breaks removed, because readLine drops terminators
     * and the lines are joined without separators. Any failure is logged and yields "". Only
     * closing the stream in finally can throw IOException. Running this on the main thread fails
     * with NetworkOnMainThreadException, which also yields "".
     */
    private String downloadUrl(String strUrl) throws IOException {

        String data = "";

        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            urlConnection.setReadTimeout(15000);
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();

        } catch (Exception e) {
            Log.d("Exception", e.toString());
            Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2]
                    .getLineNumber());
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
     * Reloads the rider's current state from the server. pd shows a progress dialog, and
     * IsFirsttime allows the delayed schedule check. When offline it returns before showing any
     * dialog.
     */
    public void UpdateLastState(final boolean pd, final boolean IsFirsttime) {
        if (Support.IsNetworkNotConnected(activity)) {
            return;
        }
        if (pd)
            showDialog();
        // Vehicle classes must be loaded before the ride is restored. When the list is empty,
        // loading goes through getListClass with the same flags.
        if (VehiclePojo.isEmpty()) {
            getListClass(false, pd, IsFirsttime);
        } else {
            if (activity != null) {
                // The previously stored ride id is read before the fetch so it can be compared
                // with the server's answer.
                Current_Ride_Id = Support.GetPref(activity, "Pref_Ride_Id");
                WebServices.FetchLastRide(activity, new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        try {
                            hideDialog();
                            if (response.has("RideId")) {
                                Vars.Static_OBJ.setRideId(response.getInt("RideId"));

                                WebServices.GetRideSteps(activity, Vars.Static_OBJ.getRideId() + "", new AppController.StringRequestCallback() {
                                    @Override
                                    public void onSuccess(String stringResponse) {
                                        try {
                                            Gson gson = new Gson();
                                            Type type = new TypeToken<ArrayList<LocationPojo>>() {
                                            }.getType();
                                            locationPojos = gson.fromJson(stringResponse, type);

                                            String path = Vars.Firebase_DB + "/rides/" + response.getInt("RideId");

                                            // GetRideStatus runs only when the ride path changes,
                                            // so repeated refreshes of the same ride do not start
                                            // it again. For RideId 42 the path is Vars.Firebase_DB
                                            // + "/rides/42".
                                            if (!path.equals(RoomPath)) {
                                                // Update Room Path
                                                RoomPath = path;
                                                GetRideStatus();
                                            }

                                            // The stored id is what a later refresh compares
                                            // against to notice that this ride is no longer open.
                                            Support.SetPref(activity, "Pref_Ride_Id", response.getInt("RideId") + "");

                                            int StatusId = response.getInt("StatusRideId");

                                            Vars.Static_OBJ.setRideStatus(response.getInt("StatusRideId"));
                                            Vars.Static_OBJ.setOpenRideId(response.getInt("RideId"));
                                            Vars.Static_OBJ.setRiderId(response.getInt("RiderId"));
                                            //Set Pickup Location
                                            setPickupLatLong(new LatLng(response.getDouble("InitialRiderLatitude"),
                                                    response.getDouble("InitialRiderLongitude")));
                                            //Set Destination Location
                                            setDestinationLatLong(new LatLng(response.getDouble("FinalRiderLatitude"),
                                                    response.getDouble("FinalRiderLongitude")));
                                            //Set VehicleId
                                            Vars.Static_OBJ.setVehicleId(Support.StringToInteger(response.getString("VehicleClassId")));
                                            Vars.Static_OBJ.setDeliveryDescription(response.getString("DeliveryDescription"));
                                            Vars.Static_OBJ.setDefinedAddress(true);
                                            Vars.Static_OBJ.setDefinedDestinyAddress(true);
                                            Vars.Static_OBJ.setDefinedVehicle(true);
                                            Vars.Static_OBJ.setAddress(response.getString("PickupAddress"));
                                            Vars.Static_OBJ.setAddress2(response.getString("DestinationAddress"));

                                            Support.SetPref(activity, "hasRide", "true");

                                            //Open corresponding step
                                            refreshCurrentStep(currentStepId);

                                            //Fetch trip details
                                            fetchRideDetails(StatusId, response, IsFirsttime);

                                        } catch (Exception e) {
                                            Support.SendErrorLogToServer(activity, "android/rider/Map/GetRideSteps", e, Thread.currentThread().getStackTrace()[2]
                                                    .getLineNumber());
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {

                                    }
                                });
                            } else {
                                //No Ride Exist
                                Support.SetPref(activity, "hasRide", "false");
                                // A ride id was stored earlier but the server now reports no open
                                // ride, so the earlier ride's status is checked instead of
                                // offering a new booking.
                                if (!Current_Ride_Id.equals("")) {
                                    hideDialog();
                                    CheckPreviousRideStatus();
                                } else {

                                    // With nothing stored, a running schedule clears old ride
                                    // history. Otherwise the vehicle dialog appears only while no
                                    // vehicle has been chosen.
                                    if (IsScheduleRunning) {
                                        ClearLastRideHistory();
                                    } else {
                                        if (!Vars.Static_OBJ.getDefinedVehicle()) {
                                            showVehicleListDialog();
                                        }
                                    }
                                }
                                // With no open ride, only the create panel is visible, whichever
                                // branch ran above.
                                relative_Create.setVisibility(View.VISIBLE);
                                relative_Waiting.setVisibility(View.GONE);
                                relative_Accepted.setVisibility(View.GONE);

                                if (IsFirsttime) {
                                    try {
                                        // After 5000 ms the fragment may already be detached, so
                                        // isAdded() guards the recurrence check.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isAdded()) {
                                                    checkScheduleRecurrence();
                                                }
                                            }
                                        }, 5000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Support.SendErrorLogToServer(activity, "android/rider/Map/FetchLastRide", e, Thread.currentThread().getStackTrace()[2]
                                    .getLineNumber());
                            // The "50-" prefix marks a failure while parsing the last-ride reply.
                            // "51-" below marks a failed request.
                            ShowAlert("50-Json Exception");
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Support.ResetSSLException(activity, error);
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideDialog();
                        } else {
                            hideDialog();
                            ShowAlert("51-" + Support.CatchVolleyError(error));
                        }
                    }
                });
            }
        }
    }
}
