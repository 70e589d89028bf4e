package com.dalletix.rider.fragment;
import android.app.Activity;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.adapter.Location_List_Adapter;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.Pojo_PushNotification;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.model.SaveSchedule;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiStopMapFragment extends RuntimePermissionsFragment implements
        GoogleMap.OnMapLongClickListener, OnMapReadyCallback, View.OnClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks {
    private int currentStep = -1;
    private String currentStepStatus = "";
    private String currentStepId = "";
    Polyline RunningPolyline;
    ArrayList<Polyline> polylines;
    boolean RequestingDriver = false;
    String CDriver_ID = "0";
    boolean Init = true;
    ArrayList<LocationPojo> locationPojos;
    Location_List_Adapter location_list_adapter;
    float defaultZoom = 14;
    boolean IsScheduleRunning;
    String SelectedScheduleDate = "";
    String location_type = "";
    String str_pickup_notes = "";
    String str_destination_notes = "";
    String ScheduleDescription = "";
    private String CalenderEventId = "";
    private String Schedule_ID = "";
    boolean IsAutoMoveActived = false;
    boolean isAutoMoveEnabled = true;
    ArrayList<RideImage> imageURLList;
    private String cvv;
    private Ride ride;
    RelativeLayout relative_Waiting;
    DBAdapter db;
    RelativeLayout relative_Accepted;
    RelativeLayout relative_Create;
    RelativeLayout relativeDestination;
    Activity activity;
    TextView txtChooseVehicle, txtContinue, txtDestinyAddress, txtPickupAddress;
    ImageView imgPin;
    RecyclerView recyclerLocations;
    EditText edt_Delivery_Description;
    LinearLayout linear_Ride_Now;
    Button btnAddStop, btnPickupAddress, btnDestinyAddress, btnChooseVehicle, btn_Add_Images;
    public void CancelScheduleRideWithServiceCharge() {


        showDialog();

        Calendar currentDateTimeCalendar = new GregorianCalendar();
        SimpleDateFormat dateFormatUtcNow = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String ApprovedDate;

        ride.StatusRideId = 3;
        ApprovedDate = dateFormatUtcNow.format(currentDateTimeCalendar.getTime());
        ride.ApprovedDate = ApprovedDate;
        if (Support.IsNetworkNotConnected(activity)) {

            return;
        }


        if (ride.PaymentOption == 0) {
            try {
                // Charge Rider Via Stripe

                // Pad the CVV to three digits
                cvv = String.valueOf(ride.CVV);
                if (cvv.length() == 2) {
                    cvv = "0" + ride.CVV;
                } else if (cvv.length() == 1) {
                    cvv = "00" + ride.CVV;
                }

                Card card = new Card(
                        ride.CardNumber,
                        ride.ExpirationMonth,
                        ride.ExpirationYear,
                        cvv
                );

                final Stripe stripe = new Stripe(activity, Vars.Static_OBJ.getPublishKeyStripe());

                stripe.createToken(
                        card,
                        new TokenCallback() {
                            public void onSuccess(Token token) {

                                // Send token to the server
                                final Map<String, String> params = new HashMap<>();
                                params.put("Token", token.getId());
                                params.put("Amount", String.valueOf(ride.FinalRideFare));
                                params.put("CardHolderName", Vars.Static_OBJ.getRiderName());

                                JsonObjectRequest stripePayReq = new JsonObjectRequest(Request.Method.POST, Support.GetPref(activity, "AccessURL") + "/api/stripecharge", new JSONObject(params),
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    if (response.getString("ChargeId") != null && !response.getString("ChargeId").equals("null")) {
                                                        String ChargeId = response.getString("ChargeId");
                                                        if (Support.IsNetworkNotConnected(activity)) {

                                                            return;
                                                        }
                                                        WebServices.RideUpdateFinal(activity, ride, ride.RideId + "", ChargeId, "cancelfine", new AppController.JSONObjectCallback() {
                                                            @Override
                                                            public void onSuccess(JSONObject response) {
                                                                cancelSchedule();
                                                            }

                                                            @Override
                                                            public void onError(VolleyError error) {
                                                                hideDialog();
                                                                ShowAlert(Support.CatchVolleyError(error));
                                                                Log.e("onError: ", Support.CatchVolleyError(error));

                                                            }
                                                        });
                                                    }
                                                } catch (JSONException e) {
                                                    hideDialog();
                                                    Support.SendErrorLogToServer(activity, "android/rider/ScheduleAct/stripeRequest", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (error instanceof TimeoutError) {
                                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                            hideDialog();
                                        } else {
                                            Support.SendErrorLogToServer(activity, "android/rider/ScheduleAct/createToken", "Parms: " + new Gson().toJson(params) + " || Error: " + Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            ShowAlert(db.GetLabel("Payment_not_success"));
                                        }
                                    }
                                }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        Map<String, String> headers = new HashMap<>();
                                        headers.put("Content-Type", "application/json; charset=utf-8");
                                        headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                                        return headers;
                                    }

                                    @Override
                                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                                        try {
                                            String jsonString = new String(response.data,
                                                    HttpHeaderParser.parseCharset(response.headers));

                                            return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                                    HttpHeaderParser.parseCacheHeaders(response));
                                        } catch (UnsupportedEncodingException e) {
                                            return Response.error(new ParseError(e));
                                        } catch (JSONException je) {
                                            return Response.error(new ParseError(je));
                                        }
                                    }
                                };

                                stripePayReq.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, 1.0f));
                                stripePayReq.setShouldCache(false);
                                AppController.getInstance().addToRequestQueue(stripePayReq);
                            }

                            public void onError(Exception error) {
                                Log.e("Exception stripe", error.toString());
                                ShowAlert("21-Internet is not working");
                                Support.SendErrorLogToServer(activity, "android/rider/ScheduleActivity 4", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        }
                );

            } catch (Exception e) {
                e.printStackTrace();
                Support.SendErrorLogToServer(activity, "android/rider/ScheduleActivity 4", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }

        } else {

            WebServices.RideUpdateFinal(activity, ride, ride.RideId + "", ride.InitialChargeCode, "cancelfine", new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    cancelSchedule();
                }

                @Override
                public void onError(VolleyError error) {
                    hideDialog();
                    ShowAlert(Support.CatchVolleyError(error));
                    Log.e("onError: ", Support.CatchVolleyError(error));

                }
            });

        }

    }

    public void cancelSchedule(String Schedule_ID) {
        final Gson gson = new Gson();
        WebServices.AccessSchedule(activity, new AppController.JSONObjectCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Type type = new TypeToken<SaveSchedule>() {
                    }.getType();
                    SaveSchedule saveSchedule = gson.fromJson(response.toString(), type);
                    saveSchedule.ScheduleStatusId = "4";

                    WebServices.UpdateSchedule(activity, saveSchedule, new AppController.JSONObjectCallback() {
                        @Override
                        public void onError(VolleyError error) {
                            Support.ResetSSLException(activity, error);
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                hideDialog();
                            } else {
                                ShowAlert("49-" + Support.CatchVolleyError(error));
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject response) {

                        }
                    });
                } catch (Exception e) {
                    Support.SendErrorLogToServer(activity, "android/rider/NewMap/AccessSchedule", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Support.ResetSSLException(activity, error);
                hideDialog();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        }, Schedule_ID);
    }

    public void cancelSchedule() {

        try {

            Calendar currentDateTimeCalendar = new GregorianCalendar();
            SimpleDateFormat dateFormatUtcNow = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                    Locale.US);

            SaveSchedule data = new SaveSchedule();
            data.DeliveryDescription = ScheduleDescription;
            data.RideId = Vars.Static_OBJ.getRideId();
            data.ScheduleId = Schedule_ID;
            data.RiderId = Vars.Static_OBJ.getRiderId();
            data.ScheduleStatusId = "4";
            data.RegisteredDate = dateFormatUtcNow.format(currentDateTimeCalendar.getTime());

            String selectedVehicleClass = Vars.Static_OBJ.getVehicleId() + "";
            int VehicleClassId = Integer.parseInt(selectedVehicleClass);
            data.VehicleClassId = VehicleClassId;

            SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            data.ScheduleDateTime = dateFormat2.format(dateFormat1.parse(SelectedScheduleDate));
            data.DriverId = null;

            if (CalenderEventId != null) {
                Support.DeleteCalendarEntry(activity, CalenderEventId);
                CalenderEventId = null;
            }

            if (Support.IsNetworkNotConnected(activity)) {
                return;
            }

            WebServices.UpdateSchedule(activity, data, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {

                        if (response.has("ScheduleId")) {
                            Schedule_ID = response.getString("ScheduleId");
                            RemoveRideFromFirebase();
                            CancelSchedulePushNotification();
                        } else {
                            hideDialog();
                            ClearLastRideHistory();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Support.SendErrorLogToServer(activity, "android/rider/ScheduleActivity 5", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }

                @Override
                public void onError(VolleyError error) {

                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                        hideDialog();
                        ClearLastRideHistory();
                    } else {
                        ShowAlert("28-" + Support.CatchVolleyError(error));
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Support.SendErrorLogToServer(activity, "android/rider/ScheduleActivity CancelSchedule", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    public void CancelScheduleRideWithFullRefund() {

        showDialog();

        Calendar currentDateTimeCalendar = new GregorianCalendar();
        SimpleDateFormat dateFormatUtcNow = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String ApprovedDate;

        ride.StatusRideId = 3;
        ApprovedDate = dateFormatUtcNow.format(currentDateTimeCalendar.getTime());
        ride.ApprovedDate = ApprovedDate;
        if (Support.IsNetworkNotConnected(activity)) {

            return;
        }

        WebServices.RideUpdateFinal(activity, ride, ride.RideId + "", ride.InitialChargeCode, "cancel", new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                RemoveRideFromFirebase();
                cancelSchedule();
            }

            @Override
            public void onError(VolleyError error) {
                hideDialog();
                ShowAlert(Support.CatchVolleyError(error));
                Log.e("onError: ", Support.CatchVolleyError(error));

            }
        });

    }

    public void RemoveRideFromFirebase() {

        if (!Support.GetPref(activity, "Pref_Ride_Id").isEmpty()) {
            String ride_id = Support.GetPref(activity, "Pref_Ride_Id");
            final String firebasePathRides = Vars.Firebase_DB + "/rides/" + ride_id;
            AppController.getFirebaseRef().child(firebasePathRides).removeValue();
        }
    }

    public void CancelSchedulePushNotification() {
        if (CDriver_ID == null || CDriver_ID.equals("0") || CDriver_ID.equals("") || CDriver_ID.equals("null")) {
            Toast.makeText(activity, db.GetLabel("Thank_you_hope_you_will_back_other_time"), Toast.LENGTH_LONG).show();
            hideDialog();
            ClearLastRideHistory();
            return;
        }

        Pojo_PushNotification pushData = new Pojo_PushNotification();
        pushData.driverId = Support.StringToLong(CDriver_ID);
        pushData.rideId = Support.StringToLong(Vars.Static_OBJ.getRideId() + "");
        pushData.riderId = Support.StringToLong(Vars.Static_OBJ.getRiderId() + "");
        pushData.scheduleId = Support.StringToLong(Schedule_ID);
        pushData.typeNotify = "10";
        if (Support.IsNetworkNotConnected(activity)) {
            return;
        }
        WebServices.SendPushNotificationToDriver(activity, pushData, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                hideDialog();
                ClearLastRideHistory();
                Toast.makeText(activity, db.GetLabel("Thank_you_hope_you_will_back_other_time"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(VolleyError error) {
                hideDialog();
                ClearLastRideHistory();
                error.printStackTrace();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        });
    }

    public void ClearLastRideHistory() {
        resetCreateRideView();
        clearPolyline();
        stopRunningPolyLineTimer();
        currentStep = -1;
        currentStepId = "";
        currentStepStatus = "";
        Support.SetPref(activity, "hasRide", "false");
        txtContinue.setVisibility(View.GONE);
        isAutoMoveEnabled = true;
        RequestingDriver = false;
        Vars.Static_OBJ.setRideImages("");
        Vars.Static_OBJ.setRideId((long) 0);
        Vars.Static_OBJ.setRideStatus((long) 0);
        Vars.Static_OBJ.setOpenRideId((long) 0);
        Vars.Static_OBJ.setDefinedDestinyAddress(false);
        Vars.Static_OBJ.setDefinedAddress(false);
        Vars.Static_OBJ.setAddress("");
        Vars.Static_OBJ.setAddress2("");
        setPickupLatLong(new LatLng(0, 0));
        setDestinationLatLong(new LatLng(0, 0));
        Vars.Static_OBJ.setAddressReference("");
        Vars.Static_OBJ.setAddressReference2("");
        Vars.Static_OBJ.setDefinedVehicle(false);
        Vars.Static_OBJ.setVehicleClassName("");
        Vars.Static_OBJ.setDeliveryDescription("");
        Vars.Static_OBJ.setVehicleId((long) 0);
        relative_Create.setVisibility(View.VISIBLE);
        relative_Waiting.setVisibility(View.GONE);
        relative_Accepted.setVisibility(View.GONE);
        imageURLList.clear();
        Vars.IsFirstMessage = true;
        Support.RemoveImageFolders(activity);
        Support.hideKeyboard(activity);
        imgPin.setVisibility(View.GONE);
        IsAutoMoveActived = false;
        if (!Support.GetPref(activity, "ZoomLevel").isEmpty()) {
            defaultZoom = Float.parseFloat(Support.GetPref(activity, "ZoomLevel")) * 2;
        }
        if (IsScheduleRunning) {
            IsScheduleRunning = false;
        }
        Init = true;
        CenterCurrentLocation(false, false);
        if (!Support.GetPref(activity, "CurrentLatitude").isEmpty()) {
            Init = true;
            ShowCurrentLocationMarker();
        }
    }

    private void clearPolyline() {
        for (int i = 0; i < polylines.size(); i++) {
            polylines.get(i).remove();
        }
        if (RunningPolyline != null) {
            RunningPolyline.remove();
        }
    }

    private void resetCreateRideView() {
        SetNestedScrollbarHeight(true);
        locationPojos.clear();
        setLocationPojos(locationPojos);
        location_list_adapter.notifyDataSetChanged();
        txtPickupAddress.setVisibility(View.GONE);
        btnDestinyAddress.setVisibility(View.GONE);
        btnPickupAddress.setVisibility(View.GONE);
        txtChooseVehicle.setVisibility(View.GONE);
        relativeDestination.setVisibility(View.GONE);
        btnDestinyAddress.setVisibility(View.GONE);
        txtDestinyAddress.setVisibility(View.GONE);
        btnChooseVehicle.setVisibility(View.VISIBLE);
        recyclerLocations.setVisibility(View.GONE);
        btnAddStop.setVisibility(View.GONE);
        edt_Delivery_Description.setVisibility(View.GONE);
        btn_Add_Images.setVisibility(View.GONE);
        linear_Ride_Now.setVisibility(View.GONE);
        imgPin.setVisibility(View.GONE);
        str_pickup_notes = "";
        txtDestinyAddress.setText("");
        txtPickupAddress.setText("");
        str_destination_notes = "";
        location_type = "";
        ClearCreateRideMarkers();
        setPickupLatLong(new LatLng(0, 0));
        setDestinationLatLong(new LatLng(0, 0));
    }
}
