package com.dalletix.rider.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.view.View;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.dalletix.rider.AppController;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.VehicleClass;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Estimates the fare for a route through several stops. It requests driving distance and time for
 * each leg, then the rates for the pickup city, then the tolls for each leg, and finally a
 * time-window price adjustment. Each step starts only from the success callback of the previous
 * one.
 */
public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener,
         OnMapReadyCallback, View.OnClickListener , LocationListener ,GoogleApiClient.ConnectionCallbacks {

    ArrayList<LatLng> allLatLongs;
    private Ride ride;
    Activity activity;
    DBAdapter db;
    private String urlDistanteTime = "";
    /**
     * Running totals over all legs. Nothing in this class resets them.
     */
    long distance_in_meters,time_in_secs;
    String SelectedScheduleDate = "";

    String googleApiKey;
    LatLng initLatLng,finalLatLng;

    double TollPrise = 0;

    String StrRideType = "now";
    ArrayList<VehicleClass> VehiclePojo;
    String RideDate,RideHour;
    float mile = 0;
    long minuteDuration  = 0;
    private double mileFare = 0;
    private double timeFare = 0;
    private double Estimated_Fare = 0;
    private double AdjustedAmount = 0;
    String State_id = "";

    private void getDistanceFromLatLong(final LatLng initLatLng, final LatLng finalLatLng, final int step) {
        urlDistanteTime = "https://maps.googleapis.com/maps/api/distancematrix/json?origins="
                + initLatLng.latitude + "," + initLatLng.longitude
                + "&destinations=" + finalLatLng.latitude + "," + finalLatLng.longitude
                + "&mode=driving"
                + "&language=en-GB"
                + "&key=" + googleApiKey;

        if(Support.IsNetworkNotConnected(activity))return;

        WebServices.CalculateDistanceAndTime(activity, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Only the first row and first element are read, since each request has a
                    // single origin and a single destination.
                    JSONObject object = (JSONObject) ((JSONObject) response.getJSONArray("rows").get(0)).getJSONArray("elements").get(0);
                    if (object.has("distance")) {
                        Long distance_meters = object.getJSONObject("distance").getLong("value");
                        distance_in_meters = distance_in_meters + distance_meters;
                        // Long division truncates to whole kilometers, so any leg shorter than
                        // 1000 m gives 0 miles and falls through to the straight-line estimate
                        // below. For example, 1500 m becomes 1 km, which is 0.621371 miles.
                        Long kilometers = distance_meters / 1000;
                        mile = (float) (kilometers * 0.621371);

                        if(mile == 0){
                            Float dis_km = Support.GetDistance(initLatLng.latitude, initLatLng.longitude, finalLatLng.latitude, finalLatLng.longitude)/1000.0F;
                            Double miles = ((0.621 * dis_km));
                            mile = Float.parseFloat("" + miles);
                        }

                        Long time_duration = object.getJSONObject("duration").getLong("value");
                        time_in_secs = time_in_secs + time_duration;
                        minuteDuration = time_duration / 60;

                        // minimum and maximum distance or time limits
                        double minTime = Double.parseDouble(Support.GetPref(activity, "MinimumRideTimeInMinutes"));
                        double minDistance = Double.parseDouble(Support.GetPref(activity, "MinimumRideDistanceInMeters"));
                        double maxTime = Double.parseDouble(Support.GetPref(activity, "MaximumRideTimeInMinutes"));
                        double maxDistance = Double.parseDouble(Support.GetPref(activity, "MaximumRideDistanceInMiles"));

                        // These limits are checked against the running totals after every leg, not
                        // only the final total. Any alert here ends the chain, so later legs and
                        // accessCityInfo are never reached. Minimum distance is in meters, maximum
                        // distance is in miles, and time is compared in whole minutes.
                        if (((minTime != 0) && ((time_in_secs / 60) < minTime)) || ((minDistance != 0) && (distance_in_meters) < (minDistance))) {
                            if ((minDistance != 0) && ((distance_in_meters) < (minDistance))) {
                                ShowAlert(db.GetLabel("Minimum_distance_must_be_greater") + " " + minDistance + " meters");
                            } else {
                                ShowAlert(db.GetLabel("Minimum_time_must_be_greater") + " " + minTime + " minute");
                            }
                        } else if (((maxTime != 0) && ((time_in_secs / 60) > maxTime)) || ((maxDistance != 0) && Support.convertIntoMile(distance_in_meters) > (maxDistance))) {
                            if ((maxDistance != 0) && Support.convertIntoMile(distance_in_meters) > (maxDistance)) {
                                ShowAlert(db.GetLabel("Maximum_distance_must_be_less") + " " + maxDistance + " miles");
                            } else {
                                ShowAlert(db.GetLabel("Minimum_time_must_be_greater") + " " + maxTime + " minute");
                            }
                        } else {
                            // Leg `step` runs from point step to point step+1. The chain continues
                            // while point step+2 exists. With 4 points, the legs are 0, 1 and 2;
                            // at step 2, 3 > 3 fails and the chain moves on.
                            if (allLatLongs.size() - 1 > (step + 1)) {
                                getDistanceFromLatLong(new LatLng(allLatLongs.get(step + 1).latitude, allLatLongs.get(step + 1).longitude),
                                        new LatLng(allLatLongs.get(step + 2).latitude, allLatLongs.get(step + 2).longitude),
                                        step + 1);
                            } else {
                                accessCityInfo();
                            }
                        }

                    } else {
                        String Message = db.GetLabel("Location_not_found");
                        if (Message.isEmpty()) {
                            Message = "Location not found! Please Choose some other location";
                        }
                        ShowAlert(Message);
                    }
                }catch (JSONException ex){
                    hideDialog();
                    Support.SendErrorLogToServer(activity,
                            "android/rider/Map/CalculateDistanceAndTime",
                            ex,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    hideDialog();
                    Support.SendErrorLogToServer(activity,
                            "android/rider/Map/CalculateDistanceAndTime",
                            error,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }, urlDistanteTime);
    }

    public String getCityName() {
        String myCity = "default";
        try {
            Geocoder gcd = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(getPickupLatLong().latitude, getPickupLatLong().longitude, 1);

            if (addresses.size() > 0) {
                myCity = (addresses.get(0).getLocality());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // IOException from the geocoder is only printed, not reported to the server. In that
            // case, or when no address comes back, the result stays "default".
            if((!(ex instanceof IOException))) {
                Support.SendErrorLogToServer(activity,
                        "android/rider/map",
                        ex,
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }
        return myCity;
    }

    public void accessCityInfo() {
        if (Support.IsNetworkNotConnected(activity)) return;
        WebServices.GetCityNameFromLatLong(activity, getPickupLatLong(), new AppController.StringRequestCallback() {
            @Override
            public void onSuccess(String response) {
                WebServices.AccessLoadingVehicleClassList(activity, response, new AppController.JSONArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray jsonArray) {
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                for (int j = 0; j < VehiclePojo.size(); j++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    VehicleClass vc = VehiclePojo.get(j);
                                    // A server entry updates a local class only when both the id
                                    // and the loading flag match. The minimum fare is the vehicle
                                    // fare plus the service fee.
                                    if (jsonObject.getInt("VehicleClassId") == vc.getVehicleClassId() &&
                                            jsonObject.getBoolean("UserLoading") == vc.isUserLoading()) {

                                        vc.setVehicleFare(jsonObject.getDouble("VehicleFare"));
                                        vc.setImageUrl(jsonObject.getString("ImageUrl"));

                                        vc.setMinimumFare(jsonObject.getDouble("VehicleFare") + Vars.Static_OBJ.getServiceFee());
                                        VehiclePojo.set(j, vc);

                                        // Only the class chosen in Vars.Static_OBJ sets the city,
                                        // state and mile rate and starts the toll chain at leg 0.
                                        // The break leaves only the inner loop.
                                        if (Vars.Static_OBJ.getVehicleId() == VehiclePojo.get(j).getVehicleClassId()) {

                                            String city = jsonObject.getString("CityId");
                                            mileFare = jsonObject.getDouble("MileFare");
                                            State_id = jsonObject.getString("StateId");

                                            ride = new Ride();
                                            ride.CityId = Support.StringToInteger(city);
                                            initLatLng = new LatLng(allLatLongs.get(0).latitude, allLatLongs.get(0).longitude);
                                            finalLatLng = new LatLng(allLatLongs.get(1).latitude, allLatLongs.get(1).longitude);
                                            // TollPrise accumulates across the toll chain, so it
                                            // must start at zero before the first leg.
                                            TollPrise = 0;
                                            getTollPrice(initLatLng, finalLatLng, 0);
                                            break;
                                        }
                                    }

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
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
                            ShowAlert("46-" + Support.CatchVolleyError(error));
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    ShowAlert(Support.CatchVolleyError(error));
                }
            }
        });
    }

    private void getTollPrice(LatLng initLatLng, LatLng finalLatLng, final int step) {
        WebServices.GetTollPrice(getActivity(), initLatLng, finalLatLng, new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                try {
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Every toll entry of the leg is summed into TollPrise.
                            JSONObject object = new JSONObject(jsonArray.get(i).toString());
                            TollPrise += object.getDouble("cash_value_USA");
                        }

                        if (allLatLongs.size() - 1 > (step + 1)) {
                            getTollPrice(new LatLng(allLatLongs.get(step + 1).latitude, allLatLongs.get(step + 1).longitude),
                                    new LatLng(allLatLongs.get(step + 2).latitude, allLatLongs.get(step + 2).longitude),
                                    step + 1);
                        } else {
                            CalculateFareWithTollPrise();
                        }
                    } else {
                        TollPrise = 0.0;
                        CalculateFareWithTollPrise();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Support.SendErrorLogToServer(activity,
                            "android/rider/map",
                            ex,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                    TollPrise = 0.0;
                    CalculateFareWithTollPrise();
                }

            }

            @Override
            public void onError(VolleyError error) {
                Support.ResetSSLException(activity, error);
                // A timeout stops here with no fare computed. Any other error prices the ride with
                // no toll.
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    TollPrise = 0.0;
                    CalculateFareWithTollPrise();
                }
            }
        });
    }

    private void CalculateFareWithTollPrise() {

        try {
            Log.e("TollPrice: ", "" + TollPrise);
            // These recompute from the totals of all legs, replacing the per-leg values left by
            // getDistanceFromLatLong.
            minuteDuration = time_in_secs / 60;
            mile = Support.convertIntoMile(distance_in_meters);

            // Up to 30 minutes the flat vehicle fare applies; past that it is pro-rated per minute
            // on a 30-minute base. With a vehicle fare of 60: 30 min gives 60, 31 min gives 62, 45
            // min gives 90.
            if (minuteDuration < 31) {
                timeFare = Vars.Static_OBJ.getVehicleFare();
            } else {
                timeFare = (Vars.Static_OBJ.getVehicleFare() / 30.0) * minuteDuration;
            }
            double mileFareTemp = mileFare * mile;
            Estimated_Fare = Vars.Static_OBJ.getServiceFee() + mileFareTemp + timeFare + TollPrise;

            if (Vars.Static_OBJ.getAssistantHourFareSelected() > 0) {
                // The assistant charge is computed from the selected count times the assistant
                // fare, over a 30-minute base, and is added on top of the time fare with no
                // 30-minute floor. With 2 selected, a fare of 20 and 45 min: 2 × 20 / 30 × 45 =
                // 60.
                timeFare = (Vars.Static_OBJ.getAssistantHourFareSelected() * Vars.Static_OBJ.getAssistantHourFare()) / 30.0 * minuteDuration;
                Estimated_Fare += timeFare;
            }

            // ride is created in accessCityInfo before the toll chain starts, which is the only
            // path that reaches this method.
            ride.TollCost = TollPrise;

            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);


            if (StrRideType.equals("now")) {
                Calendar calendar = new GregorianCalendar();
                RideDate = simpleDateFormat.format(calendar.getTime());
                RideHour = simpleTimeFormat.format(calendar.getTime());
            } else {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                try {
                    RideDate = simpleDateFormat.format(simpleDateTimeFormat.parse(SelectedScheduleDate));
                    RideHour = simpleTimeFormat.format(simpleDateTimeFormat.parse(SelectedScheduleDate));
                } catch (Exception e) {
                    // If parsing fails, RideHour keeps its earlier value. If that value is null,
                    // replace throws, the outer catch logs it, and no price adjustment is
                    // requested.
                    RideHour = RideHour.replace("AM", "A.M");
                    RideHour = RideHour.replace("PM", "P.M");
                }
            }

            
            WebServices.GetPriceAdjustment(activity, State_id, "" + ride.CityId, RideDate, RideHour, new AppController.JSONArrayCallback() {
                @Override
                public void onSuccess(JSONArray response) {
                    try {
                        if (response.length() > 0) {
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateTimeFormat1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                            // Only the first adjustment entry is used. Its dates keep just the day
                            // part, which is then joined with the hour strings. Those hours must
                            // read as HH:mm:ss for the parse at the end-time step to succeed.
                            String StartDate = simpleDateTimeFormat1.format(simpleDate.parse(response.getJSONObject(0).getString("InitialDate")));
                            String EndDate = simpleDateTimeFormat1.format(simpleDate.parse(response.getJSONObject(0).getString("FinalDate")));
                            double PriceAdjustment = response.getJSONObject(0).getDouble("Price");
                            String InitialHour = response.getJSONObject(0).getString("InitialHour");
                            String FinalHour = response.getJSONObject(0).getString("FinalHour");
                            Vars.Static_OBJ.setPriceAdjustment(PriceAdjustment);

                            String CurrentStartDateTime = StartDate + " " + InitialHour;
                            String CurrentEndDateTime = EndDate + " " + FinalHour;

                            Calendar current = Calendar.getInstance();
                            // Formatting and reparsing drops the milliseconds, so StartTime and
                            // EndTime differ by exactly minuteDuration minutes.
                            String StartTime = simpleDateTimeFormat.format(current.getTime());
                            current.setTime(simpleDateTimeFormat.parse(StartTime));

                            // The duration is narrowed to int through a string. Durations beyond
                            // the int range throw and are caught below.
                            current.add(Calendar.MINUTE, Integer.parseInt(String.valueOf(minuteDuration)));
                            String EndTime = simpleDateTimeFormat.format(current.getTime());

                            Date d2 = simpleDateTimeFormat.parse(CurrentEndDateTime);

                            long MinuteDiff = 0;
                            // Only the part of the ride inside the adjustment window is charged.
                            // If the ride ends before the window's end, the whole ride counts;
                            // otherwise it counts from now until the window closes.
                            if (simpleDateTimeFormat.parse(EndTime).before(d2)) {
                                MinuteDiff = Support.GetMinsDiff(StartTime, EndTime);
                            } else {
                                MinuteDiff = Support.GetMinsDiff(StartTime, CurrentEndDateTime);
                            }

                            // Price is spread per minute. With a Price of 12 and 40 charged
                            // minutes: 12 / 60 × 40 = 8.
                            double MinuteToHourPrice = PriceAdjustment / 60;
                            AdjustedAmount = MinuteDiff * MinuteToHourPrice;
                            Estimated_Fare += AdjustedAmount;
                        } else {
                            AdjustedAmount = 0;
                            Vars.Static_OBJ.setPriceAdjustment(0);
                        }
                        // Both the original and the payable amount start equal. AccessRiderCard
                        // runs only after a successful adjustment lookup.
                        Vars.Static_OBJ.setOriginalAmount(Support.StringToDouble(Estimated_Fare + ""));
                        Vars.Static_OBJ.setPaymentAmount(Support.StringToDouble(Estimated_Fare + ""));
                        AccessRiderCard();
                    } catch (Exception e) {
                        ShowAlert(db.GetLabel("Please_Try_Again"));
                        hideDialog();
                        Support.SendErrorLogToServer(activity,
                                "android/rider/NewMapActivity/GetPriceAdjustment",
                                e,
                                Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }

                }

                @Override
                public void onError(VolleyError error) {
                    Support.ResetSSLException(activity, error);
                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                        hideDialog();
                    } else {
                        ShowAlert(Support.CatchVolleyError(error));
                        hideDialog();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            Support.SendErrorLogToServer(activity,
                    "android/rider/map",
                    ex,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

    }

}
