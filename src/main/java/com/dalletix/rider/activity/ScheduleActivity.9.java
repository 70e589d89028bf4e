package com.dalletix.rider.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.model.ScheduleRecurrence;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends RuntimePermissionsActivity
        implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener,
        BraintreeCancelListener, BraintreeErrorListener, PaymentMethodNonceCreatedListener {
    public static int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 12345;
    String PaypalChargePrice = "";
    String PaypalChargeType = "Charge";
    double Estimated_Fare;
    String RideId;
    String cardNumber, cvv;
    int month, year;
    private Ride ride;
    private ProgressDialog pDialog;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    private String errorMessage = "Internet is not working";
    private SimpleDateFormat dateFormatter;
    ArrayList<RideImage> imageURLList;
    private AutoCompleteTextView mAutocompleteView;
    private AutoCompleteTextView mAutocompleteView2;
    Spinner spinner_Recurrence;
    private EditText txtDescription;
    private EditText txtRecurrenceDate;
    private EditText txtReferencePickup;
    private EditText txtReferencePickup2;
    int SelectedVehicleClassId = 0;
    String SelectedVehicleClassName = "";
    String Schedule_ID = "0";
    String Type = "0";
    BraintreeFragment mBraintreeFragment;
    DBAdapter db;

    public void ConfirmPayment() {
        Estimated_Fare = Vars.Static_OBJ.getPaymentAmount();
        if (Support.GetPref(ScheduleActivity.this, "CurrentPaymentOption").isEmpty() || Support.GetPref(ScheduleActivity.this, "CurrentPaymentOption").equals("0")) {
            try {
                showProgressDialog();
                Card card = new Card(cardNumber, month, year, cvv);
                Stripe stripe = new Stripe(getApplicationContext(), Vars.Static_OBJ.getPublishKeyStripe());
                stripe.createToken(card, new TokenCallback() {
                    public void onSuccess(Token token) {
                        double tempef = Support.StringToDouble("" + Estimated_Fare);
                        DecimalFormat df = new DecimalFormat("#.00");
                        final String EstimatedFare = df.format(tempef).replace(",", ".");
                        pDialog.setMessage("Saving (step 1/3)");
                        Map<String, String> params = new HashMap<>();
                        params.put("Token", token.getId());
                        params.put("Amount", EstimatedFare);
                        params.put("CardHolderName", Vars.Static_OBJ.getRiderName());
                        params.put("Capture", "F");
                        JSONObject jobj = new JSONObject(params);
                        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Support.GetPref(ScheduleActivity.this.getApplication(), "AccessURL") + "/api/stripecharge", jobj,
                                new com.android.volley.Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Vars.Static_OBJ.setCheckout(true);
                                        try {
                                            if (!response.getString("ChargeId").equals(null) && !response.getString("ChargeId").equals("null")) {
                                                String ChargeCode = response.getString("ChargeId");
                                                if (Support.IsNetworkNotConnected(ScheduleActivity.this)) {
                                                    return;
                                                }
                                                UpdatePaymentInfoToRide(ChargeCode, "0");
                                            } else {
                                                if (response.getString("ErrorType").equalsIgnoreCase("User")) {

                                                    errorMessage = response.getString("ErrorMessage");
                                                    ShowAlert();
                                                } else {

                                                    errorMessage = db.GetLabel("Please_Try_Again");
                                                    ShowAlert();
                                                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Payment/stripeRequest", "ErrorType = " + response.getString("ErrorType") + " ErrorMessage = " + response.getString("ErrorMessage"), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Payment/stripeRequest", new Gson().toJson(params), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Payment/stripeRequest", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            e.printStackTrace();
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
                                            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Payment/stripeRequest", "URL : /api/stripecharge Parms: " + new Gson().toJson(params) + " || Error: " + Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            errorMessage = db.GetLabel("Payment_not_success");
                                            errorMessage = Support.CatchVolleyError(error);
                                            ShowAlert();
                                        }
                                    }
                                }
                        ) {
                            @Override
                            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                                try {
                                    String jsonString = new String(response.data,
                                            HttpHeaderParser.parseCharset(response.headers));
                                    return Response.success(jsonString != null && jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                            HttpHeaderParser.parseCacheHeaders(response));
                                } catch (UnsupportedEncodingException e) {
                                    return Response.error(new ParseError(e));
                                } catch (JSONException je) {
                                    return Response.error(new ParseError(je));
                                }
                            }

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/json; charset=utf-8");
                                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                                return headers;
                            }
                        };
                        // No retries for the charge request
                        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        jsonObjReq.setShouldCache(false);
                        AppController.getInstance().addToRequestQueue(jsonObjReq);
                    }

                    public void onError(Exception error) {
                        errorMessage = db.GetLabel("Payment_invalid");
                        try {
                            JSONObject jObjError = new JSONObject(new Gson().toJson(error));

                            if (jObjError.has("detailMessage")) {
                                errorMessage = jObjError.getString("detailMessage");
                            }
                            ShowAlert();
                        } catch (Exception e) {
                            ShowAlert();
                            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 6", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        }
                    }
                });
            } catch (AuthenticationException e) {
                Log.e("Exception stripe", e.toString());
                errorMessage = e.getMessage();
                Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 7", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                ShowAlert();
            }
        } else {
            if (Vars.Static_OBJ.isPromoCodeApplied()) {
                Estimated_Fare = Vars.Static_OBJ.getDiscountAmount();
            }
            double NonRoundFare = Estimated_Fare + (Vars.Static_OBJ.getPaypalEstimateExtraPercent() * Estimated_Fare / 100.0D);
            final double finalAmount = Support.StringToDouble((new DecimalFormat("#.00")).format(NonRoundFare));
            PaypalChargeType = "Charge";
            PaypalChargePrice = finalAmount + "";

            WebServices.GetClientToken(ScheduleActivity.this, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        mBraintreeFragment = BraintreeFragment.newInstance(ScheduleActivity.this, json.getString("Token"));
                        PayPalRequest request = new PayPalRequest(finalAmount + "")
                                .billingAgreementDescription("sample description")
                                .currencyCode("USD");
                        PayPal.requestOneTimePayment(mBraintreeFragment, request);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity/GetClientToken", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
    }

    private void UpdatePaymentInfoToRide(final String ChargeCode, final String PaymentMethod) {
        showProgressDialog();
        WebServices.AccessRide(ScheduleActivity.this, RideId + "", new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                pDialog.setMessage("Saving (step 2/3)");
                final Gson gson = new Gson();
                Type type = new TypeToken<Ride>() {
                }.getType();
                ride = gson.fromJson(response.toString(), type);
                ride.InitialChargeCode = ChargeCode;
                ride.PaymentOption = Short.parseShort(PaymentMethod);
                DecimalFormat decimalFormat = new DecimalFormat("########.00");
                double NonRoundFare = Vars.Static_OBJ.getOriginalAmount() + (Vars.Static_OBJ.getPaypalEstimateExtraPercent() * Vars.Static_OBJ.getOriginalAmount() / 100.0D);
                String StringFare = decimalFormat.format(NonRoundFare);
                ride.InitialRideFare = Support.StringToDouble(StringFare);
                if (ride.PaymentOption == 0) {
                    ride.CardNumber = cardNumber;
                    ride.ExpirationMonth = (short) month;
                    ride.ExpirationYear = year;
                    ride.CVV = cvv;
                }
                ride.BalanceAmountUsed = Vars.Static_OBJ.getCreditAmount() + "";
                if (Support.IsNetworkNotConnected(ScheduleActivity.this)) {
                    return;
                }
                WebServices.UpdateRide(ScheduleActivity.this, ride, new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        hideProgressDialog();
                        if (spinner_Recurrence.getSelectedItemPosition() != 0) {
                            ScheduleRecurrence scheduleRecurrence = new ScheduleRecurrence();
                            scheduleRecurrence.pickup_location = mAutocompleteView.getText().toString();
                            scheduleRecurrence.pickup_notes = txtReferencePickup.getText().toString();
                            scheduleRecurrence.drop_location = mAutocompleteView2.getText().toString();
                            scheduleRecurrence.drop_notes = txtReferencePickup2.getText().toString();
                            scheduleRecurrence.description = txtDescription.getText().toString();
                            scheduleRecurrence.vehicle_class_id = "" + SelectedVehicleClassId;
                            scheduleRecurrence.vehicle_class_name = SelectedVehicleClassName;
                            String NextDate = "";
                            Calendar c = Calendar.getInstance();
                            switch (spinner_Recurrence.getSelectedItemPosition()) {
                                case 1:
                                    NextDate = txtRecurrenceDate.getText().toString();
                                    break;
                                case 2:
                                    c.add(Calendar.DATE, 7);
                                    NextDate = dateFormatter.format(c.getTime());
                                    break;
                                case 3:
                                    c.add(Calendar.MONTH, 1);
                                    NextDate = dateFormatter.format(c.getTime());
                                    break;
                                default:
                                    break;
                            }
                            db.InsertRecurrenceSchedule(NextDate, new Gson().toJson(scheduleRecurrence));
                        }
                        WebServices.UpdateStatusSchedule(ScheduleActivity.this, RideId + "", Schedule_ID, "7", ScheduleActivity.this, "1");
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideProgressDialog();
                        } else {
                            Log.e("errorSaveRide", error.toString());
                            errorMessage = Support.CatchVolleyError(error);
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
                    Log.e("errorGetRide", error.toString());
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });
    }

    int Cons_Insert = 1;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    static int ReadWriteCalendar = 980, ReadWriteCalendarSchedule = 981;
    boolean isCalendarEvent;

    @Override
    public void onPermissionsGranted(int requestCode) {
        if (requestCode == REQUEST_PERMISSION_READ_EXTERNAL_STORAGE) {
            PickImage();
        } else if (requestCode == ReadWriteCalendar) {
            showProgressDialog();
            CalculateDistance(Cons_Insert);
        } else if (requestCode == ReadWriteCalendarSchedule) {
            updateScheduleCalenderStatus(isCalendarEvent);
        }
    }

    public void RemoveImage(final int position) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(db.GetLabel("Are_you_sure_you_want_to_delete_this_image")).setCancelable(true)
                .setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        String tempId = imageURLList.get(position).getRideImageId();
                        if (!tempId.equals("0")) {
                            showProgressDialog();
                            WebServices.DeleteRideImage(ScheduleActivity.this, tempId, new AppController.JSONObjectCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    hideProgressDialog();
                                    imageURLList.remove(position);
                                    RefreshImages();
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    hideProgressDialog();
                                    if (error instanceof TimeoutError) {
                                        Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                    }
                                }
                            });
                        } else {
                            imageURLList.remove(position);
                            RefreshImages();
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    public void ShowAlert() {
        if (!isFinishing()) {
            hideProgressDialog();
            alertBuilder.setTitle(db.GetLabel("Alert"));
            alertBuilder.setMessage(errorMessage);
            alertBuilder.setPositiveButton(db.GetLabel("Ok"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog = alertBuilder.create();
            alertDialog.show();
            errorMessage = "";
        }
    }

    public void SendDriverRequest() {
        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) {
            return;
        }
        SendRequestToDriver(new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("Result")) {
                    Support.SendOccurrenceToServer(ScheduleActivity.this, 26, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                    AlertDialog.Builder builderYesNo = new AlertDialog.Builder(ScheduleActivity.this);
                    builderYesNo.setTitle("Alert");
                    builderYesNo.setMessage(db.GetLabel("we_dont_find_drivers_available"))
                            .setCancelable(false).setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            CancelRide();
                        }
                    });
                    AlertDialog alert = builderYesNo.create();
                    alert.show();
                } else {
                    WebServices.UpdateStatusSchedule(ScheduleActivity.this, RideId, Schedule_ID, "8", ScheduleActivity.this, "2");
                    finish();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    Log.e("errorSendRequest", error.toString());
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });
    }

}
