package com.dalletix.rider.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.PaymentMethodActivity;
import com.dalletix.rider.activity.UpdateCardActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.lang.reflect.Type;
import java.util.ArrayList;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener, OnMapReadyCallback, View.OnClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks {
    public static int PAYMENT_METHOD_CHANGE_RESULT = 734;
    Activity activity;
    DBAdapter db;
    TextView txtPickupAddress, txtDestinyAddress, BtnApplyPromoCode, TxtPromoCode;
    Rider rider;
    EditText EdtPromoCode;
    ImageView ImgPromoCode;
    Dialog confirmation_dialog;
    long distance_in_meters, time_in_secs;
    Intent intent;
    String SelectedScheduleDate = "";

    double TollPrise = 0.0;
    String StrRideType = "now";
    private String cardNumber, cvv;
    private int month, year;
    private String LastCard = "";

    /**
     * Loads the rider's card, then the credit balance, then shows the ride confirmation. The
     * balance request starts only after the rider reply has been parsed, because the dialog needs
     * both.
     */
    public void AccessRiderCard() {
        WebServices.AccessRider(activity, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<Rider>() {
                    }.getType();

                    rider = (Rider) gson.fromJson(result.toString(), listType);

                    // The card fields change only when the server returns a card number. Otherwise
                    // the values from an earlier call stay in place.
                    if (rider.CardNumber != null) {
                        LastCard = rider.CardNumber;
                        cardNumber = rider.CardNumber;
                        month = rider.ExpirationMonth;
                        year = rider.ExpirationYear;
                        cvv = String.valueOf(rider.CVV);
                    }

                    WebServices.AccessBalance(activity, new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject object) {

                            try {
                                double currentBalance = Support.StringToDouble(object.getString("balance"));
                                Vars.Static_OBJ.setCreditCurrentBalance(currentBalance);

                                //Check if the Rider has +2 times value
                                if (currentBalance >= Vars.Static_OBJ.getOriginalAmount() * 2) {
                                    // Credit is all or nothing. With a fare of 20, a balance of 40
                                    // covers the whole fare from credit and the payment is 0. A
                                    // balance of 39.99 uses no credit and charges the full 20.
                                    Vars.Static_OBJ.setPaymentAmount(0);
                                    Vars.Static_OBJ.setCreditAmount(Vars.Static_OBJ.getOriginalAmount());
                                } else {
                                    Vars.Static_OBJ.setCreditAmount(0);
                                    Vars.Static_OBJ.setPaymentAmount(Vars.Static_OBJ.getOriginalAmount());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Index 2 of the current stack trace is used as the line number
                                // sent with the error log.
                                Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());

                            }

                            // This also runs when the balance could not be read. In that case the
                            // dialog shows whatever amounts Static_OBJ already held.
                            hideDialog();
                            showConfirmationDialog();
                        }

                        @Override
                        public void onError(VolleyError result) {
                            Support.ResetSSLException(activity, result);
                            // A timeout only shows an alert and no dialog. Any other balance error
                            // still opens the confirmation with the amounts already held.
                            if (result instanceof TimeoutError) {
                                Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                hideDialog();
                            } else {
                                showConfirmationDialog();
                                hideDialog();
                            }
                        }
                    });

                } catch (Exception e) {
                    hideDialog();
                    Log.e("errorGetCardType", e.toString());
                    Support.SendErrorLogToServer(activity, "android/rider/Payment/AccessRider", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError result) {
                // Catch Error
                if (result instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else
                    ShowAlert(Support.CatchVolleyError(result));
            }
        });
    }

    /**
     * Every call rebuilds the dialog, so it picks up the current Static_OBJ values. A dialog that
     * exists is dismissed if showing, then dropped and built again, which takes at most two nested
     * calls.
     */
    public void showConfirmationDialog() {

        hideDialog();
        if (confirmation_dialog == null) {
            confirmation_dialog = new Dialog(activity);
            confirmation_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The rider can close the confirmation with back or an outside tap, the same as
            // Cancel.
            confirmation_dialog.setCancelable(true);

            if (confirmation_dialog.getWindow() != null)
                confirmation_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            confirmation_dialog.setContentView(R.layout.pop_show_ride_confirm);
            TextView txt_Schedule_Date = (TextView) confirmation_dialog.findViewById(R.id.txt_Schedule_Date);

            TextView TxtHead1 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead1);
            TextView TxtHead2 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead2);
            TextView TxtHead3 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead3);
            TextView TxtHead4 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead4);
            TextView TxtHead5 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead5);
            TextView TxtHead6 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead6);
            TextView TxtHead7 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead7);
            TextView TxtHead8 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead8);
            TextView TxtHead9 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead9);
            TextView TxtHead10 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead10);

            TxtHead1.setText(db.GetLabel("Ride_Confirmation"));
            TxtHead2.setText(db.GetLabel("Pickup_location"));
            TxtHead3.setText(db.GetLabel("Destination"));
            TxtHead4.setText(db.GetLabel("Vehicle_Class"));
            TxtHead5.setText(db.GetLabel("Description"));
            TxtHead6.setText(db.GetLabel("Distance"));
            TxtHead7.setText(db.GetLabel("Estimated_time"));
            TxtHead8.setText(db.GetLabel("Toll_Fare"));
            TxtHead9.setText(db.GetLabel("Adjustment"));
            TxtHead10.setText(db.GetLabel("Minimal_Fare"));

            TableRow tableDateTime = (TableRow) confirmation_dialog.findViewById(R.id.tableDateTime);
            TableRow TollFareLayout = (TableRow) confirmation_dialog.findViewById(R.id.TollFareLayout);
            TableRow SpecialDiscountLayout = (TableRow) confirmation_dialog.findViewById(R.id.SpecialDiscountLayout);
            TextView txt_SplDiscount = (TextView) confirmation_dialog.findViewById(R.id.txt_SplDiscount);
            TextView txt_pickup_location = (TextView) confirmation_dialog.findViewById(R.id.txt_PickupLocation);
            TextView txt_Tollfare = (TextView) confirmation_dialog.findViewById(R.id.txt_Tollfare);
            TxtPromoCode = (TextView) confirmation_dialog.findViewById(R.id.TxtPromoCode);
            ImgPromoCode = (ImageView) confirmation_dialog.findViewById(R.id.ImgPromoCode);
            TextView txt_destination = (TextView) confirmation_dialog.findViewById(R.id.txt_Destination);
            TextView txt_Vehicle_Class = (TextView) confirmation_dialog.findViewById(R.id.txt_Vehicle_Class);
            TextView txt_Description = (TextView) confirmation_dialog.findViewById(R.id.txt_Description);
            TextView BtnStripe = (TextView) confirmation_dialog.findViewById(R.id.BtnStripe);
            TextView BtnPayPal = (TextView) confirmation_dialog.findViewById(R.id.BtnPayPal);
            TextView txt_distance = (TextView) confirmation_dialog.findViewById(R.id.txt_Distance);
            TextView txt_Time = (TextView) confirmation_dialog.findViewById(R.id.txt_Time);
            TextView txt_Minimal_Fare = (TextView) confirmation_dialog.findViewById(R.id.txt_Minimal_Fare);
            TextView txt_Minimal_Discount_Fare = (TextView) confirmation_dialog.findViewById(R.id.txt_Minimal_Discount_Fare);
            ImageView ImgStripe = (ImageView) confirmation_dialog.findViewById(R.id.ImgStripe);
            TextView txt_Current_Card = (TextView) confirmation_dialog.findViewById(R.id.txt_Current_Card);
            TextView txt_Card_Change = (TextView) confirmation_dialog.findViewById(R.id.txt_Card_Change);
            ImageView img_Card_Type = (ImageView) confirmation_dialog.findViewById(R.id.img_Card_Type);
            EdtPromoCode = (EditText) confirmation_dialog.findViewById(R.id.EdtPromoCode);
            EdtPromoCode.setHint(db.GetLabel("Promo_Code"));
            BtnApplyPromoCode = (TextView) confirmation_dialog.findViewById(R.id.BtnApplyPromoCode);
            BtnApplyPromoCode.setText(db.GetLabel("Apply"));

            txt_Card_Change.setText(Html.fromHtml(" <B><U>" + db.GetLabel("Change") + "</U></B> "));

            Button btnConfirm = (Button) confirmation_dialog.findViewById(R.id.btnConfirm);
            btnConfirm.setText(db.GetLabel("Confirm"));
            Button btnCancel = (Button) confirmation_dialog.findViewById(R.id.btnCancel);
            btnCancel.setText(db.GetLabel("Cancel"));

            //Set Current card Image
            if (LastCard != null && LastCard.length() >= 4) {
                int length = LastCard.length();
                String masked = LastCard.substring(length - 4);
                txt_Current_Card.setText(db.GetLabel("Current_Card") + " # **** " + masked + "   ");
                ArrayList<String> list = Support.listOfPattern();

                // Each pattern that matches overwrites the icon, so the last match wins. If none
                // match, the layout's own image stays.
                for (int i = 0; i < list.size(); i++) {
                    if (LastCard.matches(list.get(i)))
                        img_Card_Type.setImageResource(Vars.imageArray[i]);
                }
            }

            txt_pickup_location.setText(txtPickupAddress.getText().toString());
            txt_destination.setText(txtDestinyAddress.getText().toString());
            txt_Vehicle_Class.setText(Vars.Static_OBJ.getVehicleClassName());
            txt_Description.setText(Vars.Static_OBJ.getDeliveryDescription());

            txt_distance.setText(Support.convertIntoMile(distance_in_meters) + " mi");
            txt_Time.setText("" + Support.convertIntoHHMMSS(time_in_secs));
            //Display which of card should display
            if (Support.GetPrefBoolean(activity, "IsPayPalEnabled")) {
                //Check Current Payment Mode
                if (Support.GetPref(activity, "CurrentPaymentOption").equals("null") ||
                        Support.GetPref(activity, "CurrentPaymentOption").isEmpty() ||
                        Support.GetPref(activity, "CurrentPaymentOption").equals("0")) {
                    // Card payment mode
                    txt_Current_Card.setVisibility(View.VISIBLE);
                    ImgStripe.setVisibility(View.VISIBLE);
                    img_Card_Type.setVisibility(View.VISIBLE);
                    BtnPayPal.setVisibility(View.GONE);
                    // Card mode is used when the stored option is "0", empty or the literal text
                    // "null". It adds no PayPal surcharge to the fare below.
                    Vars.Static_OBJ.setPaypalEstimateExtraPercent(0);
                } else {
                    //PayPal Payment mode
                    img_Card_Type.setVisibility(View.GONE);
                    txt_Current_Card.setVisibility(View.GONE);
                    ImgStripe.setVisibility(View.GONE);
                    BtnPayPal.setVisibility(View.VISIBLE);
                    // In PayPal mode the stored percentage is added to the fare shown at the
                    // bottom of the dialog.
                    Vars.Static_OBJ.setPaypalEstimateExtraPercent(Support.StringToDouble(Support.GetPref(activity, "PaypalEstimateExtraPercent")));
                }
            } else {
                //If PayPal option is turn Off
                ImgStripe.setVisibility(View.VISIBLE);
                txt_Current_Card.setVisibility(View.VISIBLE);
                img_Card_Type.setVisibility(View.VISIBLE);
                BtnPayPal.setVisibility(View.GONE);
                Vars.Static_OBJ.setPaypalEstimateExtraPercent(0);
            }

            // The toll row stays hidden. The toll value is still written into it and shown in the
            // testing toast.
            TollFareLayout.setVisibility(View.GONE);

            txt_Tollfare.setText(String.format("$ %.2f", Double.valueOf(Support.StringToDouble("" + TollPrise))));

            // When credit covers the fare, the text shows it as cancelled out, for example "$
            // 20.00 - ($ 20.00) = $ 0".
            if (Vars.Static_OBJ.getCreditAmount() > 0)
                txt_Minimal_Fare.setText(String.format("$ %.2f", Double.valueOf(Support.StringToDouble("" + Vars.Static_OBJ.getOriginalAmount()))) + " - (" + String.format("$ %.2f", Double.valueOf(Support.StringToDouble("" + Vars.Static_OBJ.getOriginalAmount()))) + ") = $ 0");
            else {
                // The fare is the original amount plus the PayPal percentage of it. For example,
                // 50 with 4 percent shows "$ 52.00".
                txt_Minimal_Fare.setText(String.format("$ %.2f", Double.valueOf(Support.StringToDouble("" + (Vars.Static_OBJ.getOriginalAmount() + Vars.Static_OBJ.getPaypalEstimateExtraPercent() * Vars.Static_OBJ.getOriginalAmount() / 100)))));
            }

            txt_Card_Change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before the payment screen opens. Both screens use the
                    // same request code, so the result does not show which one was opened.
                    confirmation_dialog.dismiss();
                    if (Support.GetPrefBoolean(activity, "IsPayPalEnabled")) {
                        //If PayPal is enabled
                        Intent intent = new Intent(activity, PaymentMethodActivity.class);
                        startActivityForResult(intent, PAYMENT_METHOD_CHANGE_RESULT);
                    } else {
                        //If PayPal is not enabled
                        Intent intent = new Intent(activity, UpdateCardActivity.class);
                        // Only the card screen gets IsRefresh, and it is always true here.
                        intent.putExtra("IsRefresh", true);
                        startActivityForResult(intent, PAYMENT_METHOD_CHANGE_RESULT);
                    }

                }
            });


            // The applied promo lives in Static_OBJ. A rebuilt dialog restores the discounted fare
            // and locks the promo fields again.
            if (Vars.Static_OBJ.isPromoCodeApplied()) {
                txt_Minimal_Discount_Fare.setText(String.format("$ %.2f", Vars.Static_OBJ.getDiscountAmount()));
                EdtPromoCode.setEnabled(false);
                EdtPromoCode.setText(Vars.Static_OBJ.getPromoCode());
                BtnApplyPromoCode.setEnabled(false);
                TxtPromoCode.setText(db.GetLabel("Promo_code_applied_successfully"));
                TxtPromoCode.setTextColor(getResources().getColor(R.color.greenButton));
                TxtPromoCode.setVisibility(View.VISIBLE);
                ImgPromoCode.setVisibility(View.VISIBLE);
                ImgPromoCode.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_green_tick));
            }

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dismissed before IncludingRide starts, so the confirmation is not left open
                    // behind the booking.
                    confirmation_dialog.dismiss();
                    IncludingRide();
                }
            });

            BtnApplyPromoCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Only an empty field is rejected without a request. Any other text, spaces
                    // included, is sent to the server.
                    if (!EdtPromoCode.getText().toString().isEmpty()) {
                        IsPromoCodeValid(EdtPromoCode.getText().toString());
                    } else {
                        EdtPromoCode.setError(db.GetLabel("Enter_promo_code"));
                    }

                }
            });

            // when schedule ride
            if (StrRideType.equals("later")) {
                // The schedule row appears only for rides booked for later.
                tableDateTime.setVisibility(View.VISIBLE);
                txt_Schedule_Date.setText(SelectedScheduleDate);
            } else {
                tableDateTime.setVisibility(View.GONE);
            }

            // Any non-empty Testing preference shows the toll amount as a toast.
            if (!Support.GetPref(activity, "Testing").isEmpty()) {
                Toast.makeText(activity, "TollPrise: " + String.format("$ %.2f", Double.valueOf(Support.StringToDouble("" + TollPrise))), Toast.LENGTH_SHORT).show();
            }

            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmation_dialog.dismiss();
                }
            });

            confirmation_dialog.show();
        } else if (confirmation_dialog.isShowing()) {
            // Closes the dialog that is showing. The nested call then reaches the branch that
            // drops it and builds a fresh one.
            confirmation_dialog.dismiss();
            showConfirmationDialog();
        } else {
            confirmation_dialog = null;
            showConfirmationDialog();
        }
    }

    public void IsPromoCodeValid(String PromoCode) {
        showDialog();

        WebServices.IsCouponCodeValid(activity, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    hideDialog();
                    TxtPromoCode.setVisibility(View.VISIBLE);
                    double discount;
                    // A "result" key means the code was rejected: -1 invalid, -2 already used, 0
                    // expired. Any other value leaves the text and icon as they were, but both are
                    // made visible.
                    if (result.has("result")) {
                        String code = result.getString("result");
                        switch (code) {
                            case "-1":
                                Log.e("code: " + code, "invalid code");
                                TxtPromoCode.setText(db.GetLabel("Invalid_code_try_another"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                ImgPromoCode.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_red_cancel));
                                break;
                            case "-2":
                                Log.e("code: " + code, "already used");
                                TxtPromoCode.setText(db.GetLabel("Promo_code_already_used"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                ImgPromoCode.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_red_cancel));
                                break;
                            case "0":
                                Log.e("code: " + code, "Promo code is expired");
                                TxtPromoCode.setText(db.GetLabel("Promo_code_expired"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                ImgPromoCode.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_red_cancel));
                                break;
                        }
                    } else {
                        // The discount is a percentage of the payment amount. For example, 20 with
                        // 10 percent becomes 18. When credit covers the fare the payment amount is
                        // 0, so the discounted amount is also 0.
                        discount = result.getDouble("Discount");
                        Log.e("Discount: ", result.toString());
                        double amount = Vars.Static_OBJ.getPaymentAmount();
                        Vars.Static_OBJ.setDiscount(discount);
                        double newAmount = amount - amount * discount / 100;
                        Vars.Static_OBJ.setDiscountAmount(newAmount);
                        Vars.Static_OBJ.setPromoCode(PromoCode);
                        Vars.Static_OBJ.setPromoCodeApplied(true);

                        EdtPromoCode.setEnabled(false);
                        BtnApplyPromoCode.setEnabled(false);

                        TxtPromoCode.setText(db.GetLabel("Promo_code_applied_successfully"));
                        TxtPromoCode.setTextColor(getResources().getColor(R.color.greenButton));
                        ImgPromoCode.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_green_tick));
                        // Rebuilds the dialog so the discounted fare and the locked promo fields
                        // appear at once.
                        showConfirmationDialog();
                    }
                    // After a success, TxtPromoCode and ImgPromoCode already point to the rebuilt
                    // dialog's views.
                    ImgPromoCode.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    e.printStackTrace();
                    // An unreadable reply hides the promo feedback instead of showing a result.
                    TxtPromoCode.setVisibility(View.GONE);
                    ImgPromoCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError result) {
                if (result instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    hideDialog();
                    // A non-timeout error hides the icon but leaves the promo text as it was.
                    ImgPromoCode.setVisibility(View.GONE);
                }
            }
        }, PromoCode);
    }

}
