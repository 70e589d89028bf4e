package com.dalletix.rider.activity;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.chat_module.Pojo_Typing;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Information;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.model.SaveSchedule;
import com.dalletix.rider.model.ScheduleDetail;
import com.dalletix.rider.service.ResponseListener;
import com.dalletix.rider.service.UploadRideImageService;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for creating or editing a scheduled ride. On save it builds the ride and schedule
 * records, uploads ride images, publishes the ride room, and then moves on to the card, refund or
 * driver request step.
 */
public class ScheduleActivity extends RuntimePermissionsActivity implements
        View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, BraintreeCancelListener,
        BraintreeErrorListener, PaymentMethodNonceCreatedListener {

    private EditText txtDescription;
    private AutoCompleteTextView mAutocompleteView;
    private AutoCompleteTextView mAutocompleteView2;
    private EditText txtReferencePickup;
    private EditText txtReferencePickup2;
    private EditText txtDate;
    CheckBox ChkAddToCalender;
    private LatLng location;
    private LatLng location2;
    private LatLng Prev_location;
    private LatLng Prev_location2;
    int SelectedVehicleClassId = 0;
    String CalenderEventId = null;
    double mileFare = 0;
    String RideId;
    /**
     * "0" until the server returns a ScheduleId.
     */
    String Schedule_ID = "0";
    String RegisterdDate;
    String ScheduleStatusId = "1";
    double totalFare;
    double mile;
    String Type = "0";
    DBAdapter db;
    double TollPrise = 0;
    ArrayList<RideImage> imageURLList;
    private Ride ride;
    ScheduleDetail scheduleDetail;
    private String errorMessage = "Internet is not working";

    boolean isUserLoading = true;

    /**
     * Edits an existing ride in a chain. It fetches the ride, overlays the local edits, saves the
     * ride, then saves the schedule, and finally uploads images via SendImages(0). Each step
     * starts only from the previous step's success callback, because the schedule needs RideId and
     * the images need RideId and Schedule_ID.
     */
    private void UpdateRide() {
        // When offline, each guard here and below returns without any callback, so the chain stops
        // at that step.
        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
        WebServices.AccessRide(ScheduleActivity.this, RideId, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                Type listType = new TypeToken<Ride>() {
                }.getType();
                // The server copy is the base. Only the fields set below are overwritten before it
                // is sent back.
                ride = gson.fromJson(response.toString(), listType);
                ride.TollCost = TollPrise;
                ride.PriceForAdjustment = Vars.Static_OBJ.getPriceAdjustment();

                // Six fixed decimals round each coordinate before it is stored on the ride, e.g.
                // 40.7127753 becomes 40.712775.
                DecimalFormat f8 = new DecimalFormat("############.000000");
                String str_lat = f8.format(location.latitude);
                ride.InitialRiderLatitude = Support.StringToDouble(str_lat);
                String str_lng = f8.format(location.longitude);
                ride.InitialRiderLongitude = Support.StringToDouble(str_lng);
                String str_lat2 = f8.format(location2.latitude);
                ride.FinalRiderLatitude = Support.StringToDouble(str_lat2);
                String str_lng2 = f8.format(location2.longitude);
                ride.FinalRiderLongitude = Support.StringToDouble(str_lng2);

                ride.AddressReferenceRider = txtReferencePickup.getText().toString();
                ride.AddressReferenceRider2 = txtReferencePickup2.getText().toString();
                // Status 6 is also published as "6" to the ride room in SendImages, so keep the
                // two in step.
                ride.StatusRideId = 6;
                ride.MileFare = mileFare;


                double paypalFare;
                DecimalFormat f = new DecimalFormat("########.00");
                DecimalFormat f2 = new DecimalFormat("#.##");
                // Estimate with the extra percentage on top, e.g. totalFare 100 and 10 percent
                // give 110. Then it is formatted to two decimals and parsed back, giving 110.00.
                paypalFare = (totalFare + (totalFare * ((double) Vars.Static_OBJ.getPaypalEstimateExtraPercent())) / 100.0);
                String Str_paypalFare = f.format(paypalFare);
                ride.InitialRideFare = Support.StringToDouble(Str_paypalFare);
                // "#.##" keeps at most two decimals and drops trailing zeros, e.g. 12.3456 becomes
                // "12.35" and 12.50 becomes "12.5". The separator comes from the default locale.
                String Str_mile = f2.format(mile);
                ride.InitialMiles = Support.StringToDouble(Str_mile);


                if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
                WebServices.UpdateRide(ScheduleActivity.this, ride, new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response1) {
                            if (response1.has("RideId")) {
                                try {
                                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                                    String startdatefromuser = txtDate.getText().toString();


                                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                                                    GregorianCalendar cal = new GregorianCalendar();


                                                    SaveSchedule saveSchedule = new SaveSchedule();

                                                    saveSchedule.DeliveryDescription = txtDescription.getText().toString();
                                                    saveSchedule.RideId = Support.StringToLong(RideId);

                                                    saveSchedule.ScheduleId = Schedule_ID;
                                                    saveSchedule.RiderId = Vars.Static_OBJ.getRiderId();
                                                    saveSchedule.ScheduleStatusId = ScheduleStatusId;
                                                    saveSchedule.RegisteredDate = RegisterdDate;

                                                    saveSchedule.VehicleClassId = SelectedVehicleClassId;
                                                    try {
                                                        // The "dd-MM-yyyy hh:mm a" field text becomes the
                                                        // server's 24-hour form, so a 2:30 PM entry is sent
                                                        // with hour 14 and seconds ":00".
                                                        saveSchedule.ScheduleDateTime = formatter2.format(formatter.parse(startdatefromuser));
                                                    } catch (Exception e) {
                                                        // Retry with the meridiem written as "A.M"/"P.M". If
                                                        // this second parse also fails, the ParseException
                                                        // reaches the outer handler, which only logs it, and
                                                        // the schedule request is never sent.
                                                        saveSchedule.ScheduleDateTime = formatter2.format(formatter.parse(startdatefromuser.replace("AM", "A.M").replace("PM", "P.M")));
                                                    }
                                                    saveSchedule.DriverId = null;

                                                    // The stored id can be the literal text "null" as
                                                    // well as a real null. The old calendar entry is
                                                    // removed before a new one may be added, so a
                                                    // re-save leaves at most one event. The id stays
                                                    // cleared when the box is unchecked.
                                                    if (CalenderEventId != null && !CalenderEventId.equals("null")) {
                                                        Support.DeleteCalendarEntry(ScheduleActivity.this, CalenderEventId);
                                                        CalenderEventId = null;
                                                    }

                                                    if (ChkAddToCalender.isChecked()) {
                                                        CalenderEventId = Support.AddScheduleToCalender(ScheduleActivity.this, saveSchedule.DeliveryDescription,
                                                                ride.PickupAddress, saveSchedule.ScheduleDateTime);
                                                        saveSchedule.RiderCalanderEventId = CalenderEventId;
                                                    }
                                                    if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
                                                    WebServices.UpdateSchedule(ScheduleActivity.this, saveSchedule, new AppController.JSONObjectCallback() {
                                                        @Override
                                                        public void onSuccess(JSONObject response) {
                                                            try {
                                                                if (response.has("ScheduleId")) {
                                                                    Schedule_ID = response.getString("ScheduleId");
                                                                    SendImages(0);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 25", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                                Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity/UpdateSchedule Parms", new Gson().toJson(saveSchedule), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(VolleyError error) {
                                                            // A timeout shows the timeout label and closes the
                                                            // progress dialog here. Other failures go through
                                                            // ShowAlert() with a numbered message. "28-" is
                                                            // shared by the ride and schedule calls, and "2-"
                                                            // marks the initial fetch.
                                                            if (error instanceof TimeoutError) {
                                                                Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                                                hideProgressDialog();
                                                            } else {
                                                                errorMessage = "28-" + Support.CatchVolleyError(error);
                                                                ShowAlert();
                                                            }
                                                        }
                                                    });

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 26", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            } else {
                                errorMessage = "27-Internet is not working, try again";
                                ShowAlert();
                            }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideProgressDialog();
                        } else {
                            errorMessage = "28-" + Support.CatchVolleyError(error);
                            ShowAlert();
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = "2-" + Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });
    }

    /**
     * Creates a new ride from the current form and fare values, then creates its schedule with the
     * returned RideId. Expects ride to be non-null already.
     */
    private void IncludingRide() {
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        Calendar cal = new GregorianCalendar();
        ride.RequestedDate = formatter2.format(cal.getTime());
        ride.InitialDate = formatter2.format(cal.getTime());

        ride.DriverId = null;
        ride.RiderId = Vars.Static_OBJ.getRiderId();

        DecimalFormat f8 = new DecimalFormat("############.000000");
        String str_lat = f8.format(location.latitude);
        ride.InitialRiderLatitude = Support.StringToDouble(str_lat);
        String str_lng = f8.format(location.longitude);
        ride.InitialRiderLongitude = Support.StringToDouble(str_lng);
        String str_lat2 = f8.format(location2.latitude);
        ride.FinalRiderLatitude = Support.StringToDouble(str_lat2);
        String str_lng2 = f8.format(location2.longitude);
        ride.FinalRiderLongitude = Support.StringToDouble(str_lng2);
        // These references are what SendImages compares against to tell whether the route moved
        // after creation.
        Prev_location = location;
        Prev_location2 = location2;

        ride.AddressReferenceRider = txtReferencePickup.getText().toString();
        ride.AddressReferenceRider2 = txtReferencePickup2.getText().toString();
        ride.PickupAddress = mAutocompleteView.getText().toString();
        ride.DestinationAddress = mAutocompleteView2.getText().toString();
        ride.StatusRideId = 6;
        ride.MileFare = mileFare;
        // Ride takes the vehicle class as a string, while SaveSchedule takes it as an int.
        ride.VehicleClassId = SelectedVehicleClassId + "";
        ride.ServiceFee = Vars.Static_OBJ.getServiceFee();
        ride.VehicleFare = Vars.Static_OBJ.getVehicleFare();
        ride.AssistantHourFare = Vars.Static_OBJ.getAssistantHourFare();
        ride.AssistantSelected = Vars.Static_OBJ.getAssistantHourFareSelected();

        double paypalFare;
        DecimalFormat f = new DecimalFormat("########.00");
        paypalFare = (totalFare + (totalFare * ((double) Vars.Static_OBJ.getPaypalEstimateExtraPercent())) / 100.0);
        String Str_paypalFare = f.format(paypalFare);
        ride.InitialRideFare = Support.StringToDouble(Str_paypalFare);
        // Miles here reuse the two-decimal fare format, so 12.5 is formatted as "12.50" before
        // parsing.
        String Str_mile = f.format(mile);
        ride.InitialMiles = Support.StringToDouble(Str_mile);
        ride.TollCost = TollPrise;
        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
        WebServices.CreateRide(ScheduleActivity.this, ride, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("RideId")) {
                    try {
                        // RideId is stored as a string for later calls and as a long on the ride
                        // and the schedule.
                        RideId = response.getLong("RideId") + "";
                        ride.RideId = response.getLong("RideId");

                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                        String startdatefromuser = txtDate.getText().toString();
                        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        Calendar cal = new GregorianCalendar();
                        SaveSchedule saveSchedule = new SaveSchedule();
                        saveSchedule.DeliveryDescription = txtDescription.getText().toString();
                        saveSchedule.RideId = response.getLong("RideId");

                        // Still "0" here unless an earlier save set it. The server's ScheduleId
                        // replaces it on success.
                        saveSchedule.ScheduleId = Schedule_ID;

                        saveSchedule.RiderId = Vars.Static_OBJ.getRiderId();
                        // A new schedule always starts at status "1" and is registered now.
                        // Updates reuse ScheduleStatusId and RegisterdDate from the fields
                        // instead.
                        saveSchedule.ScheduleStatusId = "1";
                        saveSchedule.RegisteredDate = formatter2.format(cal.getTime());

                        saveSchedule.VehicleClassId = SelectedVehicleClassId;
                        try {
                            saveSchedule.ScheduleDateTime = formatter2.format(formatter.parse(startdatefromuser));
                        } catch (Exception e) {
                            // Same fallback as in UpdateRide. A second ParseException lands in the
                            // handler below that only logs, so no schedule is created for the new
                            // ride.
                            saveSchedule.ScheduleDateTime = formatter2.format(formatter.parse(startdatefromuser.replace("AM", "A.M").replace("PM", "P.M")));
                        }
                        saveSchedule.DriverId = null;


                        if (ChkAddToCalender.isChecked()) {
                            CalenderEventId =  Support.AddScheduleToCalender(ScheduleActivity.this, saveSchedule.DeliveryDescription,
                                    ride.PickupAddress, saveSchedule.ScheduleDateTime);
                            saveSchedule.RiderCalanderEventId = CalenderEventId;
                        }
                        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
                        WebServices.CreateSchedule(ScheduleActivity.this, saveSchedule, new AppController.JSONObjectCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    if (response.has("ScheduleId")) {
                                        Schedule_ID = response.getString("ScheduleId");
                                        SendImages(0);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 16", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                if (error instanceof TimeoutError) {
                                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                    hideProgressDialog();
                                } else {
                                    errorMessage = "28-" + Support.CatchVolleyError(error);
                                    ShowAlert();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleAct/CreateRide", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        e.printStackTrace();
                        errorMessage = "26-Internet is not working, try again";
                        ShowAlert();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 17", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                } else {
                    // The response had no RideId, so the ride is treated as not created and
                    // nothing further is sent.
                    errorMessage = "27-Internet is not working, try again";
                    ShowAlert();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = "28-" + Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });

    }

    /**
     * Uploads images one at a time by recursing with Position + 1 once the previous upload
     * responds, whatever the response says. Only entries whose RideImageId is "0" are sent; the
     * rest are skipped. An empty list goes straight to publishing the ride room, and imageURLList
     * must not be null.
     */
    public void SendImages(final int Position) {
        if (imageURLList.size() > Position) {
            if (imageURLList.get(Position).getRideImageId().equals("0")) {
                UploadRideImageService service = new UploadRideImageService();
                service.setAppActivity(this.getApplicationContext());
                service.setParms(RideId + "", "0");
                service.SendImage("image", imageURLList.get(Position).getRideImageUrl());
                // The listener is attached before execute() so the response that advances to the
                // next image is not missed.
                service.setListener(new ResponseListener() {
                    @Override
                    public void onServerResponse(String response) {
                        SendImages(Position + 1);
                    }
                });
                service.execute(new String[0]);
            } else {
                SendImages(Position + 1);
            }
        } else {
            // all images sent: publish the ride information room
            Pojo_Ride_Information rider_driver_info = new Pojo_Ride_Information();
            rider_driver_info.setSchedule_id(Schedule_ID);
            rider_driver_info.setRide_id(RideId + "");
            rider_driver_info.setRider_id(Vars.Static_OBJ.getRiderId() + "");

            // No driver is assigned yet, so the driver fields get "0" or empty placeholders.
            rider_driver_info.setDriver_id("0");
            rider_driver_info.setDriver_device_id("0");
            rider_driver_info.setDriver_email("");
            rider_driver_info.setDriver_platform("");
            rider_driver_info.setRider_platform("android");
            rider_driver_info.setRider_device_id(Support.GetDeviceId(ScheduleActivity.this));
            rider_driver_info.setStatus("6");
            rider_driver_info.setRider_cellnumber(Vars.Static_OBJ.getCellPhone() + "");
            rider_driver_info.setDriver_cellnumber("");

            // The ride room gets the unrounded coordinates, unlike the six-decimal values stored
            // on the ride.
            rider_driver_info.setPickup_latitude(location.latitude + "");
            rider_driver_info.setPickup_longitude(location.longitude + "");
            rider_driver_info.setDestination_latitude(location2.latitude + "");
            rider_driver_info.setDestination_longitude(location2.longitude + "");
            rider_driver_info.setVehicle_class_id(SelectedVehicleClassId + "");
            rider_driver_info.setRider_name(Vars.Static_OBJ.getRiderName() + "");

            rider_driver_info.setRider_email(Vars.Static_OBJ.getEmail() + "");

            rider_driver_info.setDriver_name("");


            rider_driver_info.setVehicle_number("");
            rider_driver_info.setDriver_image("");
            rider_driver_info.setVehicle_name("");
            rider_driver_info.setVehicle_photo("");
            rider_driver_info.setVehicle_make("");
            rider_driver_info.setDriver_rating("0");
            rider_driver_info.setRide_images("");
            // Sent as the text "true" or "false".
            rider_driver_info.setUser_loading(isUserLoading + "");
            WebServices.CreateUpdateRideRoom(ScheduleActivity.this, RideId + "", rider_driver_info);

            // reset the chat request state
            Pojo_Typing typeChat = new Pojo_Typing();
            // Sends the text "null", not a null reference.
            typeChat.setChat_request("null");
            WebServices.CreateUpdateTypeRoom(ScheduleActivity.this, RideId + "", typeChat);

            hideProgressDialog();

            // Prev_location stays null until IncludingRide runs in this activity. So editing an
            // existing schedule without creating a ride here always goes to AccessRiderCard.
            if (Prev_location != null && Prev_location2 != null) {
                // Reference comparison, not equals(): this holds only while location and location2
                // are still the same LatLng objects that IncludingRide saved in Prev_location and
                // Prev_location2. Picking a new place assigns a new object, so the route counts as
                // changed and the earlier initial charge, if any, is passed to Refund with "2".
                if (Prev_location == location && Prev_location2 == location2) {
                    // An unchanged route whose schedule already has an initial charge code goes
                    // straight to the driver request. Otherwise the rider's card is handled first.
                    if (scheduleDetail != null && scheduleDetail.getInitialChargeCode() != null)
                        SendDriverRequest();
                    else AccessRiderCard();
                } else {
                    if(ride.InitialChargeCode!=null)
                       Refund(ride.InitialChargeCode,"2");
                }
            } else {
                AccessRiderCard();
            }
        }
    }

}
