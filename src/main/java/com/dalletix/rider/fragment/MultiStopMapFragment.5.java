package com.dalletix.rider.fragment;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.loc_pojos.MarkerData;
import com.dalletix.rider.loc_pojos.Pojo_Location_Data;
import com.dalletix.rider.loc_pojos.Pojo_Nearest_Drivers;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Request;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Step;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.service.FirebaseService;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener,
        OnMapReadyCallback, View.OnClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks {

    DBAdapter db;
    TextView txtPickupAddress, txtDestinyAddress, txt_Waiting_Pickup, txt_Waiting_Destiny, txt_Driver_Waiting;
    TextView txt_Waiting_Vehicle, txt_Waiting_Description, txtChooseVehicle;
    Button btnPickupAddress, btnDestinyAddress, btnAddStop, btnRide, btnRideLater, btnReset;
    /**
     * Static, so every instance of this fragment shares it. The first SendRequestToDriver sets it
     * to false, so the status-9 update is not sent again by later retries.
     */
    static boolean UpdateFirebaseRequestSentRoom = true;
    RelativeLayout relativeDestination;
    EditText edt_Delivery_Description;
    Button btn_Add_Images;
    RecyclerView recycler_Images;

    LinearLayout linear_Ride_Now;
    ImageView imgPin;

    Activity activity;

    private LatLng latLng;
    private GoogleMap mGoogleMap;
    private ArrayList<Marker> markers;
    private Marker markerDestination;
    private ProgressDialog pDialog;

    RecyclerView recyclerLocations;
    ArrayList<LocationPojo> locationPojos;

    CameraUpdate cameraUpdate;
    float defaultZoom = 14;

    boolean RequestingDriver = false, Init = true;
    static CountDownTimer RideRequestCountDownTimer;
    ChildEventListener RideStatusListener;
    long RetryDiff;

    String strCurrentDate;
    boolean ShowFinalCancel = false;
    Dialog Progress_Dialog;
    private Ride ride;

    Handler SendRequestHandler;
    Runnable RequestRunnable;
    private boolean isNoDriverAccepted;

    String RoomPath = "";
    int RequestCount = 0;

    public static Timer myTimer;
    double currentLatitude = 0, currentLongitude = 0;

    /**
     * Removes the previous destination marker before adding a new one, so only one is drawn.
     * mGoogleMap must already be set.
     */
    void UpdateDestinationMarker() {
        if (Vars.Static_OBJ.getDefinedDestinyAddress()) {
            btnReset.setVisibility(View.VISIBLE);
            if(markerDestination != null)
                markerDestination.remove();
            markerDestination = mGoogleMap.addMarker(new MarkerOptions()
                    .position(getDestinationLatLong())
                    .snippet("")
                    .title(db.GetLabel("End_Position")));

            markerDestination.setVisible(true);
            markerDestination.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_finish_ride));
        }
    }

    /**
     * Input goes step by step: the pickup button appears only once a vehicle is defined, and the
     * destination button only once a pickup is defined. With neither address defined, both
     * destination views are hidden.
     */
    void UpdatePickupDropAddress() {
        if (Vars.Static_OBJ.getDefinedAddress()) {

            //Show Reference
            if (Vars.Static_OBJ.getAddressReference() != null && !Vars.Static_OBJ.getAddressReference().equals("")) {
                txtPickupAddress.setText(Vars.Static_OBJ.getAddress() + " \n" + db.GetLabel("Notes") + ": " + Vars.Static_OBJ.getAddressReference());
                txtPickupAddress.setTextColor(Color.parseColor("#377E27"));
            } else if (!Vars.Static_OBJ.getAddress().equals("")) {
                txtPickupAddress.setText(Vars.Static_OBJ.getAddress());
                txtPickupAddress.setTextColor(Color.parseColor("#377E27"));
            } else {
                txtPickupAddress.setText(db.GetLabel("Address_unavailable"));
                txtPickupAddress.setTextColor(Color.parseColor("#000000"));
            }

            txtPickupAddress.setVisibility(View.VISIBLE);
            btnPickupAddress.setVisibility(View.GONE);
        } else {

            if (Vars.Static_OBJ.getDefinedVehicle()) {
                txtPickupAddress.setVisibility(View.GONE);
                btnPickupAddress.setVisibility(View.VISIBLE);
            }
        }

        if (Vars.Static_OBJ.getDefinedDestinyAddress()) {

            //Show Reference
            if (Vars.Static_OBJ.getAddressReference2() != null && !Vars.Static_OBJ.getAddressReference2().equals("")) {
                txtDestinyAddress.setText(Vars.Static_OBJ.getAddress2() + " \n" + db.GetLabel("Notes") + ": " + Vars.Static_OBJ.getAddressReference2());
                txtDestinyAddress.setTextColor(Color.parseColor("#0004FA"));
            } else {
                if (Vars.Static_OBJ.getAddress2() != null && !Vars.Static_OBJ.getAddress2().equals("")) {
                    txtDestinyAddress.setText(Vars.Static_OBJ.getAddress2());
                    txtDestinyAddress.setTextColor(Color.parseColor("#0004FA"));
                } else {
                    txtDestinyAddress.setText(db.GetLabel("Address_unavailable"));
                    txtDestinyAddress.setTextColor(Color.parseColor("#000000"));
                }
            }

            txtDestinyAddress.setVisibility(View.VISIBLE);
            btnDestinyAddress.setVisibility(View.GONE);
        } else {
            if (Vars.Static_OBJ.getDefinedAddress()) {
                txtDestinyAddress.setVisibility(View.GONE);
                btnDestinyAddress.setVisibility(View.VISIBLE);
            } else {
                txtDestinyAddress.setVisibility(View.GONE);
                btnDestinyAddress.setVisibility(View.GONE);
            }
        }

        // Hides the ride buttons whenever an address is set. CenterCurrentLocation shows them
        // again only when pickup, destination and vehicle are all defined.
        if (Vars.Static_OBJ.getDefinedAddress() || Vars.Static_OBJ.getDefinedDestinyAddress()) {
            linear_Ride_Now.setVisibility(View.VISIBLE);
            btnRide.setVisibility(View.GONE);
            btnRideLater.setVisibility(View.GONE);
            btnReset.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Markers and address texts are refreshed before the waiting panel copies their text below.
     */
    private void CenterCurrentLocation(boolean BtnRide, boolean BtnRideLater) {
        try {
            latLng = new LatLng(currentLatitude, currentLongitude);

            imgPin.setVisibility(View.GONE);

            UpdatePickupMarker();
            UpdateDestinationMarker();

            UpdatePickupDropAddress();
            updateVehicleClass();
            updateCameraPosition(Init);

            if (Vars.Static_OBJ.getDefinedAddress() && Vars.Static_OBJ.getDefinedDestinyAddress() && Vars.Static_OBJ.getDefinedVehicle()) {
                linear_Ride_Now.setVisibility(View.VISIBLE);
                btnReset.setVisibility(View.VISIBLE);
                btnRide.setVisibility(View.VISIBLE);
                btnRideLater.setVisibility(View.VISIBLE);
            }

            if (Vars.Static_OBJ.getDefinedAddress()) {
                // An empty stop list shows the add-stop button. Otherwise the stops list replaces
                // it.
                if (locationPojos.isEmpty()) {
                    btnAddStop.setVisibility(View.VISIBLE);
                } else {
                    btnAddStop.setVisibility(View.GONE);
                    recyclerLocations.setVisibility(View.VISIBLE);
                    prepareLocationRecyclerView();
                }

                if (Vars.Static_OBJ.getDefinedDestinyAddress()) {
                    edt_Delivery_Description.setVisibility(View.VISIBLE);
                    recycler_Images.setVisibility(View.VISIBLE);
                    btn_Add_Images.setVisibility(View.VISIBLE);

                    txtPickupAddress.setVisibility(View.VISIBLE);
                    txtDestinyAddress.setVisibility(View.VISIBLE);
                    relativeDestination.setVisibility(View.VISIBLE);

                    RefreshImages();
                }
            } else {
                edt_Delivery_Description.setVisibility(View.GONE);
                recycler_Images.setVisibility(View.GONE);
                btn_Add_Images.setVisibility(View.GONE);
            }

            if (Vars.Static_OBJ.getDeliveryDescription() != null) {
                edt_Delivery_Description.setText(Vars.Static_OBJ.getDeliveryDescription());
            }

            // Copies the labels just set above, so the waiting panel matches the form.
            txt_Waiting_Pickup.setText(txtPickupAddress.getText().toString());
            txt_Waiting_Destiny.setText(txtDestinyAddress.getText().toString());
            txt_Waiting_Vehicle.setText(txtChooseVehicle.getText().toString());
            txt_Waiting_Description.setText(edt_Delivery_Description.getText().toString());

            //Reset Linear Ride Now
            linear_Ride_Now.setVisibility(View.GONE);
            // Net effect after the reset: the panel shows if any of pickup, destination or vehicle
            // is defined.
            if (Vars.Static_OBJ.getDefinedAddress() || Vars.Static_OBJ.getDefinedDestinyAddress() || Vars.Static_OBJ.getDefinedVehicle()) {
                linear_Ride_Now.setVisibility(View.VISIBLE);
            }

            PrepareRideMarkers();
            // The route line is drawn only when the "hasRide" preference is not "true".
            if (!Support.GetPref(activity, "hasRide").equals("true"))
                prepareRidePolyline(1);

            // Pref_Ride_Id is cleared before a new ride or scheduling flow starts.
            if (BtnRide) {
                Support.SetPref(activity, "Pref_Ride_Id", "");
                btnRide.performClick();
            } else if (BtnRideLater) {
                Support.SetPref(activity, "Pref_Ride_Id", "");
                showVehicleListDialog();
            }

            // Init is true only on the first call, so the camera is centred just once. Later
            // refreshes leave the user's view alone.
            Init = false; //On the first loading it's true

        } catch (Exception ex) {
            ex.printStackTrace();

            if (Progress_Dialog.isShowing())
                hideDialog();
            Support.SendErrorLogToServer(activity, "android/rider/map", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    void updateCameraPosition(boolean initCamera) {
        if (initCamera) {
            latLng = new LatLng(currentLatitude, currentLongitude);
            // A latitude of exactly 0 is taken as "no fix yet", for example before the first
            // location arrives, and the camera is left where it is.
            if (latLng.latitude != 0) {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, defaultZoom);
                mGoogleMap.moveCamera(cameraUpdate);
                mGoogleMap.animateCamera(cameraUpdate);
            }
        }
    }

    public void SendRequestToDriver() {
        RequestingDriver = true;

        Pojo_Ride_Request pojo_ride_request = new Pojo_Ride_Request();
        pojo_ride_request.setDatetime(Support.GetCurrentUTCTimeFormat());
        pojo_ride_request.setRide_id("" + Vars.Static_OBJ.getRideId());
        pojo_ride_request.setRider_id("" + Vars.Static_OBJ.getRiderId());
        pojo_ride_request.setPickup(Vars.Static_OBJ.getAddress());
        pojo_ride_request.setDrop("" + Vars.Static_OBJ.getAddress2());
        pojo_ride_request.setVehicle_class("" + Vars.Static_OBJ.getVehicleId());
        pojo_ride_request.setUser_loading("" + Vars.Static_OBJ.isUserLoading());
        pojo_ride_request.setDescription(Vars.Static_OBJ.getDeliveryDescription());

        // Stops are sent in list order. An empty list sends an empty step list.
        ArrayList<Pojo_Ride_Step> ride_steps = new ArrayList<>();
        for (int i = 0; i < locationPojos.size(); i++) {
            Pojo_Ride_Step pojoRideStep = new Pojo_Ride_Step();
            pojoRideStep.setLatitude("" + locationPojos.get(i).Latitude);
            pojoRideStep.setLongitude("" + locationPojos.get(i).Longitude);
            pojoRideStep.setAddress("" + locationPojos.get(i).Address);
            pojoRideStep.setAddress_notes("" + locationPojos.get(i).AddressNotes);
            pojoRideStep.setContact_name("" + locationPojos.get(i).ContactName);
            pojoRideStep.setContact_phone("" + locationPojos.get(i).ContactPhone);
            pojoRideStep.setInstructions("" + locationPojos.get(i).Instructions);

            ride_steps.add(pojoRideStep);
        }
        pojo_ride_request.setRide_steps(ride_steps);
        pojo_ride_request.setImages(Vars.Static_OBJ.getRideImages());

        // Nearest drivers come from the local database, filtered by the chosen vehicle class
        // around the pickup point.
        ArrayList<Pojo_Nearest_Drivers> pojoNearestDrivers = db.Access_Nearest(getPickupLatLong().latitude, getPickupLatLong().longitude, "" + Vars.Static_OBJ.getVehicleId());

        String str1 = new Gson().toJson(pojoNearestDrivers);
        Log.e("Request Json : ", str1);
        Log.e("Request Size : ", "" + pojoNearestDrivers.size());

        ArrayList<String> RoomIds = new ArrayList<>();
        for (int a = 0; a < pojoNearestDrivers.size(); a++) {
            String DriverId = pojoNearestDrivers.get(a).getDriver_id();
            // Drops repeated driver ids so each driver room gets one request per round.
            if (RoomIds.indexOf(DriverId) < 0) {
                String RoomName = Vars.Firebase_DB + "/drivers/" + DriverId;
                RoomIds.add(DriverId);
                WebServices.RequestRideRoom(activity, RoomName, DriverId, pojo_ride_request);
            }
        }

        // This counts the rows returned, including duplicate driver ids, not the rooms actually
        // notified. It is zero only when no nearby driver was found.
        RequestCount = pojoNearestDrivers.size();
        Vars.RepeatRequest++;

        // Only the first round marks the ride as status 9 on both Firebase and the API. The retry
        // runnable then keeps going only while Vars.Current_Ride_Status is "9".
        if (UpdateFirebaseRequestSentRoom) {
            UpdateFirebaseRequestSentRoom = false;
            WebServices.UpdateFirebaseRideStatus(activity, "" + Vars.Static_OBJ.getOpenRideId(), "9");
            WebServices.UpdateStatusRideApi(activity, Vars.Static_OBJ.getRideId() + "", (short) 9);
        }

        ResendRequest();
    }

    public void ResendRequest() {
        // The setting is in seconds and the handler and timer want milliseconds. For example, 30
        // becomes 30000. The countdown and the next retry use the same value, so they end
        // together.
        RetryDiff = Vars.Static_OBJ.getTimeRiderWaitForRequest() * 1000;
        StartCountDownTimer();

        RequestRunnable = new Runnable() {
            public void run() {
                // Once the status leaves "9" or the ride id is 0, nothing is sent and nothing is
                // rescheduled. This is what ends the retry chain after an accept or a cancel.
                if (Vars.Current_Ride_Status.equals("9") && Vars.Static_OBJ.getRideId() != 0) {
                    // Stops once RepeatRequest reaches MapRequestAmount. For example, with an
                    // amount of 3, the third send raises RepeatRequest to 3, so the next run shows
                    // the no-driver state instead of sending again.
                    if (Vars.RepeatRequest > (Support.GetPrefInt(activity, "MapRequestAmount") - 1)) {

                        showDialog();
                        Log.e("NoDriver && Repeat : ", "" + Vars.RepeatRequest);
                        isNoDriverAccepted = true;

                        UpdateLastState(true, false);
                    } else {
                        if (Vars.RepeatRequest > 0) {
                            Log.e("Repeat : ", "" + Vars.RepeatRequest);
                            Toast.makeText(activity, db.GetLabel("Resend_request_to_drivers_nearby"), Toast.LENGTH_SHORT).show();

                            //If the previous request reached no drivers, move to the next step
                            if (RequestCount == 0) {
                                Vars.StepCount++;
                            }

                            SendRequestToDriver();
                        } else {
                            Log.e("Normal Request : ", "" + Vars.RepeatRequest);
                            SendRequestToDriver();
                        }
                    }
                }
            }
        };

        Log.e("RetryDiff : ", "" + RetryDiff);
        // Each call posts a new runnable and overwrites RequestRunnable. removeCallbacks in
        // ShowNoDriverAccept therefore cancels only the most recent one.
        SendRequestHandler.postDelayed(RequestRunnable, RetryDiff);
    }

    public void ShowNoDriverAccept() {
        SendRequestHandler.removeCallbacks(RequestRunnable);

        if (activity != null) {
            if (Vars.Static_OBJ.getRideId() != 0L) {
                // Keeps the no-driver cancel from running more than once for this fragment.
                if (!ShowFinalCancel) {
                    CancelCurrentRide("NoDriverAccept");
                    ShowFinalCancel = true;
                }
            }
        }
    }

    private void CancelCurrentRide(final String Source) {
        // With no network it returns silently, without a dialog or a message.
        if (Support.IsNetworkNotConnected(activity)) return;

        pDialog.setMessage(db.GetLabel("Loading"));
        showDialog();

        // The ride is read first because RideUpdateFinal needs the full Ride object and its
        // InitialChargeCode.
        WebServices.AccessRide(activity, "" + Vars.Static_OBJ.getRideId(), new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Gson gson = new Gson();
                Type listType = new TypeToken<Ride>() {
                }.getType();
                ride = gson.fromJson(jsonObject.toString(), listType);

                Calendar cal = new GregorianCalendar();
                // Device local time in US format with no time zone suffix.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                strCurrentDate = sdf.format(cal.getTime());

                // Status 3 is set on the local copy. ClearUpdateRide later pushes this same value
                // to Firebase.
                ride.StatusRideId = 3;
                ride.ApprovedDate = strCurrentDate;

                WebServices.RideUpdateFinal(activity, ride, ride.RideId + "", ride.InitialChargeCode, "cancel", new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        hideDialog();

                        // Each source sends its own occurrence code. Any other source sends none.
                        if (Source.equals("NoDriverAccept")) {
                            Support.SendOccurrenceToServer(activity, 27, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                        } else if (Source.equals("CancelBeforeRide") || Source.equals("CancelRideAndClear")) {
                            Support.SendOccurrenceToServer(activity, 29, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                        }

                        Toast.makeText(activity, db.GetLabel("Your_payment_refund_successful"), Toast.LENGTH_LONG).show();

                        ClearUpdateRide(ride, Source);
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
                hideDialog();

                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                } else {
                    ShowAlert("32-" + Support.CatchVolleyError(error));
                }
            }
        });
    }

    public void ClearUpdateRide(Ride ride, String Source) {
        // The listener lookup uses RoomPath, so it must run before RoomPath is cleared.
        AppController.getFirebaseRef().child(RoomPath).removeEventListener(RideStatusListener);
        RoomPath = "";

        WebServices.UpdateFirebaseRideStatus(activity, "" + Vars.Static_OBJ.getOpenRideId(), "" + (int) ride.StatusRideId);
        // Only the two user-cancel sources clear Pref_Ride_Id and the ride history. NoDriverAccept
        // keeps them and shows the no-driver alert instead.
        if (Source.equals("CancelBeforeRide")) {
            Support.SetPref(activity, "Pref_Ride_Id", "");

            ClearLastRideHistory();
            Toast.makeText(activity, db.GetLabel("Thank_you_hope_you_will_back_other_time"), Toast.LENGTH_LONG).show();
        }

        if (Source.equals("CancelRideAndClear")) {
            Support.SetPref(activity, "Pref_Ride_Id", "");

            ClearLastRideHistory();
        }

        if (Source.equals("NoDriverAccept")) {
            showNoDriverAlert(true, ride);
        }
    }

    public void StartCountDownTimer() {
        // The timer field is static, so the old one is cancelled first. Otherwise two timers would
        // write to the same label.
        StopCountDownTimer();
        RideRequestCountDownTimer = new CountDownTimer(RetryDiff, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds. For example, 29500 ms is shown as 29.
                txt_Driver_Waiting.setText(db.GetLabel("Please_wait_for_driver_approval") + ": " + Vars.RepeatRequest + "° Try " + (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Nulled on finish so StopCountDownTimer skips a timer that has already ended.
                RideRequestCountDownTimer = null;
            }
        }.start();
    }

    public void StopCountDownTimer() {
        if (RideRequestCountDownTimer != null) {
            RideRequestCountDownTimer.cancel();
            RideRequestCountDownTimer = null;
        }
    }

    private void startFirebaseService() {
        try {
            if (!Support.isMyServiceRunning(activity, FirebaseService.class)) {
                activity.startService(new Intent(activity, FirebaseService.class));
            }
            startDriverTimer();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startDriverTimer() {
        // Cancels any previous timer so only one poll loop runs.
        stopDriverTimer();
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs off the UI thread. Marker work is posted to the UI thread, and
                // only while both the map and the activity exist.
                if (mGoogleMap != null && activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GetLocation();
                        }
                    });
                }
            }

        }, 0, 3000);//3 seconds
    }

    private void stopDriverTimer() {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
    }

    public void GetLocation() {
        try {
            for (int i = 0; i < db.Access_Location().size(); i++) {
                Pojo_Location_Data pojoLocation = (Pojo_Location_Data) db.Access_Location().get(i);

                MarkerData markerData = new MarkerData();

                double lat = Support.StringToDouble(pojoLocation.getLatitude());
                double lng = Support.StringToDouble(pojoLocation.getLongitude());

                markerData.setLatitude(lat);
                markerData.setLongitude(lng);
                // RemoveMarker compares marker tags with this "name_id" string, so markers must be
                // tagged with the same text to be found.
                markerData.setTitle(pojoLocation.getDriver_name() + "_" + pojoLocation.getDriver_id());
                markerData.setSnippet(pojoLocation.getVehicle_class_description());

                //Show drivers that are online with a recent location, hide the others
                if (pojoLocation.getStatus().equals("true") && Support.IsDriverLocationDiff(activity, pojoLocation.getDatetime()))
                    AddMarkers(markerData);
                else
                    RemoveMarker(markerData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only hides matching markers. They stay in the markers list.
     */
    private void RemoveMarker(MarkerData markerData) {
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).getTag() != null && markers.get(i).getTag().equals(markerData.getTitle()))
                markers.get(i).setVisible(false);
        }
    }
}
