package com.dalletix.rider.fragment;
import android.app.Activity;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.CouponCode;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.VehicleClass;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen for a ride with several stops. It keeps the pickup, destination, stop and
 * current-position markers on mGoogleMap, and it sends the schedule request to drivers.
 */
public class MultiStopMapFragment extends RuntimePermissionsFragment implements OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener, View.OnClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks {


    private GoogleMap mGoogleMap;
    private Marker markerCurrent;
    private Marker markerPickup;
    private Marker markerDestination;

    ImageView imgPin;
    RelativeLayout relative_Create, relative_Waiting, relative_Accepted;
    Button btnRideLater;
    TextView txtPickupAddress, txtDestinyAddress;

    AlertDialog final_alert;

    boolean RequestingDriver = false, Init = true, ShowFinalCancel = false;

    ArrayList<LocationPojo> locationPojos;
    ArrayList<Marker> markerStops;

    ArrayList<VehicleClass> VehiclePojo;

    Activity activity;
    DBAdapter db;
    private String Schedule_ID = "";


    /**
     * Posts the rider's position, state, ids and vehicle class to the driver-zone endpoint, then
     * passes the parsed reply or the error to jsonObjectCallback. getStateName runs first and
     * waits for the Geocoder on the calling thread.
     */
    public void SendScheduleRequestToDriver(final AppController.JSONObjectCallback jsonObjectCallback) {
        final String StateCode = getStateName();
        // The query values are joined in as they are. StateCode is empty when geocoding finds
        // nothing, so the request then carries "state=" with no value.
        String URL = Support.GetPref(activity, "AccessURL") + "/api/DriverZoneByCoordinates?" +
                "latitude=" + Vars.Static_OBJ.getLatitudeRider()
                + "&longitude=" + Vars.Static_OBJ.getLongitudeRider()
                + "&state=" + StateCode
                + "&riderId=" + Vars.Static_OBJ.getRiderId()
                + "&scheduleId=" + Schedule_ID
                + "&rideId=" + Vars.Static_OBJ.getRideId()
                + "&vehicleClassId=" + Vars.Static_OBJ.getVehicleId();
        JsonObjectRequest jsReq = new JsonObjectRequest(Request.Method.POST, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The occurrence is reported before the caller's onSuccess runs, so it is
                        // sent even if the callback throws.
                        Support.SendOccurrenceToServer(activity, 23, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                        jsonObjectCallback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                jsonObjectCallback.onError(error);
                // This logs the same query without the AccessURL host, so server logs keep only
                // the path and parameters.
                String detail = "URL: " + "/api/DriverZoneByCoordinates?" +
                        "latitude=" + Vars.Static_OBJ.getLatitudeRider()
                        + "&longitude=" + Vars.Static_OBJ.getLongitudeRider()
                        + "&state=" + StateCode
                        + "&riderId=" + Vars.Static_OBJ.getRiderId()
                        + "&scheduleId=" + Schedule_ID
                        + "&rideId=" + Vars.Static_OBJ.getRideId()
                        + "&vehicleClassId=" + Vars.Static_OBJ.getVehicleId()
                        + " || Error: " + Support.GetError(error);
                // Index 2 skips getStackTrace and this method, so the line number reported belongs
                // to the calling frame.
                Support.SendErrorLogToServer(activity, "android/rider/ScheduleAct/SendRequestToDriver", detail
                        , Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // HttpHeaderParser falls back to its default charset when the response names
                    // none.
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    // A bare 0 or 1 body is not a JSON object, so wrap it in one
                    if (jsonString.equals("0")) {
                        jsonString = "{\"Result\": " + 0 + " }";
                    }
                    // Any other body that is not a JSON object, such as "2" or an array, fails in
                    // the JSONObject constructor and reaches the error listener as a ParseError.
                    if (jsonString.equals("1")) {
                        jsonString = "{\"Result\": " + 1 + " }";
                    }
                    return Response.success(new JSONObject(jsonString),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return params;
            }
        };

        // Zero retries means a POST that times out is never resent. After the single attempt the
        // error listener receives a TimeoutError.
        jsReq.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each call goes to the server and is not answered from Volley's cache.
        jsReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsReq);
    }

    /**
     * Returns the acronym of the admin area for the rider's saved coordinates. It returns "" when
     * the geocoder gives no address or throws.
     */
    public String getStateName() {
        String State = "";
        try {
            Geocoder gcd = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
            // Only the first match is requested and used.
            List<Address> addresses = gcd.getFromLocation(Vars.Static_OBJ.getLatitudeRider(), Vars.Static_OBJ.getLongitudeRider(), 1);
            if (addresses.size() > 0) {
                State = Support.GetStateAcronym(addresses.get(0).getAdminArea());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // IOException, raised when the geocoder service or the network is unavailable, is only
            // printed. Other exceptions are also sent to the server log.
            if (!(ex instanceof IOException))
                Support.SendErrorLogToServer(activity, "android/rider/map 15", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        return State;
    }

    /**
     * Checks the stored promo code. When the code is valid, it is sent again with the current ride
     * id attached.
     */
    public void UpdatePromoCodeWithRide() {
        WebServices.IsCouponCodeValid(activity, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<CouponCode>() {
                    }.getType();
                    CouponCode couponCodePojo = gson.fromJson(object.toString(), type);
                    // The ride id is overwritten before the update, so the coupon always binds to
                    // the ride in Vars.Static_OBJ.
                    couponCodePojo.RideId = Vars.Static_OBJ.getRideId();
                    // A reply without a "result" key counts as a valid code. A reply that has the
                    // key leads to no update and no message.
                    if (!object.has("result")) {
                        //VALID CODE
                        WebServices.UpdateCouponCode(activity, couponCodePojo, new AppController.JSONObjectCallback() {
                            @Override
                            public void onSuccess(JSONObject object) {
                                Log.e("UpdateCouponCode", object.toString());
                            }

                            @Override
                            public void onError(VolleyError error) {
                                hideDialog();
                                if (error instanceof TimeoutError) {
                                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                }
                            }
                        });

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Support.SendErrorLogToServer(activity, "android/rider/map", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        }, Vars.Static_OBJ.getPromoCode());
    }


    /**
     * Asks the rider what to do when no driver answered. The "Other vehicle class" button is added
     * only when the database finds nearby drivers of another class. Otherwise the dialog offers
     * just Cancel and Ride later.
     */
    private void showNoDriverAlert(final boolean CancelExpiredRide, final Ride ride) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(activity);

        String msg = "";
        Support.SendOccurrenceToServer(activity, 25, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
        // The vehicle id is turned into a String because the database lookup takes it as text.
        if (!db.Access_Nearest_With_Other_Vehicle_Class(Vars.Static_OBJ.getLatitudeRider(), Vars.Static_OBJ.getLongitudeRider(), Vars.Static_OBJ.getVehicleId() + "").isEmpty()) {
            msg = db.GetLabel("no_driver_available_with_selected_class");
            builder.setPositiveButton(db.GetLabel("Other_Vehicle_Class"), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    ShowFinalCancel = false;
                    Support.SetPref(activity, "Pref_Ride_Id", "");
                    // Check if it had expired
                    if (CancelExpiredRide) {
                        // Set the last ride as the current RideID to reset all visibilities
                        Vars.Static_OBJ.setRideId(ride.RideId);
                    }
                    ClearLastRideWithoutData();
                    dialog.dismiss();
                }
            });
        } else
            msg = db.GetLabel("no_driver_available_for_move_now");


// Add the buttons
        builder.setMessage(msg)
                .setCancelable(false)
                .setNeutralButton(db.GetLabel("Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        ShowFinalCancel = false;
                        ClearLastRideHistory();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(db.GetLabel("Ride_Later"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // The create panel is shown again before the click, so the "ride later" flow
                // starts from the create state.
                SetNestedScrollbarHeight(false);
                RequestingDriver = false;
                relative_Create.setVisibility(View.VISIBLE);
                relative_Waiting.setVisibility(View.GONE);
                btnRideLater.performClick();
                ShowFinalCancel = false;
                dialog.dismiss();
            }
        });
        final_alert = builder.create();
        final_alert.show();
    }


    /**
     * Resets the ride state to none (status 0, open ride 0) and shows the create panel. The local
     * ride history is kept, and the vehicle list opens again.
     */
    public void ClearLastRideWithoutData() {
        Support.SetPref(activity, "hasRide", "false");
        RequestingDriver = false;
        Vars.Static_OBJ.setRideStatus(0L);
        Vars.Static_OBJ.setOpenRideId(0L);
        SetNestedScrollbarHeight(false);
        relative_Create.setVisibility(View.VISIBLE);
        relative_Waiting.setVisibility(View.GONE);
        relative_Accepted.setVisibility(View.GONE);
        Vars.IsFirstMessage = true;
        showVehicleListDialog();
    }

    /**
     * Pickup and destination markers are reused and moved. Stop markers are rebuilt from
     * locationPojos on every call.
     */
    void PrepareRideMarkers() {
        // A coordinate of exactly 0.0 counts as unset. If either value is 0.0 the marker is not
        // placed, so a point on the equator or the prime meridian is skipped.
        if (getPickupLatLong().latitude != 0.0 && getPickupLatLong().longitude != 0.0) {
            // COLOCA EL PUNTO DEL ORIGEN EN EL MAPA
            if (markerPickup == null) {
                markerPickup = mGoogleMap.addMarker(new MarkerOptions()
                        .position(getPickupLatLong())
                        .snippet("")
                        .title("Pickup Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_start_ride)));
            } else {
                markerPickup.setPosition(getPickupLatLong());
            }
            Vars.Static_OBJ.setDefinedAddress(true);
            Vars.Static_OBJ.setAddress(txtPickupAddress.getText().toString());
            markerPickup.setVisible(true);
        }

        if (getDestinationLatLong().latitude != 0.0 && getDestinationLatLong().longitude != 0.0) {
            if (markerDestination == null) {
                markerDestination = mGoogleMap.addMarker(new MarkerOptions()
                        .position(getDestinationLatLong())
                        .snippet("")
                        .title("Destination Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_finish_ride)));
            } else {
                markerDestination.setPosition(getDestinationLatLong());
            }
            Vars.Static_OBJ.setDefinedDestinyAddress(true);
            Vars.Static_OBJ.setAddress2(txtDestinyAddress.getText().toString());
            markerDestination.setVisible(true);
        }
        LatLng latLng;
        // Old stop markers must be removed from the map before the list is replaced. Otherwise
        // they stay drawn with no reference left to remove them.
        for (int S = 0; S < markerStops.size(); S++) {
            markerStops.get(S).remove();
        }
        markerStops = new ArrayList<>();
        for (int s = 0; s < locationPojos.size(); s++) {
            latLng = new LatLng(locationPojos.get(s).Latitude, locationPojos.get(s).Longitude);

            // Titles are 1-based ("Stop 1", "Stop 2", ...). HideStopMarker finds markers by this
            // exact text.
            markerStops.add(
                    mGoogleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .snippet("")
                            .title("Stop " + (s + 1))
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_finish_ride)))
            );
        }

    }

    void HideStopMarker(int Position) {
        for (int s = 0; s < markerStops.size(); s++) {
            // Position is 0-based, so Position 2 hides the marker titled "Stop 3". If no title
            // matches, nothing changes.
            if (markerStops.get(s).getTitle().equals("Stop " + (Position + 1))) {
                markerStops.get(s).setVisible(false);
            }
        }
    }

    /**
     * Takes the ride markers off the map and shows the rider's own marker again.
     */
    void ClearCreateRideMarkers() {
        if (markerPickup != null) {
            markerPickup.setVisible(false);
        }
        if (markerDestination != null) {
            markerDestination.setVisible(false);
        }
        if (markerDestination != null) {
            markerDestination.remove();
        }
        if (markerPickup != null) {
            markerPickup.remove();
        }
        for (int S = 0; S < markerStops.size(); S++) {
            markerStops.get(S).remove();
        }
        markerStops = new ArrayList<>();
        if (markerCurrent != null) {
            markerCurrent.setVisible(true);
        }
    }

    void ShowCurrentLocationMarker() {
        // No marker is drawn until a current latitude has been stored.
        if (Support.GetPref(activity, "CurrentLatitude").isEmpty())
            return;
        if (markerCurrent == null) {
            markerCurrent = mGoogleMap.addMarker(new MarkerOptions().position(GetCurrentLatLong()).snippet(db.GetLabel("Me")).title(db.GetLabel("Current_Position")).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_rider)));
        } else {
            markerCurrent.setPosition(GetCurrentLatLong());
        }
        // The camera follows the rider only while Init is true. Later updates move only the
        // marker.
        if (Init) {
            MoveCamera(GetCurrentLatLong());
        }
    }

    void SetMarkerImage(String flag) {
        // Any flag other than pickup, drop or rider leaves the pin image unchanged.
        switch (flag) {
            case "pickup":
                imgPin.setImageDrawable(activity.getResources().getDrawable(R.mipmap.ic_start_ride));
                break;
            case "drop":
                imgPin.setImageDrawable(activity.getResources().getDrawable(R.mipmap.ic_finish_ride));
                break;
            case "rider":
                imgPin.setImageDrawable(activity.getResources().getDrawable(R.mipmap.ic_rider));
                break;
        }
    }

    /**
     * Get complete Vehicle Class List from server
     */
    public void getListClass(final boolean showVehicleList, final boolean showProgress, final boolean isFirstTime) {


        // When there is no network the method returns before any progress dialog is shown.
        if (Support.IsNetworkNotConnected(activity))
            return;

        showDialog();

        WebServices.AccessVehicleClassList(activity, new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(final JSONArray vehicleList) {
                // The class list is replaced, not merged, on every successful reply.
                VehiclePojo = new ArrayList<>();
                final Gson gson = new Gson();
                final Type listType = new TypeToken<ArrayList<VehicleClass>>() {
                }.getType();
                ArrayList<VehicleClass> vehicleClassesTemp = gson.fromJson(vehicleList.toString(), listType);
                VehiclePojo.addAll(vehicleClassesTemp);
                // Without a saved location the city lookup is skipped, and only a toast is shown.
                if (Support.GetPrefLatLong(activity).latitude != 0 && Support.GetPrefLatLong(activity).longitude != 0) {
                    WebServices.GetCityNameFromLatLong(activity, Support.GetPrefLatLong(activity), new AppController.StringRequestCallback() {
                        @Override
                        public void onSuccess(String response) {
                            if (!response.isEmpty()) {
                                WebServices.AccessLoadingVehicleClassList(activity, response, new AppController.JSONArrayCallback() {
                                    @Override
                                    public void onSuccess(JSONArray response) {
                                        try {
                                            // This parses the outer vehicleList again, not this
                                            // callback's response. Before sorting, VehiclePojo
                                            // holds each class twice.
                                            ArrayList<VehicleClass> vehicleClassesTemp = gson.fromJson(vehicleList.toString(), listType);
                                            VehiclePojo.addAll(vehicleClassesTemp);
                                            /* Set those vehicle that has no access to perform loading the list will appear the first so then we will just show it lower if it has such access*/
                                            for (int i = 0; i < VehiclePojo.size(); i++) {
                                                // Before sorting, the entries at index 0 and 1 get
                                                // user loading off. Every later entry gets it on.
                                                if (i < 2) {
                                                    //Set the vehicle with user loading as false
                                                    VehiclePojo.get(i).setUserLoading(false);
                                                } else {
                                                    //Set the vehicle with user loading as true
                                                    VehiclePojo.get(i).setUserLoading(true);
                                                }
                                            }

                                            Collections.sort(VehiclePojo, new Comparator<VehicleClass>() {
                                                @Override
                                                public int compare(VehicleClass vehicleClass, VehicleClass t1) {
                                                    // Ids are compared as text, so 10 sorts before 2.
                                                    String x1 = vehicleClass.getVehicleClassId() + "";
                                                    String x2 = t1.getVehicleClassId() + "";
                                                    return x1.compareTo(x2);
                                                }
                                            });
                                            JSONObject objLoadVeh;
                                            for (int i = 0; i < response.length(); i++) {
                                                for (int j = 0; j < VehiclePojo.size(); j++) {
                                                    objLoadVeh = response.getJSONObject(i);
                                                    VehicleClass vhcClass = VehiclePojo.get(j);
                                                    // An entry takes the fare and image only when both
                                                    // the id and the user-loading flag match. One
                                                    // response item can update several entries.
                                                    if (objLoadVeh.getInt("VehicleClassId") == vhcClass.getVehicleClassId()
                                                            && objLoadVeh.getBoolean("UserLoading") == vhcClass.isUserLoading()
                                                            ) {
                                                        vhcClass.setVehicleFare(objLoadVeh.getDouble("VehicleFare"));
                                                        vhcClass.setImageUrl(objLoadVeh.getString("ImageUrl"));
                                                        // For example, VehicleFare 40.0 with a service fee
                                                        // of 5.0 gives a minimum fare of 45.0.
                                                        vhcClass.setMinimumFare(objLoadVeh.getDouble("VehicleFare") + Vars.Static_OBJ.getServiceFee());
                                                        VehiclePojo.set(j, vhcClass);
                                                    }
                                                }
                                            }

                                            hideDialog();
                                            if (showVehicleList) {
                                                showVehicleListDialog();
                                            } else {
                                                UpdateLastState(showProgress, isFirstTime);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        Support.ResetSSLException(activity, error);
                                        if (error instanceof TimeoutError) {
                                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                            hideDialog();
                                        } else {
                                            ShowAlert("100-" + Support.CatchVolleyError(error));
                                        }
                                    }
                                });
                            } else {
                                // With no city name, state restoration still goes ahead. Showing
                                // the list has to wait for a location.
                                if (!showVehicleList) {
                                    UpdateLastState(showProgress, isFirstTime);
                                } else {
                                    Toast.makeText(activity, "getting your current location! Please wait!", Toast.LENGTH_SHORT).show();
                                    hideDialog();
                                }
                            }

                        }

                        @Override
                        public void onError(VolleyError error) {
                            Support.ResetSSLException(activity, error);
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                hideDialog();
                            } else {
                                Toast.makeText(activity, "getting your current location! Please wait!", Toast.LENGTH_SHORT).show();
                                hideDialog();
                            }
                        }
                    });
                } else {
                    hideDialog();
                    Toast.makeText(activity, "Fetching your current location! Please wait!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // The SSL state is reset for every error before the error type is checked.
                Support.ResetSSLException(activity, error);
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    hideDialog();

                }
            }
        });
    }


}
