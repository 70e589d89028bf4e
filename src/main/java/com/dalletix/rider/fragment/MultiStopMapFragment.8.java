package com.dalletix.rider.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiStopMapFragment extends RuntimePermissionsFragment
        implements LocationListener, GoogleApiClient.ConnectionCallbacks, OnMapReadyCallback, GoogleMap.OnMapLongClickListener, View.OnClickListener {

    Activity activity;
    DBAdapter db;
    String strCurrentDate;
    int RecSMSCode = 0;

    private ProgressDialog pDialog;
    private String cvv;
    private Ride ride;

    boolean IsScheduleRunning;

    public void CancelAfterDriverAccept() {


        if (Support.IsNetworkNotConnected(activity)) {
            return;
        }

        showDialog();

        WebServices.AccessRide(activity, Vars.Static_OBJ.getRideId() + "", new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                try {

                    Gson gson = new Gson();

                    Type listType = new TypeToken<Ride>() {
                    }.getType();

                    ride = gson.fromJson(response.toString(), listType);

                    Calendar calendar = new GregorianCalendar();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

                    Date dt1, dt2 = calendar.getTime();

                    dt1 = new Date();

                    try {
                        dt1 = dateFormat.parse(ride.InitialDate);
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                        Support.SendErrorLogToServer(activity, "android/rider/map", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }

                    strCurrentDate = dateFormat.format(calendar.getTime());

                    long diff = dt2.getTime() - dt1.getTime();

                    long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(db.GetLabel("Warning"));

                    String warning;

                    hideDialog();

                    if (diffSeconds <= Vars.Static_OBJ.getCancelTimeSeconds() && !IsScheduleRunning) {
                        warning = db.GetLabel("Are_you_sure_you_want_to_cancel_the_ride");

                        hideDialog();

                        builder.setMessage(warning);

                        builder.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                CancelCurrentRide("CancelRideAndClear");

                                String ScheduleID = Support.GetPref(activity,
                                        "Pref_Ride_Schedule_ID");

                                if (!ScheduleID.isEmpty() && !ScheduleID.equals("0")) {
                                    cancelSchedule(ScheduleID);
                                }

                            }
                        }).setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        int ftime = (int) (Vars.Static_OBJ.getCancelTimeSeconds() / 60L);
                        warning = db.GetLabel("After") + " " + ftime + " " + db.GetLabel("minutes_there_is_a") + " $ " + Vars.Static_OBJ.getCancelFee() + " " + db.GetLabel("of_cancellation_fee") + " " + db.GetLabel("Are_you_sure_you_want_to_cancel_the_ride");

                        if (IsScheduleRunning) {
                            warning = db.GetLabel("There_is_a") + " $ " + Vars.Static_OBJ.getCancelFee() + " " + db.GetLabel("of_cancellation_fee") + " " + db.GetLabel("Are_you_sure_you_want_to_cancel_the_ride");
                        }

                        hideDialog();
                        builder.setMessage(warning);
                        builder.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();

                                ride.StatusRideId = 3;

                                ride.FinalRideFare = Vars.Static_OBJ.getCancelFee();
                                ride.DriverCommissionPercent = 50;

                                final String PaymentOption = Support.GetPref(activity, "CurrentPaymentOption");

                                if (PaymentOption.equals("0")) {

                                    Card card = new Card(ride.CardNumber + "", Integer.parseInt((int) ride.ExpirationMonth + ""), ride.ExpirationYear, String.valueOf(ride.CVV));

                                    cvv = String.valueOf(ride.CVV);

                                    if (!card.validateNumber()) {
                                        ShowAlert(db.GetLabel("Card_number_invalid"));
                                        return;
                                    } else if (!card.validateCVC()) {
                                        ShowAlert(db.GetLabel("Cvc_invalid"));
                                        return;
                                    } else if (!card.validateCard()) {
                                        ShowAlert(db.GetLabel("Payment_invalid"));
                                        return;
                                    }

                                    try {

                                        pDialog.setMessage(db.GetLabel("Loading"));
                                        showDialog();

                                        Stripe stripe = new Stripe(activity, Vars.Static_OBJ.getPublishKeyStripe());

                                        stripe.createToken(card, new TokenCallback() {
                                            public void onSuccess(Token token) {

                                                String tokenID = token.getId();

                                                WebServices.RideUpdateFinal(activity, ride, "" + ride.RideId, tokenID, "cancelfine", new AppController.JSONObjectCallback() {
                                                    @Override
                                                    public void onSuccess(JSONObject response) {

                                                        WebServices.UpdateFirebaseRideStatus(activity, "" + Vars.Static_OBJ.getOpenRideId(), "" + (int) ride.StatusRideId);

                                                        Support.SetPref(activity, "Pref_Ride_Id", "");

                                                        ClearLastRideHistory();
                                                        hideDialog();

                                                        if (activity != null) {
                                                            Toast.makeText(activity, db.GetLabel("Thank_you_hope_you_will_back_other_time")
                                                                    , Toast.LENGTH_LONG).show();
                                                        }

                                                    }

                                                    @Override
                                                    public void onError(VolleyError error) {
                                                        Support.ResetSSLException(activity, error);

                                                        hideDialog();
                                                        ShowAlert(Support.CatchVolleyError(error));
                                                        Log.e("onError: ", Support.CatchVolleyError(error));
                                                    }
                                                });

                                                String ScheduleID = Support.GetPref(activity,
                                                        "Pref_Ride_Schedule_ID");

                                                if (!ScheduleID.isEmpty() && !ScheduleID.equals("0")) {
                                                    cancelSchedule(ScheduleID);
                                                }

                                            }

                                            public void onError(Exception error) {
                                                String detailMessage = db.GetLabel("Invalid_Card");
                                                try {
                                                    Gson gson = new Gson();
                                                    JSONObject jsonObject = new JSONObject(gson.toJson(error));

                                                    if (jsonObject.has("detailMessage"))
                                                        detailMessage = jsonObject.getString("detailMessage");

                                                    ShowAlert(detailMessage);

                                                } catch (Exception e) {
                                                    Support.SendErrorLogToServer(activity, "android/rider/map", "Parms: " + Vars.Static_OBJ.getPublishKeyStripe() + " || Error: " + e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                    ShowAlert(detailMessage);
                                                }
                                            }
                                        });
                                    } catch (AuthenticationException e) {
                                        ShowAlert(e.getMessage());
                                        Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }

                                } else {
                                    WebServices.RideUpdateFinal(activity, ride, "" + ride.RideId, ride.InitialChargeCode, "cancelfine", new AppController.JSONObjectCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) {

                                            WebServices.UpdateFirebaseRideStatus(activity, "" + Vars.Static_OBJ.getOpenRideId(), "" + (int) ride.StatusRideId);

                                            Support.SetPref(activity, "Pref_Ride_Id", "");
                                            ClearLastRideHistory();

                                            hideDialog();

                                            if (activity != null) {
                                                Toast.makeText(activity, db.GetLabel("Thank_you_hope_you_will_back_other_time")
                                                        , Toast.LENGTH_LONG).show();
                                            }

                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            Support.ResetSSLException(activity, error);

                                            hideDialog();
                                            ShowAlert(Support.CatchVolleyError(error));
                                            Log.e("onError: ", Support.CatchVolleyError(error));
                                        }
                                    });

                                    String ScheduleID = Support.GetPref(activity,
                                            "Pref_Ride_Schedule_ID");

                                    if (!ScheduleID.isEmpty() && !ScheduleID.equals("0")) {
                                        cancelSchedule(ScheduleID);
                                    }

                                }

                            }
                        }).setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hideDialog();

                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));

                    Support.SendErrorLogToServer(activity, "android/rider/map", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {

                Support.ResetSSLException(activity, error);

                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    ShowAlert("52-" + Support.CatchVolleyError(error));
                }
            }
        });
    }

    private void SendSMSCode(String PhoneNumber, final boolean IsResend) {

        showDialog();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, Support.GetPref(activity, "AccessURL") + "/api/smscode?cellphone=+1" + PhoneNumber, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    hideDialog();

                    if (response.has("Value")) {
                        RecSMSCode = response.getInt("Value");
                        Log.e("RecSMSCode", "received");
                        if (!IsResend) {
                            ShowVerification();
                        }
                    } else {
                        ShowAlert(db.GetLabel("Invalid_phone"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(activity, "android/rider/Map 9", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Support.ResetSSLException(activity, error);

                Support.SendErrorLogToServer(activity, "android/rider/Map/SendSMSCode", "URL: " + "/api/smscode?cellphone=+1" + PhoneNumber + " || Error " + error, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        });

        req.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        req.setShouldCache(true);

        AppController.getInstance().addToRequestQueue(req);
    }

}
