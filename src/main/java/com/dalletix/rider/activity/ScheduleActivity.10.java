package com.dalletix.rider.activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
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
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.fragment.MapFragment;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen schedules a ride. It shows the confirmation dialog with the fare breakdown, handles
 * promo codes, and receives the payment-method and Braintree callbacks.
 */
public class ScheduleActivity extends RuntimePermissionsActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, BraintreeCancelListener, BraintreeErrorListener,
        PaymentMethodNonceCreatedListener {

    String RideId;
    DBAdapter db;
    int SelectedVehicleClassId = 0;
    String SelectedVehicleClassName = "";
    Dialog ConfirmationDialog;
    String LastCard;
    private EditText txtDate;
    private AutoCompleteTextView mAutocompleteView;
    private AutoCompleteTextView mAutocompleteView2;
    private LatLng location;
    private TextView lblMileDistance, lblEstimatedTime;
    double mileFare = 0;
    /**
     * "0" is the default until a schedule is loaded, and it is sent to the server as is.
     */
    String Schedule_ID = "0";
    String Type = "0";
    double TollPrise = 0;
    double AdjustedAmount = 0;
    EditText EdtPromoCode;
    TextView BtnApplyPromoCode;
    TextView TxtPromoCode;
    ImageView ImgPromoCode;

    /**
     * All parameters travel in the query string of a POST with no body. The success callback
     * always gets a JSON object, including the wrapped "Result" form.
     */
    public void SendRequestToDriver(final AppController.JSONObjectCallback callback) {
        // The state is computed once so the request and the error log carry the same value.
        final String StateCode = getStateName();
        JsonObjectRequest Updatereq = new JsonObjectRequest(Request.Method.POST,
                Support.GetPref(getApplication(), "AccessURL") + "/api/DriverZoneByCoordinates?latitude=" + location.latitude + "&longitude=" + location.longitude +
                        "&state=" + StateCode + "&riderId=" + Vars.Static_OBJ.getRiderId() +
                        "&scheduleId=" + Schedule_ID + "&rideId=" + RideId + "&vehicleClassId=" + SelectedVehicleClassId,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The listener callback runs before the error log is sent, so the caller reacts
                // without waiting on logging.
                Support.ResetSSLException(getApplicationContext(), error);
                callback.onError(error);
                Support.SendErrorLogToServer(ScheduleActivity.this,
                        "android/rider/ScheduleAct/SendRequestToDriver",
                        "URL : /api/DriverZoneByCoordinates?latitude=" + location.latitude + "&longitude=" + location.longitude +
                                "&state=" + StateCode + "&riderId=" + Vars.Static_OBJ.getRiderId() +
                                "&scheduleId=" + Schedule_ID +
                                "&rideId=" + RideId + "&vehicleClassId=" + SelectedVehicleClassId
                                + " || Error: " + Support.GetError(error),
                        Thread.currentThread().getStackTrace()[2].getLineNumber()
                );


            }
        }) {

            // Volley calls this off the main thread. Any body that is not valid JSON and is not
            // exactly "0" or "1" becomes a ParseError, which reaches onErrorResponse instead of
            // onResponse.
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    // The server may answer with a bare "0" or "1"; wrap it into a JSON object
                    if (jsonString.equals("0")) {
                        jsonString = "{\"Result\": 0 }";
                    }

                    if (jsonString.equals("1")) {
                        jsonString = "{\"Result\": 1 }";
                    }


                    return Response.success(new JSONObject(jsonString),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> res = new HashMap<>();
                res.put("Content-Type", "application/json; charset=utf-8");
                // The token is read when Volley builds the request, so the latest stored value is
                // sent.
                res.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return res;
            }
        };

        // Zero retries, so a timed-out POST is never sent a second time. There is one attempt
        // within Vars.NetworkTimeout.
        Updatereq.setRetryPolicy(new DefaultRetryPolicy(
                Vars.NetworkTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off so every call reaches the server and never answers from a stored
        // driver-zone reply.
        Updatereq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(Updatereq);
    }

    public void UpdateScheduleState() {

        String status;
        String scheduleId;
        String scheduleType;
        status = Support.GetPref(getApplication(), "Pref_ScheduleStatus");
        // The preference must hold at least three underscore-separated parts, or this throws. For
        // example, "S_42_1" gives id "42" and type "1".
        scheduleId = status.split("_")[1];
        scheduleType = status.split("_")[2];

        // Only a status for the schedule open in this screen changes Type and reloads the
        // predefined data.
        if (scheduleId.equals(Schedule_ID)) {
            Type = scheduleType;
            AccessPredefinds();

        }
    }

    /**
     * Every call ends with a freshly built dialog. A showing dialog is dismissed and the method
     * re-enters. A hidden one is dropped and the method re-enters again, so there are at most
     * three nested calls. This is what lets the promo and payment changes show up in the figures.
     */
    public void showConfirmationDialog() {

        hideProgressDialog();

        if (ConfirmationDialog == null) {

            ConfirmationDialog = new Dialog(this);
            ConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ConfirmationDialog.setCancelable(true);
            ConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ConfirmationDialog.setContentView(R.layout.pop_schedule_ride_confirm);

            ImageView imgStripe = ConfirmationDialog.findViewById(R.id.ImgStripe);
            TextView txtPickup = ConfirmationDialog.findViewById(R.id.txt_PickupLocation);
            TextView txtTollFare = ConfirmationDialog.findViewById(R.id.txt_Tollfare);
            TextView txtDestination = ConfirmationDialog.findViewById(R.id.txt_Destination);
            TextView txtVehicle = ConfirmationDialog.findViewById(R.id.txt_Vehicle_Class);
            TextView BtnPayPal = ConfirmationDialog.findViewById(R.id.BtnPayPal);
            TextView txtDistance = ConfirmationDialog.findViewById(R.id.txt_Distance);
            TextView txtTime = ConfirmationDialog.findViewById(R.id.txt_Time);
            TextView txt_Minimal_Fare = ConfirmationDialog.findViewById(R.id.txt_Minimal_Fare);
            TextView txt_Additional_Addition = ConfirmationDialog.findViewById(R.id.txtAdditionalFare);
            TextView txt_SplDiscount = ConfirmationDialog.findViewById(R.id.txt_SplDiscount);
            TextView txt_Minimal_Discount_Fare = ConfirmationDialog.findViewById(R.id.txt_Minimal_Discount_Fare);
            TextView txt_Current_Card = ConfirmationDialog.findViewById(R.id.txt_Current_Card);
            TextView txt_Change_Card = ConfirmationDialog.findViewById(R.id.txt_Card_Change);
            TextView txt_Schedule_Date = ConfirmationDialog.findViewById(R.id.txt_Schedule_Date);
            ImageView img_Card_Type = ConfirmationDialog.findViewById(R.id.img_Card_Type);
            TableRow TollFareLayout = (TableRow) ConfirmationDialog.findViewById(R.id.TollFareLayout);
            TableRow SpecialDiscountLayout = (TableRow) ConfirmationDialog.findViewById(R.id.SpecialDiscountLayout);
            // These fields are reassigned on every rebuild, so later promo-code updates always
            // target the views of the newest dialog.
            EdtPromoCode = ConfirmationDialog.findViewById(R.id.EdtPromoCode);
            BtnApplyPromoCode = ConfirmationDialog.findViewById(R.id.BtnApplyPromoCode);
            TxtPromoCode = ConfirmationDialog.findViewById(R.id.TxtPromoCode);
            ImgPromoCode = ConfirmationDialog.findViewById(R.id.ImgPromoCode);

            txt_Change_Card.setText(Html.fromHtml(" <B><U>" + db.GetLabel("Change") + "</U></B> "));
            Button BtnConfirm = ConfirmationDialog.findViewById(R.id.btnConfirm);
            Button BtnCancel = ConfirmationDialog.findViewById(R.id.btnCancel);

            double localService_fee = 0, localVehicle_fee = 0, localMiles_fee = 0, totalAdditionalFare = 0;

            localService_fee = Vars.Static_OBJ.getServiceFee();
            localMiles_fee = mileFare;
            localVehicle_fee = Vars.Static_OBJ.getVehicleFare();

            // Example: service 2.50, mile 3.00 and vehicle 10.00 give 15.50. That shows as
            // "(service fee + vehicle fee + mile fee = $ 15.50)".
            totalAdditionalFare = localService_fee + localMiles_fee + localVehicle_fee;


            String formatAdd = "(";
            // Localised labels are used only when all three exist. Otherwise the whole English
            // text is used, so the labels are never mixed.
            if (!db.GetLabel("service_fee").isEmpty() &&
                    !db.GetLabel("vehicle_fee").isEmpty() &&
                    !db.GetLabel("mile_fee").isEmpty()) {
                formatAdd += db.GetLabel("service_fee") +
                        " + " + db.GetLabel("vehicle_fee") +
                        " + " + db.GetLabel("mile_fee") + " = ";


            } else {
                formatAdd += "service fee + vehicle fee + mile fee = ";

            }

            // The total is formatted with two decimals after going through a string round-trip.
            formatAdd += String.format("$ %.2f", Support.StringToDouble("" + totalAdditionalFare)) + ")";
            txt_Additional_Addition.setText(formatAdd);

            if (LastCard != null) {
                int length = LastCard.length();
                // LastCard must have at least four characters, otherwise substring throws.
                String temp = LastCard.substring(length - 4);
                txt_Current_Card.setText(db.GetLabel("Current_Card") + " # **** " + temp + "   ");
                ArrayList<String> cardPatternArrayList = Support.listOfPattern();
                // Patterns and Vars.imageArray are matched by index, so both lists must keep the
                // same order. When several patterns match, the last one sets the icon.
                for (int i = 0; i < cardPatternArrayList.size(); i++) {
                    if (LastCard.matches(cardPatternArrayList.get(i))) {
                        img_Card_Type.setImageResource(Vars.imageArray[i]);

                    }
                }
            }


            txt_Schedule_Date.setText(txtDate.getText().toString());
            txtPickup.setText(mAutocompleteView.getText().toString());
            txtDestination.setText(mAutocompleteView2.getText().toString());
            txtVehicle.setText(SelectedVehicleClassName);
            txtDistance.setText(lblMileDistance.getText().toString());
            txtTime.setText(lblEstimatedTime.getText().toString());

            if (Support.GetPrefBoolean(getApplicationContext(), "IsPayPalEnabled")) {
                // PayPal is shown only for a stored option that is non-empty and is neither "null"
                // nor "0". Every other path resets the extra percent to 0, so no surcharge is
                // added to the fare below.
                if (!Support.GetPref(this, "CurrentPaymentOption").equals("null") &&
                        !Support.GetPref(this, "CurrentPaymentOption").isEmpty() &&
                        !Support.GetPref(this, "CurrentPaymentOption").equals("0")) {
                    txt_Current_Card.setVisibility(View.GONE);
                    imgStripe.setVisibility(View.GONE);
                    img_Card_Type.setVisibility(View.GONE);
                    BtnPayPal.setVisibility(View.VISIBLE);
                    Vars.Static_OBJ.setPaypalEstimateExtraPercent(Support.StringToDouble(Support.GetPref(getApplicationContext(), "PaypalEstimateExtraPercent")));

                } else {
                    txt_Current_Card.setVisibility(View.VISIBLE);
                    imgStripe.setVisibility(View.VISIBLE);
                    img_Card_Type.setVisibility(View.VISIBLE);
                    BtnPayPal.setVisibility(View.GONE);
                    Vars.Static_OBJ.setPaypalEstimateExtraPercent(0);
                }

            } else {
                txt_Current_Card.setVisibility(View.VISIBLE);
                imgStripe.setVisibility(View.VISIBLE);
                img_Card_Type.setVisibility(View.VISIBLE);
                BtnPayPal.setVisibility(View.GONE);
                Vars.Static_OBJ.setPaypalEstimateExtraPercent(0);
            }


            if (AdjustedAmount != 0) {
                SpecialDiscountLayout.setVisibility(View.VISIBLE);
                txt_SplDiscount.setText(String.format("$ %.2f", Support.StringToDouble("" + AdjustedAmount)));
            } else {
                SpecialDiscountLayout.setVisibility(View.GONE);

            }

            TollFareLayout.setVisibility(View.VISIBLE);
            txtTollFare.setText(String.format("$ %.2f", Support.StringToDouble("" + TollPrise)));

            // With any credit, the fare is shown as fully covered. For example, 20 shows "$ 20.00
            // - ($ 20.00) = $ 0".
            if (Vars.Static_OBJ.getCreditAmount() > 0) {
                txt_Minimal_Fare.setText(String.format("$ %.2f", Support.StringToDouble("" + Vars.Static_OBJ.getOriginalAmount())) + " - (" +
                        String.format("$ %.2f", Support.StringToDouble("" + Vars.Static_OBJ.getOriginalAmount())) + ") = $ 0");
            } else {

                double MinimalFare = Vars.Static_OBJ.getOriginalAmount();
                // The surcharge is a percentage of the original amount. For example, 40.00 at 3
                // gives 1.20, shown as "$ 41.20".
                double PaypalEstimateExtraFare = Vars.Static_OBJ.getPaypalEstimateExtraPercent() * MinimalFare / 100;

                txt_Minimal_Fare.setText(String.format("$ %.2f", Support.StringToDouble("" + (MinimalFare + PaypalEstimateExtraFare))));
            }
            txt_Change_Card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The dialog is dismissed before leaving, and the payment screen reports back
                    // under PAYMENT_METHOD_CHANGE_RESULT.
                    ConfirmationDialog.dismiss();
                    if (Support.GetPrefBoolean(getApplicationContext(), "IsPayPalEnabled")) {
                        Intent intPaymentMethodActivity = new Intent(ScheduleActivity.this, PaymentMethodActivity.class);
                        startActivityForResult(intPaymentMethodActivity, MapFragment.PAYMENT_METHOD_CHANGE_RESULT);
                    } else {
                        Intent in = new Intent(ScheduleActivity.this, UpdateCardActivity.class);
                        in.putExtra("IsRefresh", true);
                        startActivityForResult(in, MapFragment.PAYMENT_METHOD_CHANGE_RESULT);
                    }

                }
            });


            // Because the dialog is rebuilt each time, an applied promo code must be restored from
            // Vars.Static_OBJ here, with the field locked and the success message shown.
            if (Vars.Static_OBJ.isPromoCodeApplied()) {

                txt_Minimal_Discount_Fare.setText(String.format("$ %.2f", Vars.Static_OBJ.getDiscountAmount()));
                EdtPromoCode.setEnabled(false);
                BtnApplyPromoCode.setEnabled(false);
                EdtPromoCode.setText(Vars.Static_OBJ.getPromoCode());
                TxtPromoCode.setText(db.GetLabel("Promo_code_applied_successfully"));
                ImgPromoCode.setVisibility(View.VISIBLE);
                ImgPromoCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_green_tick));
                TxtPromoCode.setVisibility(View.VISIBLE);
                TxtPromoCode.setTextColor(getResources().getColor(R.color.greenButton));
            }
            TollFareLayout.setVisibility(View.GONE);

            BtnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The dialog is closed before payment starts, so the same confirmation cannot
                    // be tapped twice.
                    ConfirmationDialog.dismiss();
                    ConfirmPayment();
                }
            });

            BtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ConfirmationDialog.dismiss();
                }
            });

            BtnApplyPromoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // An empty code is never sent; the field shows an error instead.
                    if (!EdtPromoCode.getText().toString().isEmpty()) {
                        IsPromoCodeValid(EdtPromoCode.getText().toString());
                    } else
                        EdtPromoCode.setError(db.GetLabel("Enter_promo_code"));


                }
            });


            // The toll toast appears only when the "Testing" preference is non-empty.
            if (!Support.GetPref(getApplicationContext(), "Testing").isEmpty()) {
                Toast.makeText(getApplicationContext(), "TollPrise: " + String.format("$ %.2f", Support.StringToDouble("" + TollPrise)), Toast.LENGTH_SHORT).show();
            }
            ConfirmationDialog.show();
        } else if (ConfirmationDialog.isShowing()) {
            ConfirmationDialog.dismiss();
            showConfirmationDialog();
        } else {
            ConfirmationDialog = null;
            showConfirmationDialog();

        }

    }

    /**
     * The progress dialog is hidden on both the success and the error path.
     */
    public void IsPromoCodeValid(final String PromoCode) {

        showProgressDialog();

        WebServices.IsCouponCodeValid(ScheduleActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    hideProgressDialog();
                    TxtPromoCode.setVisibility(View.VISIBLE);
                    // A "result" key means the code was rejected. Only "-1", "-2" and "0" set a
                    // message. Any other value keeps the previous text, but the red icon is still
                    // shown.
                    if (json.has("result")) {
                        String code = json.getString("result");

                        switch (code) {
                            case "-1":
                                Log.e("code: " + code, "invalid code");
                                TxtPromoCode.setText(db.GetLabel("Invalid_code_try_another"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                break;
                            case "-2":
                                Log.e("code: " + code, "already used");
                                TxtPromoCode.setText(db.GetLabel("Promo_code_already_used"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                break;
                            case "0":
                                Log.e("code: " + code, "Promo code is expired");
                                TxtPromoCode.setText(db.GetLabel("Promo_code_expired"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                break;
                        }
                        ImgPromoCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_red_cancel));
                    } else {
                        double discount = json.getDouble("Discount");
                        Log.e("Discount: ", json.toString());
                        double amount = Vars.Static_OBJ.getPaymentAmount();

                        Vars.Static_OBJ.setDiscount(discount);
                        // Discount is a percentage, and the stored amount is what remains to pay.
                        // For example, 50.00 at 10 gives 45.00.
                        Vars.Static_OBJ.setDiscountAmount(amount - ((amount * discount) / 100));
                        Vars.Static_OBJ.setPromoCode(PromoCode);
                        Vars.Static_OBJ.setPromoCodeApplied(true);
                        EdtPromoCode.setEnabled(false);
                        BtnApplyPromoCode.setEnabled(false);
                        ImgPromoCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_green_tick));
                        TxtPromoCode.setText(db.GetLabel("Promo_code_applied_successfully"));
                        TxtPromoCode.setTextColor(getResources().getColor(R.color.greenButton));
                        // The rebuilt dialog takes the promo state set above, so it opens with the
                        // discounted fare and a locked field.
                        showConfirmationDialog();


                    }

                    ImgPromoCode.setVisibility(View.VISIBLE);
                } catch (Exception e) {


                    e.printStackTrace();
                    Support.SendErrorLogToServer(ScheduleActivity.this,
                            "android/rider/ScheduleActivity " + 18,
                            e, Thread.currentThread().getStackTrace()[2].getLineNumber());

                    TxtPromoCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

                hideProgressDialog();

                // Only a timeout produces an alert; other errors just close the progress dialog.
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        }, PromoCode);
    }

}
