package com.dalletix.rider.activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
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
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.dalletix.rider.AppController;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.SaveSchedule;
import com.dalletix.rider.model.VehicleClass;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends RuntimePermissionsActivity
        implements
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, BraintreeCancelListener, BraintreeErrorListener, PaymentMethodNonceCreatedListener
{
    String state_id="";
    double mile;
    long minuteDuration;
    String SelectedDate;
    int SelectedVehicleClassId=0;
    private Ride ride;
    DBAdapter db;
    String CalenderEventId=null;
    double mileFare=0;
    String RegisterdDate;
    /**
     * "0" stands for a schedule not yet saved. The ScheduleId returned by the server replaces it.
     */
    String Schedule_ID="0";
    String RideId;
    String ScheduleStatusId="1";
    private EditText txtDate;
    double totalFare;
    TextView lblTotalFare1;
    private EditText txtDescription;
    ArrayList<VehicleClass> VehiclePojo = new ArrayList<>();
    /**
     * Passed as Source to CalculateFare to choose between inserting and updating the ride once the
     * fare is known.
     */
    int Cons_Insert=1;
    int Cons_Update=2;
    /**
     * Holds the toll summed for the current route. It is reset to zero on every toll response or
     * failure.
     */
    double TollPrise=0.0;
    double AdjustedAmount=0.0;
    private AutoCompleteTextView mAutocompleteView,mAutocompleteView2;
    private LatLng location,location2;
    RelativeLayout relative_MinimalFare;
    String cityName;
    private String errorMessage = "Internet is not working";
    boolean isUserLoading = true;

    private void Refund(final String id, final String Redirection) {
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("Id", id);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Support.GetPref(getApplicationContext(),"AccessURL") + "/api/striperefund", new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A ChargeId of "null" in the response means the refund did not go
                            // through. A missing key throws and is only logged by the catch below.
                            if (response.getString("ChargeId").equals(null) || response.getString("ChargeId").equals("null")) {
                                // Only errors of type "User" show the server's message. All other
                                // types show a generic label and log both the error and the
                                // request parameters.
                                if(response.getString("ErrorType").equalsIgnoreCase("User")){
                                    errorMessage=response.getString("ErrorMessage");
                                    ShowAlert();
                                }else{
                                    errorMessage=db.GetLabel("Please_Try_Again");
                                    Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/Payment/stripeRequest","ErrorType = " + response.getString("ErrorType") +
                                            " ErrorMessage = " + response.getString("ErrorMessage"),
                                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/Payment/stripeRequest",
                                            new Gson().toJson(jsonParams),
                                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            } else {
                                response.getString("ChargeId");
                                Toast.makeText(getApplicationContext(), db.GetLabel("Refunded_Successfully"), Toast.LENGTH_SHORT).show();

                                // Redirection "2" goes on to load the rider's cards. "1", or any
                                // other value, ends after the toast.
                                if (!Redirection.equals("1")) {
                                    if (Redirection.equals("2")) {
                                        AccessRiderCard();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/ScheduleActivity 24",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Support.ResetSSLException(getApplicationContext(),error);
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/ScheduleAct/stripeRequest",
                            "URL: /api/striperefund " +
                                    "Parms: " + new Gson().toJson(jsonParams) + " || Error: " + Support.GetError(error),
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                    errorMessage = db.GetLabel("Payment_not_success");
                    ShowAlert();
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                // The bearer token is read each time the request is sent, so a token refreshed
                // after queuing is still used.
                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                    JSONObject res = null;
                    // An empty body becomes a successful null response. The listener then fails on
                    // the null and only logs it, without an alert.
                    if (jsonString != null && jsonString.length() > 0) {
                        res = new JSONObject(jsonString);
                    }
                    return Response.success(res, HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };

        // With zero retries, Volley never sends a timed-out refund a second time.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off so a refund result is never served from an earlier response.
        jsonObjReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    public void  cancelSchedule(){
        SaveSchedule saveSchedule = new SaveSchedule();
        saveSchedule.DeliveryDescription = txtDescription.getText().toString();
        saveSchedule.RideId =Support.StringToLong(RideId);
        saveSchedule.ScheduleId = Schedule_ID;
        saveSchedule.RiderId = Vars.Static_OBJ.getRiderId();
        // Status "4" is what marks this schedule as cancelled on the server, unlike the default
        // status "1" held in ScheduleStatusId.
        saveSchedule.ScheduleStatusId = "4";
        saveSchedule.RegisteredDate = RegisterdDate;
        saveSchedule.VehicleClassId = SelectedVehicleClassId;
        saveSchedule.ScheduleDateTime = SelectedDate;
        saveSchedule.DriverId = null;
        // The calendar entry is removed before the network check, so it is deleted even when the
        // cancel request is never sent. The literal string "null" is treated as no entry.
        if(CalenderEventId!=null) {
            if (!CalenderEventId.equals("null")) {
                Support.DeleteCalendarEntry(this, CalenderEventId);
                CalenderEventId = null;
            }
        }

        if (Support.IsNetworkNotConnected(this))
            return;
        WebServices.UpdateSchedule(this, saveSchedule, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Firebase cleanup and push cancellation happen only when the server echoes a
                    // ScheduleId. A response without it leaves both untouched.
                    if(response.has("ScheduleId")){
                        Schedule_ID = response.getString("ScheduleId");
                        RemoveRideFromFirebase();
                        CancelPushNotification();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/ScheduleActivity 5",e,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                if (volleyError instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = "28-" + Support.CatchVolleyError(volleyError);
                    ShowAlert();
                }

            }
        });
    }

    public void RemoveRideFromFirebase(){
        // An empty RideId would make the path end in "/rides/", so removeValue would clear the
        // whole rides node. A null RideId throws here.
        if(!RideId.isEmpty()) {
            String childPath = Vars.Firebase_DB + "/rides/" + RideId;
            AppController.getFirebaseRef().child(childPath).removeValue();
        }
    }

    public void CalculateFare(final int Source){
        // A fare needs both addresses and a chosen vehicle class. Otherwise the fare panel is
        // hidden and no request is made.
        if(mAutocompleteView.getText().length()==0||mAutocompleteView2.getText().length()==0){
            relative_MinimalFare.setVisibility(View.GONE);
            return;
        }
        if(SelectedVehicleClassId==0){
            relative_MinimalFare.setVisibility(View.GONE);
            return;
        }

        if(mAutocompleteView.getText().length()!=0) {
            WebServices.GetCityNameFromLatLong(this, location , new AppController.StringRequestCallback() {
                @Override
                public void onSuccess(String response) {

                    // The city name found for the pickup point selects the city-specific vehicle
                    // fares requested next.
                    cityName = response;
                    if (Support.IsNetworkNotConnected(ScheduleActivity.this))
                        return;
                    WebServices.AccessLoadingVehicleClassList(ScheduleActivity.this, cityName, new AppController.JSONArrayCallback() {
                        @Override
                        public void onSuccess(JSONArray response) {
                            try {
                                // A new Ride is created for each fare calculation. Only CityId
                                // and, on insert, PriceForAdjustment are filled here.
                                ride = new Ride();
                                for (int jsonIndex = 0; jsonIndex < response.length(); jsonIndex++) {
                                    for (int vehicleIndex = 0; vehicleIndex < VehiclePojo.size(); vehicleIndex++) {
                                        JSONObject obj = response.getJSONObject(jsonIndex);
                                        VehicleClass v = VehiclePojo.get(vehicleIndex);
                                        // A class matches only when both the id and the loading
                                        // type agree, because the same id can appear once per
                                        // loading type.
                                        if (obj.getInt("VehicleClassId") == v.getVehicleClassId()) {
                                            if (obj.getBoolean("UserLoading") == v.isUserLoading()) {
                                                v.setVehicleFare(obj.getDouble("VehicleFare"));
                                                v.setImageUrl(obj.getString("ImageUrl"));
                                                // The minimum fare shown per class is its base fare
                                                // plus the service fee, and excludes mileage, time
                                                // and tolls.
                                                v.setMinimumFare(obj.getDouble("VehicleFare") + Vars.Static_OBJ.getServiceFee());
                                                VehiclePojo.set(vehicleIndex, v);
                                                if (SelectedVehicleClassId == v.getVehicleClassId()) {
                                                    String cityId = obj.getString("CityId");
                                                    mileFare = obj.getDouble("MileFare");
                                                    state_id = obj.getString("StateId");


                                                    ride.CityId = Support.StringToInteger(cityId);
                                                    Vars.Static_OBJ.setVehicleFare(v.getVehicleFare());

                                                           WebServices.GetTollPrice(ScheduleActivity.this, new LatLng(location.latitude, location.longitude), new LatLng(location2.latitude, location2.longitude), new AppController.JSONArrayCallback() {
                                                               @Override
                                                               public void onSuccess(JSONArray response) {
                                                                   try {
                                                                       // Toll amounts from every returned segment are
                                                                       // summed. TollPrise is reset first so an earlier
                                                                       // route's toll is not carried over.
                                                                       if (response.length() > 0) {
                                                                           TollPrise = 0;
                                                                           for (int i = 0; i < response.length(); i++) {
                                                                               JSONObject obj = new JSONObject(response.get(i).toString());
                                                                               TollPrise += obj.getDouble("cash_value_USA");
                                                                           }
                                                                           CalculateFairWithTollPrice(Source);
                                                                       }else{
                                                                           TollPrise = 0;
                                                                           CalculateFairWithTollPrice(Source);
                                                                       }
                                                                   }catch (Exception e){
                                                                       e.printStackTrace();
                                                                       TollPrise = 0;
                                                                       CalculateFairWithTollPrice(Source);
                                                                       Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/ScheduleActivity 3",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                                   }
                                                               }

                                                               // A failed toll request also falls back to zero
                                                               // toll. The timeout alert is shown in addition to
                                                               // that fallback.
                                                               @Override
                                                               public void onError(VolleyError volleyError) {
                                                                   hideProgressDialog();
                                                                   TollPrise = 0;
                                                                   CalculateFairWithTollPrice(Source);
                                                                   if (volleyError instanceof TimeoutError) {
                                                                       Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                                                   }
                                                               }
                                                           });
                                                    // This break leaves only the inner loop. If the
                                                    // outer loop meets another matching entry for the
                                                    // selected class, it starts another toll request.
                                                    break;

                                                }


                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(VolleyError volleyError) {
                            Support.ResetSSLException(getApplicationContext(),volleyError);
                            if (volleyError instanceof TimeoutError) {
                                Support.ShowAlert(ScheduleActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
                                hideProgressDialog();
                            } else {
                                hideProgressDialog();
                                errorMessage = "46-" + Support.CatchVolleyError(volleyError);
                                ShowAlert();
                            }
                        }
                    });
                }

                @Override
                public void onError(VolleyError volleyError) {
                    if (volleyError instanceof TimeoutError) {
                        Support.ShowAlert(ScheduleActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
                        hideProgressDialog();
                    }else {
                        errorMessage = "133-" + Support.CatchVolleyError(volleyError);
                        ShowAlert();
                    }
                    return;
                }
            });
        }
    }

    private void CalculateFairWithTollPrice(final int Source){
        try {
            double MinuteFare = 0.0;
            if (minuteDuration < 31) {
                MinuteFare = Vars.Static_OBJ.getVehicleFare();
            } else {
                // Past 30 minutes the base vehicle fare is prorated per minute, so a fare of 60
                // for 45 minutes gives 60 / 30 * 45 = 90. Up to 30 minutes the flat fare applies,
                // and both branches give 60 at exactly 30, so the price has no jump at the
                // boundary.
                MinuteFare = (Vars.Static_OBJ.getVehicleFare() / 30) * minuteDuration;

            }

            double MileFare = mileFare * mile;
            // The toll is added as a flat amount, not prorated by distance or time.
            totalFare = Vars.Static_OBJ.getServiceFee()+MileFare  + MinuteFare+TollPrise;

            if (Vars.Static_OBJ.getAssistantHourFareSelected()>0) {
                // Assistant cost is count times hourly rate, prorated by trip minutes: 2
                // assistants at 30 per hour for 45 minutes give 2 * 30 / 60 * 45 = 45. With zero
                // assistants selected nothing is added.
                double assistentFair = ((Vars.Static_OBJ.getAssistantHourFareSelected() * Vars.Static_OBJ.getAssistantHourFare()) / 60) * minuteDuration;
                totalFare += assistentFair;
            }

            // Stored now so a value exists even if the price adjustment request below fails. It is
            // written again after that request succeeds.
            Vars.Static_OBJ.setPaymentAmount(totalFare);

            // A zero or negative total hides the fare panel rather than showing a price.
            if(totalFare<=0){
                relative_MinimalFare.setVisibility(View.GONE);
                lblTotalFare1.setText("--");
            }else{
                relative_MinimalFare.setVisibility(View.VISIBLE);
                lblTotalFare1.setText(String.format("$ %.2f", totalFare));
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm", Locale.US);
            String startTime = "";
            String ScheduleStartTime = txtDate.getText().toString();
            SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
            String fromDate = ScheduleStartTime;
            String endTime = "";
            try {

                // Converts the picker text to the server's date and 24-hour time, so "02:30 PM"
                // becomes "14:30". If parsing fails, both values are sent as they were
                // initialised.
                startTime = df.format(curFormater.parse(fromDate));
                endTime = timeformat.format(curFormater.parse(fromDate));
            } catch (Exception e) {
                endTime = endTime.replace("AM", "A.M").replace("PM", "P.M");

            }



        //GetPriceAdjustment>>
            WebServices.GetPriceAdjustment(ScheduleActivity.this, state_id, "" + ride.CityId, startTime, endTime, new AppController.JSONArrayCallback() {
                @Override
                public void onSuccess(JSONArray response) {
                try{
                    if (response.length() > 0) {
                        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        SimpleDateFormat curFormater1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                        // Only the first adjustment entry is used. Any others in the response are
                        // ignored.
                        String InitialDate = d.format(curFormater1.parse(response.getJSONObject(0).getString("InitialDate")));
                        String FinalDate = d.format(curFormater1.parse(response.getJSONObject(0).getString("FinalDate")));

                        double Price = response.getJSONObject(0).getDouble("Price");
                        String InitialHour = response.getJSONObject(0).getString("InitialHour");
                        String FinalHour = response.getJSONObject(0).getString("FinalHour");

                        Vars.Static_OBJ.setPriceAdjustment(Price);

                        String Date_StartTimex = InitialDate + " " + InitialHour;
                        String Date_EndTimex = FinalDate + " " + FinalHour;

                        Calendar now = Calendar.getInstance();
                        // Formatting and re-parsing drops the milliseconds from now, so the minute
                        // differences below compare whole-second timestamps.
                        String currentLocalTime = curFormater.format(now.getTime());
                        now.setTime(curFormater.parse(currentLocalTime));
                        // A trip length beyond the int range makes parseInt throw, and the catch
                        // below then logs the error instead of continuing.
                        now.add(Calendar.MINUTE, Integer.parseInt(String.valueOf(ScheduleActivity.this.minuteDuration)));

                        String NowPlusTripTime = curFormater.format(now.getTime());
                        Date FinalDate1 = curFormater.parse(Date_EndTimex);
                        Date NowPlusTripTime1 = curFormater.parse(NowPlusTripTime);

                        long tripFinalTime=0;
                        // Only the part of the trip that falls before the adjustment window's end
                        // is charged. With Price 12 per hour, a 45 minute trip and a window ending
                        // in 20 minutes, 20 * (12 / 60) = 4.
                        if (NowPlusTripTime1.before(FinalDate1)) {
                            tripFinalTime=Support.GetMinsDiff(currentLocalTime,NowPlusTripTime);
                        } else {
                            tripFinalTime=Support.GetMinsDiff(currentLocalTime, Date_EndTimex);
                        }
                        double perminutefare = Price /60;
                        double TimeBaseFare=tripFinalTime*perminutefare;
                        AdjustedAmount=TimeBaseFare;

                    } else {
                        AdjustedAmount=0.0;
                        Vars.Static_OBJ.setPriceAdjustment(0.0);
                    }
                    // The stored payment amount is totalFare unchanged. The adjustment is kept
                    // apart in AdjustedAmount and PriceAdjustment.
                    Vars.Static_OBJ.setOriginalAmount(Support.StringToDouble(totalFare+""));
                    Vars.Static_OBJ.setPaymentAmount(Support.StringToDouble(totalFare+""));


                        // Source decides what follows the fare computation. A value that matches
                        // neither constant leaves the fare stored but starts no ride call.
                        if(Source == Cons_Insert){
                            ride.PriceForAdjustment=Vars.Static_OBJ.getPriceAdjustment();
                            IncludingRide();
                        }else if(Source == Cons_Update){
                            UpdateRide();
                        }

                    }catch(Exception e){
                        errorMessage = db.GetLabel("Please_Try_Again");
                        hideProgressDialog();
                        Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/NewMapActivity/GetPriceAdjustment",e,
                                Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
                }

            @Override
            public void onError(VolleyError volleyError) {
                if (volleyError instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = Support.CatchVolleyError(volleyError);
                    ShowAlert();
                    hideProgressDialog();
                }
            }
        });

        } catch (Exception e) {
            Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/ScheduleAct/AccessCityInfo",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
            e.printStackTrace();
        }
    }


}
