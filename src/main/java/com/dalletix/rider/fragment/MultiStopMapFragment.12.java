package com.dalletix.rider.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import com.dalletix.rider.AppController;
import com.dalletix.rider.chat_module.Pojo_Typing;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Information;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Step;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.SaveSchedule;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener, OnMapReadyCallback, View.OnClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks {
    DBAdapter db;
    Activity activity;
    private ProgressDialog pDialog;
    ArrayList<LocationPojo> locationPojos;
    String SelectedScheduleDate = "", ScheduleDescription = "", AddressNotes = "", StrRideType = "now";

    float mile = 0.0f;


    private Ride ride;

    private double mileFare = 0;

    private String CalenderEventId = "";
    boolean IsScheduleCalendarEnabled = false;
    private String Schedule_ID = "";


    /**
     * Fills the shared ride object from Vars.Static_OBJ and sends it. A non-zero ride id in
     * Vars.Static_OBJ updates that ride; zero creates a new one. A "now" ride then gets its chat
     * rooms and images, while any other ride type also gets a schedule record first.
     */
    public void IncludingRide() {
        pDialog.setMessage(db.GetLabel("Loading"));
        showDialog();

        // Both timestamps come from the same calendar instant. Locale.US keeps the digits and
        // separators in a fixed form whatever the device locale is.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar cal = new GregorianCalendar();
        ride.RequestedDate = format1.format(cal.getTime());
        ride.InitialDate = format1.format(cal.getTime());


        // The ride is requested without a driver, and the driver id stays null at this stage.
        ride.DriverId = null;
        ride.RiderId = Vars.Static_OBJ.getRiderId();

        // Rounds each coordinate to six decimal places and parses it back to a double, so
        // 40.71277763 is sent as 40.712778.
        DecimalFormat df = new DecimalFormat("############.000000");
        String LatDriver = df.format(Vars.Static_OBJ.getLatitudeDriver());
        ride.InitialDriverLatitude = Support.StringToDouble(LatDriver);
        String LngDriver = df.format(Vars.Static_OBJ.getLongitudeDriver());
        ride.InitialDriverLongitude = Support.StringToDouble(LngDriver);
        String LatRider = df.format(Vars.Static_OBJ.getLatitudeRider());
        ride.InitialRiderLatitude = Support.StringToDouble(LatRider);
        String LngRider = df.format(Vars.Static_OBJ.getLongitudeRider());
        ride.InitialRiderLongitude = Support.StringToDouble(LngRider);
        String LatRider2 = df.format(Vars.Static_OBJ.getLatitudeRider2());
        ride.FinalRiderLatitude = Support.StringToDouble(LatRider2);
        String LngRider2 = df.format(Vars.Static_OBJ.getLongitudeRider2());
        ride.FinalRiderLongitude = Support.StringToDouble(LngRider2);
        ride.AddressReferenceRider = Vars.Static_OBJ.getAddressReference();
        // Only the exact string "now" gives status 1. Every other ride type is sent with status 6.
        if (StrRideType.equals("now")) {
            ride.StatusRideId = 1;
        } else {
            ride.StatusRideId = 6;
        }
        ride.MileFare = mileFare;
        ride.ServiceFee = Vars.Static_OBJ.getServiceFee();
        ride.VehicleFare = Vars.Static_OBJ.getVehicleFare();
        ride.AssistantHourFare = Vars.Static_OBJ.getAssistantHourFare();
        ride.AssistantSelected = Vars.Static_OBJ.getAssistantHourFareSelected();
        ride.DeliveryDescription = Vars.Static_OBJ.getDeliveryDescription();
        ride.PickupAddress = Vars.Static_OBJ.getAddress();
        ride.DestinationAddress = Vars.Static_OBJ.getAddress2();
        ride.PriceForAdjustment = Vars.Static_OBJ.getPriceAdjustment();
        ride.VehicleClassId = "" + Vars.Static_OBJ.getVehicleId();

        // Adds the extra estimate percentage to the original amount and keeps two decimals. For
        // example, 80.00 with 5 percent gives 4.00 extra and a fare of 84.00.
        DecimalFormat df3 = new DecimalFormat("########.00");
        double total = Vars.Static_OBJ.getOriginalAmount();
        double percentigeaminunt = total * Vars.Static_OBJ.getPaypalEstimateExtraPercent() / 100.0;
        total = total + percentigeaminunt;
        String totalText = df3.format(total);
        ride.InitialRideFare = Support.StringToDouble(totalText);
        ride.BalanceAmountUsed = "" + Vars.Static_OBJ.getCreditAmount();
        ride.DiscountByPromoCode = "" + Vars.Static_OBJ.getDiscount();
        // This local String hides the float field of the same name, so the field must be read as
        // this.mile.
        String mile = df3.format(this.mile);
        ride.InitialMiles = Support.StringToDouble(mile);
        // A non-zero ride id means this ride already exists on the server, so it is updated rather
        // than created.
        if (Vars.Static_OBJ.getRideId() != 0) {
            if (Support.IsNetworkNotConnected(activity)) {
                return;
            }
            ride.RideId = Vars.Static_OBJ.getRideId();
            WebServices.UpdateRide(activity, ride, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The update counts as successful only when the response carries a RideId. The
                    // id itself is not read from it, because the existing id from Vars.Static_OBJ
                    // is reused.
                    if (response.has("RideId")) {
                        // Marks the updated ride as the open ride, the same way a newly created
                        // immediate ride is marked.
                        Vars.Static_OBJ.setOpenRideId(Vars.Static_OBJ.getRideId());
                        ride.RideId = Vars.Static_OBJ.getRideId();
                        Support.SetPref(activity, "Pref_Ride_Id", "" + Vars.Static_OBJ.getRideId());
                        Support.SetPref(activity, "Pref_Current_Ride_Status", "1");
                        Pojo_Ride_Information RideData = new Pojo_Ride_Information();
                        RideData.setSchedule_id("0");
                        RideData.setRide_id("" + Vars.Static_OBJ.getRideId());
                        RideData.setRider_id("" + Vars.Static_OBJ.getRiderId());
                        RideData.setDriver_id("0");
                        RideData.setDriver_email("");
                        RideData.setDriver_platform("");
                        RideData.setRider_platform("android");
                        RideData.setDriver_device_id("0");
                        RideData.setRider_device_id(Support.GetDeviceId(activity));
                        RideData.setStatus("1");
                        RideData.setRider_cellnumber("" + Vars.Static_OBJ.getCellPhone());
                        RideData.setDriver_cellnumber("");
                        RideData.setPickup_latitude("" + Vars.Static_OBJ.getLatitudeRider());
                        RideData.setPickup_longitude("" + Vars.Static_OBJ.getLongitudeRider());
                        RideData.setDestination_latitude("" + Vars.Static_OBJ.getLatitudeRider2());
                        RideData.setDestination_longitude("" + Vars.Static_OBJ.getLongitudeRider2());
                        RideData.setVehicle_class_id("" + Vars.Static_OBJ.getVehicleId());
                        RideData.setRider_name("" + Vars.Static_OBJ.getRiderName());
                        RideData.setRider_email("" + Vars.Static_OBJ.getEmail());
                        RideData.setDriver_name("");
                        RideData.setVehicle_number("");
                        RideData.setDriver_image("");
                        RideData.setVehicle_name("");
                        RideData.setVehicle_photo("");
                        RideData.setVehicle_make("");
                        RideData.setDriver_rating("0");
                        RideData.setRide_images("");
                        RideData.setCurrent_step("");
                        RideData.setUser_loading("" + Vars.Static_OBJ.isUserLoading());
                        Geocoder myLocation = new Geocoder(activity, Locale.getDefault());
                        try {
                            // Asks for at most one address at the pickup point. An empty or null
                            // result leaves the pickup city and state unset.
                            List<Address> address = myLocation.getFromLocation(Support.StringToDouble(RideData.getPickup_latitude()), Support.StringToDouble(RideData.getPickup_longitude()), 1);
                            if (address != null && !address.isEmpty()) {
                                String cityName = address.get(0).getLocality();
                                String stateName = address.get(0).getAdminArea();
                                if (cityName != null && !cityName.equals("")) {
                                    RideData.setPickup_cityname(cityName);
                                } else {
                                    // some places have no locality, fall back to the sub-locality
                                    RideData.setPickup_cityname(address.get(0).getSubLocality());
                                }
                                if (stateName != null && !stateName.equals("")) {
                                    RideData.setPickup_statename(stateName);
                                } else {
                                    RideData.setPickup_statename(db.GetLabel("State_Name_Not_Found"));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            RideData.setPickup_cityname(db.GetLabel("City_Name_Not_Found"));
                            RideData.setPickup_statename(db.GetLabel("State_Name_Not_Found"));
                            // IOException from the geocoder still gets the "not found" labels but
                            // is not reported to the server. Only other exceptions are logged.
                            if (!(ex instanceof IOException)) {
                                // On Android, element 2 of the thread stack trace is the method
                                // making this call. The reported line is therefore inside this
                                // callback, not inside the stack-trace helpers.
                                Support.SendErrorLogToServer(activity, "android/rider/map", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        }
                        WebServices.CreateUpdateRideRoom(activity, ride.RideId + "", RideData);

                        Pojo_Typing chatModel = new Pojo_Typing();
                        // The chat request is the four-letter string "null", not a null reference.
                        chatModel.setChat_request("null");
                        ArrayList<Pojo_Ride_Step> aRideStep = new ArrayList<>();
                        // Copies every stop into a ride step, in list order. The + "" turns null
                        // fields into the text "null" rather than failing.
                        for (int x = 0; x < locationPojos.size(); x++) {
                            Pojo_Ride_Step chatRideStep = new Pojo_Ride_Step();
                            chatRideStep.setLatitude(locationPojos.get(x).Latitude + "");
                            chatRideStep.setLongitude(locationPojos.get(x).Longitude + "");
                            chatRideStep.setAddress(locationPojos.get(x).Address + "");
                            chatRideStep.setAddress_notes(locationPojos.get(x).AddressNotes + "");
                            chatRideStep.setContact_name(locationPojos.get(x).ContactName + "");
                            chatRideStep.setContact_phone(locationPojos.get(x).ContactPhone + "");
                            chatRideStep.setInstructions(locationPojos.get(x).Instructions + "");
                            aRideStep.add(chatRideStep);
                        }
                        RideData.setRide_steps(aRideStep);
                        WebServices.CreateUpdateTypeRoom(activity, ride.RideId + "", chatModel);

                        // Image upload starts from index 0 once the ride room and typing room
                        // requests have been issued.
                        SendImages(0);
                    } else {
                        ShowAlert("54-Internet is not working, try again");
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // The SSL state is reset before the error is classified, for every kind of
                    // Volley error.
                    Support.ResetSSLException(activity, error);
                    // A timeout shows a labelled message and hides the progress dialog here. Other
                    // errors go to ShowAlert with a numeric prefix that tells which request
                    // failed.
                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                        hideDialog();
                    } else {
                        ShowAlert("31-" + Support.CatchVolleyError(error));
                    }
                }
            });
        } else

        {
            if (Support.IsNetworkNotConnected(activity)) {
                return;
            }


            WebServices.CreateRide(activity, ride, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A create response without RideId closes the progress dialog and shows no
                    // message.
                    if (!response.has("RideId")) {
                        hideDialog();
                        return;
                    }
                    try {
                        if (StrRideType.equals("now")) {
                            // The new id is stored in Vars.Static_OBJ first, because everything
                            // below reads the id back from there.
                            Vars.Static_OBJ.setRideId(response.getLong("RideId"));
                            Vars.Static_OBJ.setOpenRideId(response.getLong("RideId"));
                            ride.RideId = Vars.Static_OBJ.getRideId();
                            Support.SetPref(activity, "Pref_Ride_Id", "" + Vars.Static_OBJ.getRideId());
                            Support.SetPref(activity, "Pref_Current_Ride_Status", "1");
                            Pojo_Ride_Information RideData = new Pojo_Ride_Information();
                            RideData.setSchedule_id("0");
                            RideData.setRide_id("" + Vars.Static_OBJ.getRideId());
                            RideData.setRider_id("" + Vars.Static_OBJ.getRiderId());
                            RideData.setDriver_id("0");
                            RideData.setDriver_email("");
                            RideData.setDriver_platform("");
                            RideData.setRider_platform("android");
                            RideData.setDriver_device_id("0");
                            RideData.setRider_device_id(Support.GetDeviceId(activity));
                            RideData.setStatus("1");
                            RideData.setRider_cellnumber("" + Vars.Static_OBJ.getCellPhone());
                            RideData.setDriver_cellnumber("");
                            RideData.setPickup_latitude("" + Vars.Static_OBJ.getLatitudeRider());
                            RideData.setPickup_longitude("" + Vars.Static_OBJ.getLongitudeRider());
                            RideData.setDestination_latitude("" + Vars.Static_OBJ.getLatitudeRider2());
                            RideData.setDestination_longitude("" + Vars.Static_OBJ.getLongitudeRider2());
                            RideData.setVehicle_class_id("" + Vars.Static_OBJ.getVehicleId());
                            RideData.setRider_name("" + Vars.Static_OBJ.getRiderName());
                            RideData.setRider_email("" + Vars.Static_OBJ.getEmail());
                            RideData.setDriver_name("");
                            RideData.setVehicle_number("");
                            RideData.setDriver_image("");
                            RideData.setVehicle_name("");
                            RideData.setVehicle_photo("");
                            RideData.setVehicle_make("");
                            RideData.setDriver_rating("0");
                            RideData.setRide_images("");
                            RideData.setUser_loading("" + Vars.Static_OBJ.isUserLoading());
                            RideData.setCurrent_step("");
                            ArrayList<Pojo_Ride_Step> aRideStep = new ArrayList<>();
                            for (int x = 0; x < locationPojos.size(); x++) {
                                Pojo_Ride_Step chatRideStep = new Pojo_Ride_Step();
                                chatRideStep.setLatitude(locationPojos.get(x).Latitude + "");
                                chatRideStep.setLongitude(locationPojos.get(x).Longitude + "");
                                chatRideStep.setAddress(locationPojos.get(x).Address + "");
                                chatRideStep.setAddress_notes(locationPojos.get(x).AddressNotes + "");
                                chatRideStep.setContact_name(locationPojos.get(x).ContactName + "");
                                chatRideStep.setContact_phone(locationPojos.get(x).ContactPhone + "");
                                chatRideStep.setInstructions(locationPojos.get(x).Instructions + "");
                                aRideStep.add(chatRideStep);
                            }
                            RideData.setRide_steps(aRideStep);
                            WebServices.CreateUpdateRideRoom(activity, ride.RideId + "", RideData);
                            Pojo_Typing chatModel = new Pojo_Typing();
                            chatModel.setChat_request("null");
                            WebServices.CreateUpdateTypeRoom(activity, ride.RideId + "", chatModel);

                            SendImages(0);
                            // This occurrence is reported only after an immediate ride has been
                            // created, never for a scheduled one.
                            Support.SendOccurrenceToServer(activity, 22, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                        } else {
                            // A scheduled ride stores its id but does not become the open ride,
                            // and no ride preferences are written.
                            Vars.Static_OBJ.setRideId(response.getLong("RideId"));
                            ride.RideId = Vars.Static_OBJ.getRideId();
                            // SelectedScheduleDate is parsed as day-month-year on a 12-hour clock
                            // with a day-period marker. It is re-emitted on a 24-hour clock, so
                            // 03:30 PM becomes 15:30:00.
                            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                            String ScheduleDate = SelectedScheduleDate;
                            SimpleDateFormat format1 = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss", Locale.US);
                            Calendar cal = new GregorianCalendar();
                            SaveSchedule saveSchedule = new SaveSchedule();
                            saveSchedule.DeliveryDescription = ScheduleDescription;
                            saveSchedule.RideId = response.getLong("RideId");
                            saveSchedule.ScheduleId = "0";
                            saveSchedule.RiderId = Vars.Static_OBJ.getRiderId();
                            saveSchedule.ScheduleStatusId = "1";
                            saveSchedule.RegisteredDate = format1.format(cal.getTime());
                            // The vehicle id is turned into text and then parsed as an int. A
                            // value outside int range throws, and the outer catch handles it.
                            saveSchedule.VehicleClassId = Integer.parseInt(Vars.Static_OBJ.getVehicleId() + "");
                            try {
                                // If the retry parse also fails, the exception reaches the outer
                                // catch, which logs the ride and shows the "47" alert.
                                saveSchedule.ScheduleDateTime = format1.format(format.parse(ScheduleDate));
                            } catch (Exception ex) {
                                // retry with the "A.M"/"P.M" spelling of the day period
                                saveSchedule.ScheduleDateTime = format1.format(format.parse(ScheduleDate.replace("AM", "A.M").replace("PM", "P.M")));
                            }
                            saveSchedule.DriverId = null;

                            // A calendar event is added only when the schedule calendar is
                            // enabled. Its id then travels with the schedule.
                            if (IsScheduleCalendarEnabled) {
                                CalenderEventId = Support.AddScheduleToCalender(activity, saveSchedule.DeliveryDescription, ride.PickupAddress, saveSchedule.ScheduleDateTime);
                                saveSchedule.RiderCalanderEventId = CalenderEventId;
                            }
                            if (Support.IsNetworkNotConnected(activity)) {
                                return;
                            }

                            WebServices.CreateSchedule(activity, saveSchedule,
                                    new AppController.JSONObjectCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            try {
                                                // Images are sent only after the server returns a
                                                // schedule id, and that id is kept in Schedule_ID.
                                                if (response.has("ScheduleId")) {
                                                    Schedule_ID = response.getString("ScheduleId");
                                                    SendImages(0);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Support.SendErrorLogToServer(activity, "android/rider/map 16", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            }
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            if (error instanceof TimeoutError) {
                                                Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                                hideDialog();
                                            } else {
                                                ShowAlert("28-" + Support.CatchVolleyError(error));
                                            }
                                        }
                                    });
                        }
                    } catch (Exception ex) {
                        Support.SendErrorLogToServer(activity, "android/rider/Map/CreateRide", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());

                        // The ride is logged a second time as JSON, so the failing request
                        // parameters are recorded along with the exception.
                        Support.SendErrorLogToServer(activity, "android/rider/Map/CreateRide Parms", new Gson().toJson(ride), Thread.currentThread().getStackTrace()[2].getLineNumber());
                        ex.printStackTrace();
                        ShowAlert("47-Internet is not working, try again");
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Support.ResetSSLException(activity, error);
                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                        hideDialog();
                    } else {
                        ShowAlert("48-" + Support.CatchVolleyError(error));
                    }
                }
            });
        }

    }

}
