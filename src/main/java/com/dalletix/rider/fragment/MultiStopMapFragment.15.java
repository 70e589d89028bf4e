package com.dalletix.rider.fragment;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.ScheduleActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiStopMapFragment extends RuntimePermissionsFragment implements
        GoogleMap.OnMapLongClickListener, OnMapReadyCallback, View.OnClickListener, LocationListener,
        GoogleApiClient.ConnectionCallbacks {

    private GoogleMap mGoogleMap;
    CameraUpdate cameraUpdate;
    ArrayList<Polyline> polylines;
    Activity activity;
    DBAdapter db;
    public static Timer runningPolyLineTimer;
    TextView txt_Driver_Distance;
    TextView txt_Unread_Count;
    Intent intent;
    String googleApiKey;
    private Ride ride;
    private int currentStep = -1;
    private String urlDistanteTime = "";
    private String currentStepStatus = "";
    private String currentStepId = "";
    boolean RequestingDriver = false;
    boolean isAllStepsCompleted;
    String CDriver_ID = "0";
    float defaultZoom = 14;
    String SelectedScheduleDate = "";
    int position = 0;
    float mile = 0;
    private String Schedule_ID = "";
    Location prevLoc;
    boolean isAutoMoveEnabled = true; // to auto center the map
    ArrayList<LocationPojo> locationPojos;
    ArrayList<LatLng> allLatLongs;

    /**
     * Each line is removed from the map before the list is emptied, otherwise the lines stay
     * drawn.
     */
    private void clearNotRunningPolyline() {
        for (Polyline line : polylines) {
            line.remove();
        }
        polylines.clear();
        polylines = new ArrayList<>();
    }

    /**
     * A cancelled Timer cannot schedule tasks again, so a fresh one is swapped in. The field is
     * static and shared by every instance of this fragment.
     */
    void stopRunningPolyLineTimer() {
        if (runningPolyLineTimer != null) {
            runningPolyLineTimer.cancel();
            runningPolyLineTimer = new Timer();
        }
    }

    /**
     * Only status 10, driving to pickup, and status 4, on the ride, start the timer. Other
     * statuses leave it as it is.
     */
    private void StartRunningPolyline(final int status) {
        if (status == 10) {
            startRunningPolylineTimer(status, getPickupLatLong());
        } else if (status == 4) {
            if (!locationPojos.isEmpty()) {
                if (currentStep == -1) {
                    // currentStep of -1 means no stop has been reached yet, so this heads to the
                    // second point in allLatLongs, which must therefore hold at least two entries.
                    startRunningPolylineTimer(status, allLatLongs.get(1));
                } else if (!isAllStepsCompleted) {
                    if (currentStepStatus.equals("F")) {
                        startRunningPolylineTimer(status, new LatLng(locationPojos.get(currentStep).Latitude, locationPojos.get(currentStep).Longitude));
                    } else {
                        // When the current step is not "F", the target is the previous stop, so
                        // currentStep must be at least 1 here or the index is -1.
                        startRunningPolylineTimer(status, new LatLng(locationPojos.get(currentStep - 1).Latitude, locationPojos.get(currentStep - 1).Longitude));
                    }
                } else {
                    startRunningPolylineTimer(status, getDestinationLatLong());
                }
            } else {
                startRunningPolylineTimer(status, getDestinationLatLong());
            }
        }
    }

    void startRunningPolylineTimer(final int finalStatus, final LatLng endLatLng) {
        // prevLoc starts with zero coordinates so the first tick seeds it from the driver's
        // position. Until then no bearing is applied to the camera.
        prevLoc = new Location("");
        stopRunningPolyLineTimer();
        runningPolyLineTimer = new Timer();
        runningPolyLineTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    // The TimerTask runs on the timer's own thread. Map, view and database work is
                    // posted to the main looper so it runs on the UI thread.
                    android.os.Handler innerHandler = new android.os.Handler(Looper.getMainLooper());
                    innerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The "hasRide" preference is checked on every tick. Once it is no
                            // longer "true", the route is cleared and no further requests are
                            // made, although the timer keeps running.
                            if (Support.GetPref(activity, "hasRide").equals("true")) {
                                DrawRunningPolyline(finalStatus, endLatLng);
                            } else {
                                clearPolyline();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(activity,
                            "android/driver/map/DrawPolyline",
                            e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }, 0, 10000);// every 10 seconds
    }

    void DrawRunningPolyline(int finalStatus, LatLng destinationLatLng) {
        LatLng origin = db.Access_Driver_Location(Vars.Current_Ride_Driver_Device);
        LatLng destination = destinationLatLng;
        // A zero latitude or longitude is treated as an unknown position. Both the route fetch and
        // the distance request are skipped until a real fix exists.
        if (origin == null || destination == null
                || origin.latitude == 0 || origin.longitude == 0
                || destination.latitude == 0 || destination.longitude == 0) {
            return;
        }

        FetchUrlService ser = new FetchUrlService(finalStatus, "running", activity.getResources().getColor(R.color.greenButton));
        String url = getUrl(origin, destination);
        ser.execute(url);
        CalculateDriversDistance(finalStatus, origin, destination);
    }

    public void CalculateDriversDistance(final int finalStatus, final LatLng Driver_Loc, final LatLng RiderLocation) {
        final Location prevLocation, nextLocation;
        prevLocation = new Location("");
        prevLocation.setLatitude(Driver_Loc.latitude);
        prevLocation.setLongitude(Driver_Loc.longitude);
        nextLocation = new Location("");
        nextLocation.setLatitude(RiderLocation.latitude);
        nextLocation.setLongitude(RiderLocation.longitude);
        // 1609.34 is metres per mile, so 3218.68 m gives 2.0. This field is separate from the
        // local mile inside the callback below.
        mile = prevLocation.distanceTo(nextLocation) / 1609.34f;

        urlDistanteTime = "https://maps.googleapis.com/maps/api/distancematrix/json?origins="
                + Driver_Loc.latitude + "," + Driver_Loc.longitude
                + "&destinations="
                + RiderLocation.latitude + ","
                + RiderLocation.longitude
                + "&mode=driving&"
                + "language=en-GB&key=" + googleApiKey;
        // The URL is built before the connectivity check, so urlDistanteTime holds the last
        // request even when offline.
        if (Support.IsNetworkNotConnected(activity)){
            return;
        }
        WebServices.CalculateDistanceAndTime(activity, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject jso = null;
                try {
                    JSONObject jsonRespRouteDetails = result;
                    // Only the first row and first element are read, which matches the single
                    // origin and single destination in the request.
                    JSONArray jsonArray = jsonRespRouteDetails.getJSONArray("rows");
                    JSONObject length = (JSONObject) jsonArray.get(0);
                    JSONArray jsonArray1 = length.getJSONArray("elements");
                    jso = (JSONObject) jsonArray1.get(0);

                    if (jso.has("distance")) {
                        float mile = 0;
                        // The distance value is in metres and the integer division by 1000
                        // truncates it to whole kilometres. For example, 2500 m becomes 2 km,
                        // which is 1.242742 mi and is shown as 1.24 after formatting. Anything
                        // under 1000 m becomes 0 and takes the straight-line fallback below.
                        Long meter = (Long.valueOf(Long.valueOf(jso.getJSONObject("distance").getLong("value")) / 1000));
                        double miles = meter * 0.621371; // kilometres to miles
                        if (miles == 0) {
                            // distance is shown as zero
                            float distanceInMeters = Support.GetDistance(Driver_Loc.latitude, Driver_Loc.longitude, RiderLocation.latitude, RiderLocation.longitude);
                            // This fallback is used only when the truncated road distance is zero.
                            // For example, 800 m gives 0.621 * 0.8 = 0.4968, which is shown as
                            // 0.5.
                            mile = Float.parseFloat("" + (0.621) * (distanceInMeters / 1000f));
                            miles = mile;
                        }
                        DecimalFormat f = new DecimalFormat("#.##");
                        miles = Support.StringToDouble(f.format(miles));

                        // A missing duration throws JSONException, which is caught below, so no
                        // label or camera update happens for that tick.
                        String Duration = jso.getJSONObject("duration").getString("text");
                        // The response may arrive after the fragment is detached. Labels and views
                        // are touched only while it is added.
                        if (isAdded()) {
                            if (finalStatus == 10) {
                                //Accepted and reaching
                                String message = db.GetLabel("Driver_is_in")
                                        + " " + miles
                                        + " " + db.GetLabel("mi_Reach_you_in")
                                        + " " + Duration
                                        + " (" + Support.getDistance(activity, true,
                                        prevLoc.getLatitude(), prevLoc.getLongitude(),
                                        prevLocation.getLatitude(), prevLocation.getLongitude())
                                        + " km/hr)";
                                txt_Driver_Distance.setText(message);
                            } else {
                                // Driving
                                String message;
                                if (!isAllStepsCompleted && !locationPojos.isEmpty()) {
                                    if (currentStepStatus.equals("F")) {
                                        message = "Driver is in " + miles
                                                + " " + "Reach Step " + (currentStep + 1)
                                                + " in " + Duration
                                                + " (" + Support.getDistance(activity, true,
                                                prevLoc.getLatitude(), prevLoc.getLongitude(),
                                                prevLocation.getLatitude(), prevLocation.getLongitude())
                                                + " km/hr)";
                                    } else {
                                        message = "Driver is in " + miles
                                                + " " + "Reach Step " + currentStep
                                                + " in " + Duration
                                                + " (" + Support.getDistance(activity, true,
                                                prevLoc.getLatitude(), prevLoc.getLongitude(),
                                                prevLocation.getLatitude(), prevLocation.getLongitude())
                                                + " km/hr)";
                                    }

                                } else {
                                    message = db.GetLabel("Driver_is_in")
                                            + " " + miles
                                            + " " + db.GetLabel("mi_Reach_destination_in")
                                            + " " + Duration
                                            + " (" + Support.getDistance(activity, true,
                                            prevLoc.getLatitude(), prevLoc.getLongitude(),
                                            prevLocation.getLatitude(), prevLocation.getLongitude())
                                            + " km/hr)";

                                }
                                txt_Driver_Distance.setText(message);
                            }

                            // Move camera if driver moves
                            if (miles <= Integer.parseInt(
                                    Support.GetPref(activity, "MinimumMileInformArrival"))) {
                                defaultZoom = 17;
                            } else {
                                if (!Support.GetPref(activity, "ZoomLevel").isEmpty()) {
                                    // The stored zoom level is doubled, so "7" gives zoom 14.
                                    defaultZoom =
                                            Float.parseFloat(Support.GetPref(activity, "ZoomLevel")) * 2f;
                                } else {
                                    defaultZoom = 14f;
                                }
                            }

                            if (isAutoMoveEnabled) {
                                if (prevLoc.getLatitude() == 0) {
                                    prevLoc.setLatitude(Driver_Loc.latitude);
                                    prevLoc.setLongitude(Driver_Loc.longitude);
                                }
                                CameraPosition position;
                                // The camera is rotated only when both points are known and the
                                // driver has moved more than 50 by Support.getDistance. This keeps
                                // small GPS jitter from spinning the map.
                                if (prevLoc.getLatitude() != 0 && prevLoc.getLongitude() != 0
                                        && prevLocation.getLatitude() != 0 && prevLocation.getLongitude() != 0
                                        && prevLoc.bearingTo(prevLocation) != 0
                                        && Support.getDistance(activity, false,
                                        prevLoc.getLatitude(), prevLoc.getLongitude(),
                                        prevLocation.getLatitude(), prevLocation.getLongitude())
                                        > 50
                                ) {
                                    position = new CameraPosition.Builder()
                                            .target(Driver_Loc)
                                            .zoom(defaultZoom)
                                            .bearing(prevLoc.bearingTo(prevLocation))
                                            .build();
                                } else {
                                    position = new CameraPosition.Builder()
                                            .target(Driver_Loc)
                                            .zoom(defaultZoom)
                                            .build();
                                }

                                cameraUpdate = CameraUpdateFactory.newCameraPosition(position);
                                mGoogleMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        // After the animation, the target and zoom are applied
                                        // again so the camera ends exactly on the driver.
                                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(Driver_Loc, defaultZoom);
                                        mGoogleMap.moveCamera(cameraUpdate);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                                // update previous
                                prevLoc.setLatitude(Driver_Loc.latitude);
                                prevLoc.setLongitude(Driver_Loc.longitude);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Support.SendErrorLogToServer(activity,
                            "android/rider/Map/CalculateDistanceAndTime",
                            e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError e) {
                Support.ResetSSLException(activity, e);
                // Only timeouts are shown to the user. Other errors just go through
                // ResetSSLException.
                if (e instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                }
            }
        },urlDistanteTime);
    }

    public void ShowInfoOfRide(short status) {
        if (status == 10) {
            Toast.makeText(activity, db.GetLabel("Your_ride_accepted"), Toast.LENGTH_LONG).show();
        } else if (status == 4) {
            // An empty currentStepId means the ride itself has started rather than a stop, so the
            // toast is shown only once.
            if (currentStepId.isEmpty()) {
                Toast.makeText(activity, db.GetLabel("Your_ride_started"), Toast.LENGTH_LONG).show();

            }
        } else if (status == 7) {
            Toast.makeText(activity, db.GetLabel("Your_ride_finished"),
                    Toast.LENGTH_LONG).show();
        } else if (status == 8) {
            for (Polyline route : polylines) {
                route.remove();
            }
            polylines.clear();
            RequestingDriver = false;
            TerminateRoom();
            RemoveRideFromFirebase();
            Support.SetPref(activity, "Pref_Ride_Id", "");
            ShowAlert(db.GetLabel("driver_got_some_problem"));
        } else {
            for (Polyline route : polylines) {
                route.remove();
            }
            polylines.clear();
        }
    }

    public void updateMessageCount(int unread_message_count) {
        // A zero or negative count hides the badge and resets its text.
        if (unread_message_count > 0) {
            txt_Unread_Count.setText("" + unread_message_count);
            txt_Unread_Count.setVisibility(View.VISIBLE);
        } else {
            txt_Unread_Count.setVisibility(View.GONE);
            txt_Unread_Count.setText("0");
        }
    }

    public void SendScheduleRequest() {
        if (Support.IsNetworkNotConnected(activity)){
            return;
        }
        SendScheduleRequestToDriver(new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // A "Result" key in the response means no driver was found. The rider can keep the
                // ride as a schedule or cancel it.
                if (result.has("Result")) {
                    hideDialog();
                    //No driver found, keep the ride history still set it to schedule
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Alert");
                    Support.SendOccurrenceToServer(activity,
                            24,
                            Vars.Static_OBJ.getRiderId(),
                            Vars.Static_OBJ.getEmail());
                    builder.setMessage(db.GetLabel("we_dont_find_drivers_available"))
                            .setCancelable(false)
                            .setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    String rideid = Vars.Static_OBJ.getRideId() + "";
                                    // go to schedule inbox
                                    Intent i = new Intent(activity, ScheduleActivity.class);
                                    i.putExtra("rideid", rideid);
                                    i.putExtra("scheduleid", Schedule_ID);
                                    i.putExtra("from", "map");
                                    i.putExtra("type", "map_schedule");
                                    startActivity(i);
                                    // History is cleared after the ScheduleActivity intent is
                                    // built, since the intent reads the ride id first.
                                    ClearLastRideHistory();
                                }
                            })
                            .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    showDialog();
                                    CancelScheduleRide();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    hideDialog();
                    Toast.makeText(activity,
                            db.GetLabel("Schedule_request_sent_to_nearby_drivers"),
                            Toast.LENGTH_SHORT).show();
                    // update schedule table
                    WebServices.UpdateStatusSchedule(activity, Vars.Static_OBJ.getRideId() + "",
                            Schedule_ID, "8", activity, "");
                    ClearLastRideHistory();
                }
            }

            @Override
            public void onError(VolleyError e) {
                if (e instanceof TimeoutError ) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    Log.e("errorSendRequest", e.toString());
                    ShowAlert(Support.CatchVolleyError(e));
                }
            }
        });
    }

    public void CancelScheduleRide() {
        if (Support.IsNetworkNotConnected(activity)){
            return;
        }

        WebServices.AccessRide(activity, Vars.Static_OBJ.getRideId() + "", new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(final JSONObject result) {

                Gson gson = new Gson();
                Type type = new TypeToken<Ride>() {
                }.getType();

                // The ride is fetched again so the driver id and fare are current before either
                // cancel path runs.
                ride = gson.fromJson(result.toString(), type);
                CDriver_ID = ride.DriverId + "";
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                builder.setTitle(db.GetLabel("Warning"));
                // Cancelling after the scheduled time, or inside the minimum schedule window,
                // charges a service fee. Otherwise the rider gets a full refund.
                if (Support.IsTimeCrossed(SelectedScheduleDate)
                        || Support.IsTimeDiffMinimumTimeSetSchedule(SelectedScheduleDate)) {
                    hideDialog();
                    builder.setMessage(db.GetLabel("Cancel_ride_with_service_payment"));
                    builder.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The fare is set to the cancel fee before the service-charge cancel
                            // runs, so that call sees the fee.
                            ride.FinalRideFare = Vars.Static_OBJ.getCancelFee();
                            CancelScheduleRideWithServiceCharge();
                        }
                    })
                            .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Answering No keeps the schedule and only clears the local
                                    // ride history.
                                    ClearLastRideHistory();
                                }
                            });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    hideDialog();
                    builder.setMessage(db.GetLabel("Are_you_sure_want_to_Cancel_the_Schedule"));
                    builder.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            CancelScheduleRideWithFullRefund();
                        }
                    })
                            .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    ClearLastRideHistory();
                                }
                            });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError ) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    // The "2-" prefix tells this error apart from other alerts that show the same
                    // Volley message.
                    ShowAlert("2-" + Support.CatchVolleyError(error));
                }
            }
        });
    }
}
