package com.dalletix.rider.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.chat_module.ChatRoom;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.SaveSchedule;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.lang.reflect.Type;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Map screen for a multi-stop ride. It saves the ride's payment, follows the ride's Firebase node
 * and draws the remaining route through pickup, stops and destination.
 */
public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener,
        OnMapReadyCallback, View.OnClickListener, LocationListener,
        GoogleApiClient.ConnectionCallbacks {
    /**
     * Kept so the listener can be detached from RoomPath before RoomPath points at another ride.
     */
    ChildEventListener RideStatusListener;
    private ProgressDialog pDialog;
    String RoomPath = "";
    private Ride ride;
    private int month, year;
    private String cardNumber, cvv;
    Polyline RunningPolyline;
    Activity activity;
    Intent intent;
    DBAdapter db;

    Runnable RequestRunnable;
    Handler SendRequestHandler;
    ArrayList<LocationPojo> locationPojos;
    String StrRideType = "now";
    private String Schedule_ID = "";
    /**
     * 1-based position of the active stop in locationPojos, or -2 once every step is done; -1
     * until a step is matched.
     */
    private int currentStep = -1;
    private String currentStepStatus = "";
    private String currentStepId = "";
    boolean isAllStepsCompleted;
    ArrayList<LatLng> allLatLongs;
    boolean IsScheduleRunning;
    /**
     * Saves payment in two calls: it fetches the ride, then writes it back with the payment
     * fields. PaymentMethod must be a numeric string that fits a short, or Short.parseShort
     * throws. "now" rides then move to status 2 and start being followed in Firebase. Other rides
     * set their schedule to status 7 and send the schedule request.
     */
    public void UpdateRidePaymentStatus(String id,String PaymentMethod) {
        WebServices.AccessRide(activity, "" + Vars.Static_OBJ.getRideId(), new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Step 1/2 is the fetch that just succeeded, so the dialog moves on to the save.
                pDialog.setMessage(
                        db.GetLabel("Saving") + " (" + db.GetLabel("step") + " 2/2)");

                Gson gson = new Gson();
                Type type = new TypeToken<Ride>() {
                }.getType();
                ride = gson.fromJson(response.toString(), type);
                // The fetched ride is overwritten with the chosen method and charge code before
                // saving.
                ride.PaymentOption = Short.parseShort(PaymentMethod);
                ride.InitialChargeCode = id;
                // Card details are copied only for option 0; other options keep whatever the
                // fetched ride holds.
                if (ride.PaymentOption == 0) {
                    ride.CardNumber = cardNumber;
                    ride.ExpirationMonth = (short) month;
                    ride.ExpirationYear = year;
                    ride.CVV = cvv;
                }
                // Only immediate rides get status 2 here; scheduled rides keep the fetched status.
                if (StrRideType.equals("now")) {
                    ride.StatusRideId = 2;
                }
                // Any credit balance is sent as a string next to the payment.
                ride.BalanceAmountUsed = "" + Vars.Static_OBJ.getCreditAmount();

                if (Support.IsNetworkNotConnected(activity)) {
                    return;
                }

                WebServices.UpdateRide(activity, ride, new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        if (Support.IsNetworkNotConnected(activity)) {
                            return;
                        }

                        if (StrRideType.equals("now")) {
                            // Firebase gets the new status only after the server has saved the
                            // ride.
                            WebServices.UpdateFirebaseRideStatus(activity, ride.RideId + "", ride.StatusRideId + "");
                            if (Vars.Static_OBJ.isPromoCodeApplied())
                                UpdatePromoCodeWithRide();

                            Toast.makeText(activity, db.GetLabel("Your_payment_has_successful"), Toast.LENGTH_LONG).show();

                            // Remove Previous Listener
                            if (!RoomPath.equals("")) {
                                AppController.getFirebaseRef().child(RoomPath).removeEventListener(RideStatusListener);
                                RoomPath = "";
                            }

                            // RoomPath must be set before GetRideStatus, which attaches its
                            // listener at this path.
                            RoomPath = Vars.Firebase_DB + "/rides/" + ride.RideId;
                            GetRideStatus();
                            hideDialog();
                        } else {
                            // Scheduled rides are not followed here; the schedule with Schedule_ID
                            // is fetched, marked "7" and saved, and only then is the request sent.
                            WebServices.AccessSchedule(activity, new AppController.JSONObjectCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<SaveSchedule>() {
                                    }.getType();
                                    SaveSchedule schedule = gson.fromJson(response.toString(), type);
                                    schedule.ScheduleStatusId = "7";

                                    WebServices.UpdateSchedule(activity, schedule, new AppController.JSONObjectCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            SendScheduleRequest();
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            Support.ResetSSLException(activity, error);
                                            Log.e("errorSaveRide", error.toString());
                                            String message = Support.CatchVolleyError(error);
                                            ShowAlert(message);
                                        }
                                    });
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    Support.ResetSSLException(activity, error);
                                    Log.e("errorSaveRide", error.toString());
                                    String message = Support.CatchVolleyError(error);
                                    ShowAlert(message);
                                }
                            }, Schedule_ID);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Support.ResetSSLException(activity, error);
                        // A timeout gets its own message and closes the progress dialog. Other
                        // errors are logged and shown through ShowAlert.
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideDialog();
                        } else {
                            Log.e("errorSaveRide", error.toString());
                            String message = Support.CatchVolleyError(error);
                            ShowAlert(message);
                        }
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
    }

    /**
     * Maps a step id from Firebase onto currentStep, currentStepId and currentStepStatus. "-2"
     * marks the whole ride done. If no RideStepId matches, the fields keep their values. The loop
     * does not stop at a match, so with duplicate ids the last one wins. stepId must not be null.
     */
    private void refreshCurrentStep(String stepId) {
        if (stepId.equals("-2")) {
            currentStep = -2;
            isAllStepsCompleted = true;
        } else {
            for (int i = 0; i < locationPojos.size(); i++) {
                if (("" + locationPojos.get(i).RideStepId).equals(stepId)) {
                    // Stored 1-based: a match at index 2 gives currentStep 3, the number of route
                    // points before it once pickup is counted.
                    currentStep = (i + 1);
                    currentStepId = "" + locationPojos.get(i).RideStepId;
                    // Actions other than "I" and "F" leave currentStepStatus as it was.
                    if (locationPojos.get(i).Action.equals("I"))
                        currentStepStatus = "I";
                    else if (locationPojos.get(i).Action.equals("F")) {
                        currentStepStatus = "F";
                        // Only a finished "F" on the last stop counts as completion.
                        if (currentStep == locationPojos.size()) {
                            isAllStepsCompleted = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the children of RoomPath. "information" updates driver, vehicle and status data,
     * "messages" updates the unread count, and "typing" may open the chat screen. Added and
     * changed children go through the same checks.
     */
    void GetRideStatus() {
        RideStatusListener = AppController.getFirebaseRef().child(RoomPath).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot childSnapshot, String s) {
                try {
                    if (childSnapshot.getKey().equals("information")) {
                        // The snapshot value goes through Gson into org.json so getString can read
                        // it. A missing key throws and ends in the catch below.
                        JSONObject information = new JSONObject(new Gson().toJson(childSnapshot.getValue()));
                        Vars.Current_Ride_Driver_Device = information.getString("driver_device_id");
                        Vars.Current_Ride_Status = information.getString("status");
                        Support.SetPref(activity, "Pref_Ride_Driver_CellNumber", information.getString("driver_cellnumber"));
                        Support.SetPref(activity, "Pref_Ride_Driver_Name", information.getString("driver_name"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Id", information.getString("vehicle_class_id"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_No", information.getString("vehicle_number"));
                        Support.SetPref(activity, "Pref_Ride_Driver_Image", information.getString("driver_image"));
                        Support.SetPref(activity, "Pref_Ride_Ratting", information.getString("driver_rating"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Name", information.getString("vehicle_name"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Make", information.getString("vehicle_make"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Photo", information.getString("vehicle_photo"));
                        Support.SetPref(activity, "Pref_Ride_Schedule_ID", information.getString("schedule_id"));
                        Support.SetPref(activity, "Pref_Current_Ride_Status", information.getString("status"));
                        // A schedule_id of "0" means the ride belongs to no schedule.
                        IsScheduleRunning = !information.getString("schedule_id").equals("0");
                        // current_step replaces the stored id only when present and non-empty.
                        // Otherwise the last known step is kept.
                        if (information.has("current_step") && information.getString("current_step") != null && !information.getString("current_step").isEmpty()){
                            currentStepId = information.getString("current_step");
                        }

                        // onChildAdded can fire after the fragment is detached, so the UI refresh
                        // runs only while it is added.
                        if (isAdded()) {
                            UpdateLastState(false, false);
                        }
                    }

                    if (childSnapshot.getKey().equals("messages")) {
                        int MessageCount = 0;
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(childSnapshot.getValue()));
                        for (int i = 0; i < jsonObject.names().length(); i++) {
                            JSONObject info = new JSONObject(jsonObject.getString(jsonObject.names().get(i).toString()));
                            String sender = info.getString("sender");
                            String read = info.getString("read");
                            // Counts messages that this rider did not send and that are still
                            // marked "0" (unread). The count is rebuilt from all messages on every
                            // event, not added to.
                            if (!sender.equals("R" + Vars.Static_OBJ.getRiderId()) && read.equals("0")) {
                                MessageCount++;
                            }
                        }
                        updateMessageCount(MessageCount);
                    }

                    if (childSnapshot.getKey().equals("typing")) {
                        JSONObject information2 = new JSONObject(new Gson().toJson(childSnapshot.getValue()));
                        if (information2.has("info")) {
                            JSONObject information = information2.getJSONObject("info");
                            String TypingRequest = information.getString("chat_request");
                            // The literal "null" is checked because a null value can come through
                            // the JSON round trip as that string. replace removes every "D", not
                            // just the first one.
                            if (TypingRequest != null && !TypingRequest.equals("null") && TypingRequest.startsWith("D")
                                    && Support.Check_Current_Typing_Status(TypingRequest.replace("D", ""))) {
                                Vars.ChatRoomName = Vars.Firebase_DB + "/rides/" + Vars.Static_OBJ.getOpenRideId() + "/messages/";
                                Vars.ChatTypeName = Vars.Firebase_DB + "/rides/" + Vars.Static_OBJ.getOpenRideId() + "/typing/";
                                Support.SetPref(activity, "CurrentRidePath", Vars.Firebase_DB + "rides/" + Vars.Static_OBJ.getOpenRideId() + "/information/");
                                // The chat screen is not started again while chat or the audio
                                // player is in front.
                                if (!Vars.CurrentActivity.equals("Chat") && !Vars.CurrentActivity.equals("AudioPlayer")) {
                                    Intent intent = new Intent(activity, ChatRoom.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    hideDialog();
                    ShowAlert(db.GetLabel("Server_Error") + ". " + db.GetLabel("Please_try_again"));
                    // Frame 2 of the current thread's stack is taken as the line to report.
                    Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                try {
                    if (dataSnapshot.getKey().equals("information")) {
                        JSONObject information = new JSONObject(new Gson().toJson(dataSnapshot.getValue()));
                        Vars.Current_Ride_Driver_Device = information.getString("driver_device_id");
                        Vars.Current_Ride_Status = information.getString("status");
                        Support.SetPref(activity, "Pref_Ride_Driver_CellNumber", information.getString("driver_cellnumber"));
                        Support.SetPref(activity, "Pref_Ride_Driver_Name", information.getString("driver_name"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Id", information.getString("vehicle_class_id"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_No", information.getString("vehicle_number"));
                        Support.SetPref(activity, "Pref_Ride_Driver_Image", information.getString("driver_image"));
                        Support.SetPref(activity, "Pref_Ride_Ratting", information.getString("driver_rating"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Name", information.getString("vehicle_name"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Make", information.getString("vehicle_make"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Photo", information.getString("vehicle_photo"));
                        Support.SetPref(activity, "Pref_Ride_Schedule_ID", information.getString("schedule_id"));
                        Support.SetPref(activity, "Pref_Current_Ride_Status", information.getString("status"));
                        IsScheduleRunning = !information.getString("schedule_id").equals("0");
                        if (information.has("current_step") && information.getString("current_step") != null && !information.getString("current_step").isEmpty()){
                            currentStepId = information.getString("current_step");
                        }

                        if (!Support.GetPref(activity, "Pref_Current_Ride_Status").equals(Vars.Current_Ride_Status)) {
                            ShowInfoOfRide(Short.parseShort(Vars.Current_Ride_Status));
                        }

                        // At status 10 any pending request runnable is cancelled, so no further
                        // request is sent.
                        if (Short.parseShort(Vars.Current_Ride_Status) == 10 && RequestRunnable != null && SendRequestHandler != null) {
                            SendRequestHandler.removeCallbacks(RequestRunnable);
                            hideDialog();
                        }

                        UpdateLastState(false, false);
                    }

                    if (dataSnapshot.getKey().equals("messages")) {
                        int MessageCount = 0;
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(dataSnapshot.getValue()));
                        for (int i = 0; i < jsonObject.names().length(); i++) {
                            JSONObject information = new JSONObject(jsonObject.getString(jsonObject.names().get(i).toString()));
                            String sender = information.getString("sender");
                            String read = information.getString("read");
                            if (!sender.equals("R" + Vars.Static_OBJ.getRiderId()) && read.equals("0")) {
                                MessageCount++;
                            }
                        }
                        updateMessageCount(MessageCount);
                    }

                    if (dataSnapshot.getKey().equals("typing")) {
                        JSONObject information2 = new JSONObject(new Gson().toJson(dataSnapshot.getValue()));
                        if (information2.has("info")) {
                            JSONObject information = information2.getJSONObject("info");
                            String TypingRequest = information.getString("chat_request");
                            if (TypingRequest != null && !TypingRequest.equals("null") && TypingRequest.startsWith("D")
                                    && Support.Check_Current_Typing_Status(TypingRequest.replace("D", ""))) {
                                Vars.ChatRoomName = Vars.Firebase_DB + "/rides/" + Vars.Static_OBJ.getOpenRideId() + "/messages/";
                                Vars.ChatTypeName = Vars.Firebase_DB + "/rides/" + Vars.Static_OBJ.getOpenRideId() + "/typing/";
                                Support.SetPref(activity, "CurrentRidePath", Vars.Firebase_DB + "rides/" + Vars.Static_OBJ.getOpenRideId() + "/information/");
                                if (!Vars.CurrentActivity.equals("Chat") && !Vars.CurrentActivity.equals("AudioPlayer")) {
                                    Intent intent = new Intent(activity, ChatRoom.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ShowAlert(db.GetLabel("Server_Error") + ". " + db.GetLabel("Please_try_again"));
                    hideDialog();
                    Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        });
    }

    /**
     * Rebuilds the route for the given ride status. Point order is pickup, then each stop, then
     * destination. A pickup with either coordinate 0 counts as unset: the method returns and
     * allLatLongs stays empty. A destination with a 0 coordinate is left off. Statuses other than
     * 1, 4 and 10 only remove the running polyline.
     */
    private void prepareRidePolyline(int newStatus) {
        clearNotRunningPolyline();
        switch (newStatus) {
            case 1:
                allLatLongs = new ArrayList<>();
                if (getPickupLatLong().latitude == 0 || getPickupLatLong().longitude == 0)
                    return;
                allLatLongs.add(getPickupLatLong());
                for (int i = 0; i < locationPojos.size(); i++) {
                    allLatLongs.add(new LatLng(locationPojos.get(i).Latitude, locationPojos.get(i).Longitude));
                }
                if (getDestinationLatLong().latitude != 0 && getDestinationLatLong().longitude != 0)
                    allLatLongs.add(getDestinationLatLong());
                // Status 1 needs only two points to request the first leg.
                if (allLatLongs.size() >= 2) {
                    startPolylineService(newStatus, allLatLongs.get(0), allLatLongs.get(1), 0);
                }
                break;
            case 4:

                allLatLongs = new ArrayList<>();
                if (getPickupLatLong().latitude == 0 || getPickupLatLong().longitude == 0)
                    return;
                allLatLongs.add(getPickupLatLong());
                for (int i = 0; i < locationPojos.size(); i++) {
                    allLatLongs.add(new LatLng(locationPojos.get(i).Latitude, locationPojos.get(i).Longitude));
                }
                if (getDestinationLatLong().latitude != 0 && getDestinationLatLong().longitude != 0)
                    allLatLongs.add(getDestinationLatLong());
                // With every step done, no point is left to route.
                if (currentStep == -2 || isAllStepsCompleted) {
                    allLatLongs.clear();
                } else {
                    // Drop the points already passed
                    for (int i = 0; i < currentStep; i++) {
                        if (!allLatLongs.isEmpty())
                            allLatLongs.remove(0);
                    }
                }
                // A stop marked "F" is finished, so its point goes too. For example, with [P, S1,
                // S2, S3, D] and currentStep 2, removing 2 leaves [S2, S3, D]. If the status is
                // "F", S2 is dropped as well, leaving [S3, D].
                if (!allLatLongs.isEmpty() && currentStepStatus.equals("F")) {
                    allLatLongs.remove(0);
                }
                // Only more than two points start a leg request. Two or fewer fall back to the
                // running polyline.
                if (allLatLongs.size() > 2) {
                    startPolylineService(newStatus, allLatLongs.get(0), allLatLongs.get(1), 0);
                } else {
                    clearNotRunningPolyline();
                    StartRunningPolyline(newStatus);
                }
                break;
            case 10:
                allLatLongs = new ArrayList<>();
                if (getPickupLatLong().latitude == 0 || getPickupLatLong().longitude == 0)
                    return;
                allLatLongs.add(getPickupLatLong());
                for (int i = 0; i < locationPojos.size(); i++) {
                    allLatLongs.add(new LatLng(locationPojos.get(i).Latitude, locationPojos.get(i).Longitude));
                }
                if (getDestinationLatLong().latitude != 0 && getDestinationLatLong().longitude != 0)
                    allLatLongs.add(getDestinationLatLong());
                // Status 10 draws the whole route from pickup, ignoring step progress.
                if (allLatLongs.size() > 2) {
                    startPolylineService(newStatus, allLatLongs.get(0), allLatLongs.get(1), 0);
                } else {
                    clearNotRunningPolyline();
                    StartRunningPolyline(newStatus);
                }
                break;
            default:
                if (RunningPolyline != null) {
                    RunningPolyline.remove();
                }
                break;
        }
    }

}
