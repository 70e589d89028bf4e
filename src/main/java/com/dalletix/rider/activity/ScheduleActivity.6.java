package com.dalletix.rider.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends RuntimePermissionsActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, BraintreeCancelListener,
        BraintreeErrorListener, PaymentMethodNonceCreatedListener {

    ImageView imgVehicle;
    CheckBox ChkAddToCalender;
    String CSchedule_ID = "";
    String CRider_ID = "";
    String CRideID = "";
    String CDriver_ID = "";
    String RideId;
    String Schedule_ID = "0";
    DBAdapter db;
    private AutoCompleteTextView mAutocompleteView;
    private AutoCompleteTextView mAutocompleteView2;
    private EditText txtDate;
    private EditText edtVehicleClass;
    private EditText txtReferencePickup;
    private EditText txtReferencePickup2;
    private EditText txtDescription;
    int Cons_Insert = 1;
    int Cons_Update = 2;
    private LatLng location;
    private LatLng location2;
    private TextView lblMileDistance;
    private TextView lblEstimatedTime;
    private String errorMessage = "Internet is not working";
    String Type = "0";
    String currentDateStr;
    static int ReadWriteCalendar = 980;
    private Ride ride;
    ArrayList<RideImage> imageURLList;
    String cvv;
    String SelectedDate;

    public String getStateName() {
        String Statename = "";
        try {
            Geocoder geocode = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> address = geocode.getFromLocation(location.latitude, location.longitude, 1);
            if (address.size() > 0) {
                Statename = Support.GetStateAcronym(address.get(0).getAdminArea());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!(e instanceof IOException)) {
                Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 15", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }
        return Statename;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this, "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(final View view) {
        boolean cancel = false;
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (view.getId()) {

            case R.id.btn_Clear_Schedule: {
                mAutocompleteView.setText("");
                mAutocompleteView2.setText("");
                txtDate.setText("");
                edtVehicleClass.setText("");
                location = null;
                location2 = null;
                txtReferencePickup.setText("");
                txtReferencePickup2.setText("");
                txtDescription.setText("");
                lblEstimatedTime.setText("##.###");
                lblMileDistance.setText("##.###");
                imageURLList.clear();
                RefreshImages();
                break;
            }
            case R.id.btn_Pay: {
                AccessRiderCard();
                break;
            }
            case R.id.btn_Save: {
                if (this.getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                }
                if (mAutocompleteView.getText().length() == 0 || mAutocompleteView2.getText().length() == 0) {
                    errorMessage = db.GetLabel("Please_Enter_pickup_destination");
                    ShowAlert();
                    cancel = true;
                }
                if (txtDate.getText().toString().equals("")) {
                    errorMessage = db.GetLabel("Please_Enter_Arrival_DateTime");
                    ShowAlert();
                    cancel = true;
                }
                if (txtDescription.getText().toString().equals("")) {
                    errorMessage = db.GetLabel("Inform_need_to_skip");
                    ShowAlert();
                    cancel = true;
                }
                if (edtVehicleClass.getText().toString().isEmpty()) {
                    errorMessage = db.GetLabel("Please_Select_Vehicle_Class");
                    ShowAlert();
                    cancel = true;
                }
                if (!Support.IsMinimumTimeForSchedule(txtDate.getText().toString())) {
                    errorMessage = db.GetLabel("Schedule_Time_must_greater") + " " + Vars.Static_OBJ.getMinimumTimeSetSchedule() + " " + db.GetLabel("hours");
                    ShowAlert();
                    cancel = true;
                }
                if (location == null) {
                    errorMessage = db.GetLabel("Pickup_not_found");
                    ShowAlert();
                    cancel = true;
                }
                if (location2 == null) {
                    errorMessage = db.GetLabel("Destination_not_found");
                    ShowAlert();
                    cancel = true;
                }
                if(imageURLList.isEmpty()){
                    errorMessage = db.GetLabel("Please_Upload_Images_of_Moving_Items");
                    ShowAlert();
                    cancel = true;
                }

                if (!cancel) {
                    showProgressDialog();
                    CalculateDistance(Cons_Update);
                }
                break;
            }
            case R.id.btn_Cancel: {
                showProgressDialog();
                CancelRide();
                break;
            }
            case R.id.btn_Create_Schedule: {

                if (!Support.GetPref(getApplicationContext(),"IsMobileVerified").equals("true")) {
                    SendSMSCode("" + Vars.Static_OBJ.getCellPhone(), false);
                }
                else{
                    if (this.getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                    }
                    if (mAutocompleteView.getText().length() == 0 || mAutocompleteView2.getText().length() == 0) {
                        errorMessage = db.GetLabel("Please_Enter_pickup_destination");
                        ShowAlert();
                        cancel = true;
                    }
                    if (txtDate.getText().toString().equals("")) {
                        errorMessage = db.GetLabel("Please_Enter_Arrival_DateTime");
                        ShowAlert();
                        cancel = true;
                    }
                    if (txtDescription.getText().toString().equals("")) {
                        errorMessage = db.GetLabel("Inform_need_to_skip");
                        ShowAlert();
                        cancel = true;
                    }
                    if (edtVehicleClass.getText().toString().isEmpty()) {
                        errorMessage = db.GetLabel("Please_Select_Vehicle_Class");
                        ShowAlert();
                        cancel = true;
                    }
                    if (!Support.IsMinimumTimeForSchedule(txtDate.getText().toString())) {
                        errorMessage = db.GetLabel("Schedule_Time_must_greater") + " " + Vars.Static_OBJ.getMinimumTimeSetSchedule() + " " + db.GetLabel("hours");
                        ShowAlert();
                        cancel = true;
                    }
                    if (location == null) {
                        errorMessage = db.GetLabel("Pickup_not_found");
                        ShowAlert();
                        cancel = true;
                    }
                    if (location2 == null) {
                        errorMessage = db.GetLabel("Destination_not_found");
                        ShowAlert();
                        cancel = true;
                    }
                    if(imageURLList.isEmpty()){
                        errorMessage = db.GetLabel("Please_Upload_Images_of_Moving_Items");
                        ShowAlert();
                        cancel = true;
                    }
                    if (!cancel) {
                        if (ChkAddToCalender.isChecked()) {
                            super.requestAppPermissions(new
                                    String[]{android.Manifest.permission.WRITE_CALENDAR,
                                    android.Manifest.permission.READ_CALENDAR}, ReadWriteCalendar);
                        } else {
                            showProgressDialog();
                            CalculateDistance(Cons_Insert);
                        }
                    }
                }
                break;
            }
            case R.id.txt_Add_Image: {
                if (imageURLList.size() < 5) {
                    UploadImage();
                }else {
                    errorMessage = db.GetLabel("Exceed_limit");
                    ShowAlert();
                }
                break;
            }
            case R.id.edtVehicleClass:{
               showVehicleListDialog();
               break;
            }
            case R.id.imgVehicle:{
                if(imgVehicle.getTag()!=null){
                    Intent i = new Intent(ScheduleActivity.this, ImageFullViewActivity.class);
                    i.putExtra("URL", "" + imgVehicle.getTag());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ScheduleActivity.this,
                                imgVehicle, ViewCompat.getTransitionName(imgVehicle));
                        startActivity(i, options.toBundle());
                    } else {
                        startActivity(i);
                    }
                }
                break;
            }
        }

    }

    public void CancelRide() {
        if(Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
        WebServices.AccessRide(ScheduleActivity.this, RideId, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                Type fooType = new TypeToken<Ride>() {
                }.getType();
                ride = gson.fromJson(response.toString(), fooType);
                CSchedule_ID = "" + Schedule_ID;
                CRider_ID = "" + ride.RiderId;
                CRideID = "" + ride.RideId;
                CDriver_ID = "" + ride.DriverId;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScheduleActivity.this);
                new AlertDialog.Builder(ScheduleActivity.this).create();
                alertDialog.setTitle(db.GetLabel("Warning"));
                // Too late for a free cancellation: the rider is charged the cancel fee
                if (Support.IsTimeCrossed(SelectedDate) || Support.IsTimeDiffMinimumTimeSetSchedule(SelectedDate)) {
                    errorMessage = db.GetLabel("Cancel_ride_with_service_payment");
                    hideProgressDialog();
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ride.FinalRideFare = Vars.Static_OBJ.getCancelFee();
                            CancelRideWithServicCharge();
                        }
                    })
                            .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.create().show();
                }
                else {
                    errorMessage = db.GetLabel("Are_you_sure_want_to_Cancel_the_Schedule");
                    hideProgressDialog();
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CancelRideWithFullRefund();
                        }
                    })
                            .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.create().show();
                }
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

    public void CancelRideWithServicCharge(){
            Calendar c = new GregorianCalendar();
            currentDateStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(c.getTime());
            ride.StatusRideId = 3;
            ride.ApprovedDate = currentDateStr;
            if(Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
            if (ride.PaymentOption == 0) {
                try {
                    cvv = String.valueOf(ride.CVV);
                    Card card = new Card(ride.CardNumber, Integer.valueOf(ride.ExpirationMonth), Integer.valueOf(ride.ExpirationYear), cvv);
                    Stripe stripe = new Stripe(this, Vars.Static_OBJ.getPublishKeyStripe());
                        stripe.createToken(
                                card,
                                new TokenCallback() {
                                    @Override
                                    public void onSuccess(Token token) {
                                        final Map<String, String> stripeParms = new HashMap<String, String>();
                                        stripeParms.put("Token", token.getId());
                                        stripeParms.put("Amount", String.valueOf(ride.FinalRideFare));
                                        stripeParms.put("CardHolderName", Vars.Static_OBJ.getRiderName());
                                        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, Support.GetPref(getApplicationContext(),"AccessURL")
                                                + "/api/stripecharge",
                                                new JSONObject(stripeParms),
                                                new com.android.volley.Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(final JSONObject response) {

                                                        try {
                                                            if (!response.getString("ChargeId").equals(null) && !response.getString("ChargeId").equals("null")) {
                                                                final String ChargeId = response.getString("ChargeId");
                                                                if(Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
                                                                WebServices.RideUpdateFinal(ScheduleActivity.this, ride, "" + ride.RideId, ChargeId, "cancelfine", new AppController.JSONObjectCallback() {
                                                                    @Override
                                                                    public void onSuccess(JSONObject response) {
                                                                        cancelSchedule();
                                                                    }
                                                                    @Override
                                                                    public void onError(VolleyError error) {
                                                                        hideProgressDialog();
                                                                        errorMessage = Support.CatchVolleyError(error);
                                                                        ShowAlert();
                                                                        Log.e("onError: ", Support.CatchVolleyError(error));
                                                                    }
                                                                });
                                                            }
                                                        } catch (JSONException e1) {
                                                            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleAct/stripeRequest", e1, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                            e1.printStackTrace();
                                                        }
                                                    }
                                                },
                                                new com.android.volley.Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Support.ResetSSLException(getApplicationContext(), error);
                                                        if (error instanceof TimeoutError) {
                                                            Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                                            hideProgressDialog();
                                                        } else {
                                                            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleAct/createToken", "URL : /api/stripechargeParms: " + new Gson().toJson(stripeParms) + " || Error: " + Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                            errorMessage = db.GetLabel("Payment_not_success");
                                                            ShowAlert();
                                                        }
                                                    }
                                                }) {
                                            @Override
                                            public Map<String, String> getHeaders() throws AuthFailureError {
                                                Map<String, String> headers = new HashMap<String, String>();
                                                headers.put("Content-Type", "application/json; charset=utf-8");
                                                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());

                                                return headers;
                                            }
                                            @Override
                                            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                                                try {
                                                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                                    return com.android.volley.Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null, HttpHeaderParser.parseCacheHeaders(response));
                                                } catch (UnsupportedEncodingException e) {
                                                    return com.android.volley.Response.error(new ParseError(e));
                                                } catch (JSONException je) {
                                                    return com.android.volley.Response.error(new ParseError(je));
                                                }
                                            }
                                        };
                                        req.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout,
                                                0, 1f));
                                        req.setShouldCache(false);
                                        AppController.getInstance().addToRequestQueue(req);
                                    }

                                    @Override
                                    public void onError(Exception error) {
                                        Log.e("Exception stripe", error.toString());
                                        errorMessage = "21-Internet is not working";
                                        ShowAlert();
                                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 4", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }
                                }
                        );
                } catch (Exception e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 4", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            } else{
                WebServices.RideUpdateFinal(ScheduleActivity.this, ride, "" + ride.RideId, ride.InitialChargeCode, "cancelfine", new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        cancelSchedule();
                    }
                    @Override
                    public void onError(VolleyError error) {
                        hideProgressDialog();
                        errorMessage = Support.CatchVolleyError(error);
                        ShowAlert();
                        Log.e("onError: ", Support.CatchVolleyError(error));
                    }
                });
            }
    }
    
    public void CancelRideWithFullRefund(){
        showProgressDialog();
        Calendar c = new GregorianCalendar();
        currentDateStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(c.getTime());
        ride.StatusRideId = 3;
        ride.ApprovedDate = currentDateStr;
        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
            WebServices.RideUpdateFinal(ScheduleActivity.this, ride, "" + ride.RideId, ride.InitialChargeCode, "cancel", new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    RemoveRideFromFirebase();
                    cancelSchedule();
                }
                @Override
                public void onError(VolleyError error) {
                    hideProgressDialog();
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                    Log.e("onError: ", Support.CatchVolleyError(error));
                }
            });
    }

}
