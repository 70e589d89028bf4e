package com.dalletix.rider.fragment;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.PaymentMethodActivity;
import com.dalletix.rider.activity.UpdateCardActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.lang.reflect.Type;
import java.util.ArrayList;
import org.json.JSONObject;

public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener, OnMapReadyCallback, View.OnClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks {

    Dialog rating_Dialog;
    Dialog ride_cancelled_by_driver_dialog;
    Activity activity;
    DBAdapter db;
    Button btnRide;
    Button btnRideLater;
    Button btnReset;
    Button btn_Cancel;
    Intent intent;
    String Current_Ride_Id = "";
    float RattingValue = 0;
    int TipType = 0;
    TextView txt_No_Tip;
    TextView txt_2_Doller;
    TextView txt_5_Doller;
    TextView txt_10_Doller;
    TextView txt_Tip_Other;
    EditText edt_Fav_Name;
    EditText edt_Tip_Other;
    LinearLayout linear_Other_Tip;
    private Ride ride;
    Rider rider;
    private int month;
    private int year;
    private String cardNumber;
    private String cvv;
    private String LastCard = "";
    ArrayList<LocationPojo> locationPojos;

    /**
     * This reads the last ride id from preferences and branches on the ride's status: 7 means
     * completed, 8 means cancelled by the driver, and anything else drops the stored ride.
     */
    public void CheckPreviousRideStatus()
    {
        ClearLastRideHistory();
        Current_Ride_Id = Support.GetPref(activity , "Pref_Ride_Id");
        WebServices.AccessRide(activity, "" + Current_Ride_Id,
                new AppController.JSONObjectCallback()
                {

                    @Override
                    public void onSuccess(JSONObject response) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<Ride>() {}.getType();
                        ride = gson.fromJson(response.toString(), type);
                        // Status 7 starts the rating flow. The ride id is stored on
                        // Vars.Static_OBJ before the card is fetched, so the rating that follows
                        // applies to this ride.
                        if (ride.StatusRideId == 7) {
                            Support.SendOccurrenceToServer(activity, 28, Vars.Static_OBJ.getRiderId() , Vars.Static_OBJ.getEmail());
                            Vars.Static_OBJ.setRideId(Support.StringToLong
                                    (Current_Ride_Id));
                            AccessRiderCardForRatting();
                        } // Ride Completed
                        else if (ride.StatusRideId == 8)
                        {
                            // Ride cancelled by driver
                            showDriverCancelledAlert(response);
                        }
                        else {
                            // For any status other than 7 or 8, the stored ride id is cleared so
                            // the next check does not look up the same ride again.
                            Support.SetPref(activity, "Pref_Ride_Id", "");
                            Current_Ride_Id = "";
                            // The vehicle list opens only when no vehicle has been chosen yet.
                            if (!Vars.Static_OBJ.getDefinedVehicle()) {
                                showVehicleListDialog();
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Support.ResetSSLException(activity, error);
                        // After a timeout the progress dialog is hidden. Other errors go to
                        // ShowAlert with a "52-" prefix.
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideDialog();
                        } else {
                            ShowAlert("52-" + Support.CatchVolleyError(error));
                        }
                    }
                });
    }

    /********************************** MULTISTOP  *******************************************/
    private void showDriverCancelledAlert(final JSONObject response)
    {
        // The dialog is rebuilt on every call rather than reused, because its three click
        // listeners capture the response they were built with; reusing an old dialog would retry
        // or restore state from an earlier response. When a dialog already exists, it is set to
        // null and the method calls itself once, which then takes this first branch.
        if(ride_cancelled_by_driver_dialog == null) {
            ride_cancelled_by_driver_dialog = new Dialog(activity);
            ride_cancelled_by_driver_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (ride_cancelled_by_driver_dialog.getWindow() != null) {
                ride_cancelled_by_driver_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // The dialog is not cancelable, so the user has to pick retry, change vehicle or
            // close.
            ride_cancelled_by_driver_dialog.setCancelable(false);
            ride_cancelled_by_driver_dialog.setContentView(R.layout.pop_ride_cancel_by_driver);

            TextView txtTitle = (TextView) ride_cancelled_by_driver_dialog.findViewById(R.id.txt_Title);
            TextView txtContent = (TextView) ride_cancelled_by_driver_dialog.findViewById(R.id.txt_Content);
            final TextView txtRetryRequest = (TextView) ride_cancelled_by_driver_dialog.findViewById(R.id.txt_Retry_Request);
            final TextView txtChangeVehicle = (TextView) ride_cancelled_by_driver_dialog.findViewById(R.id.txt_Change_Vehicle_Class);
            TextView txtCloseRequest = (TextView) ride_cancelled_by_driver_dialog.findViewById(R.id.txt_Close_Request);

            txtRetryRequest.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ride_cancelled_by_driver_dialog.dismiss();
                    RetryOrChangeVehicle(response, true);
                }
            });

            txtChangeVehicle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ride_cancelled_by_driver_dialog.dismiss();
                    RetryOrChangeVehicle(response, false);
                }
            });

            txtCloseRequest.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ride_cancelled_by_driver_dialog.dismiss();
                    // Closing clears the stored ride id so the driver-cancelled alert is not shown
                    // again on the next status check. The ride buttons are hidden before the last
                    // state is updated.
                    Support.SetPref(activity, "Pref_Ride_Id", "");
                    btnRide.setVisibility(View.GONE);
                    btnRideLater.setVisibility(View.GONE);
                    btnReset.setVisibility(View.GONE);
                    UpdateLastState(true, false);
                }
            });
            ride_cancelled_by_driver_dialog.show();
        }
        else if (ride_cancelled_by_driver_dialog.isShowing())
        {
            ride_cancelled_by_driver_dialog.dismiss();
            ride_cancelled_by_driver_dialog = null;
            showDriverCancelledAlert(response);
        }
        else
        {
            ride_cancelled_by_driver_dialog = null;
            showDriverCancelledAlert(response);
        }
    }

    //Method to Retry or Change Vehicle on been Canceled by Driver
    private void RetryOrChangeVehicle(final JSONObject response, final boolean IsRetry)
    {
        showDialog();
        WebServices.GetRideSteps(
                activity,
                "" +Current_Ride_Id,
                new AppController.StringRequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            Gson gson = new Gson();
                            Type type = new TypeToken<ArrayList<LocationPojo>>() {
                            }.getType();
                            locationPojos = gson.fromJson(result, type);


                            // The ride id from the cancelled ride's response becomes the stored
                            // ride id, so later status checks follow this ride.
                            Support.SetPref(activity, "Pref_Ride_Id", "" + response.getInt("RideId"));
                            Vars.Static_OBJ.setRiderId(response.getInt("RiderId"));

                            setPickupLatLong(new LatLng(response.getDouble("InitialRiderLatitude"),
                                    response.getDouble("InitialRiderLongitude")));

                            setDestinationLatLong(new LatLng(response.getDouble("FinalRiderLatitude"),
                                    response.getDouble("FinalRiderLongitude")));

                            Vars.Static_OBJ.setVehicleId(Support.StringToInteger(response.getString("VehicleClassId")));
                            Vars.Static_OBJ.setDeliveryDescription(response.getString("DeliveryDescription"));
                            // The address and vehicle flags are set to true so the restored ride
                            // counts as fully defined.
                            Vars.Static_OBJ.setDefinedAddress(true);
                            Vars.Static_OBJ.setDefinedDestinyAddress(true);

                            Vars.Static_OBJ.setDefinedVehicle(true);
                            Vars.Static_OBJ.setAddress(response.getString("PickupAddress"));
                            Vars.Static_OBJ.setAddress2(response.getString("DestinationAddress"));
                            AccessImageUrlsForFirebase(false, IsRetry);

                        } catch (Exception exception) {
                            Support.SendErrorLogToServer(activity, "android/rider/Map/GetRideSteps", exception, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
    }
    /********************************** End MULTISTOP  *******************************************/

    /********************************** TIP / RATING  *******************************************/
    public static int PAYMENT_METHOD_CHANGE_RESULT_TIP = 735;



    /**
     * This needs showRatting to have run first, because the tip views are assigned there. The
     * isAdded check is needed because getResources throws while the fragment is detached.
     */
    public void clearTip() {

        if(activity!=null && isAdded())
        {
            Support.hideKeyboard(activity);
            txt_No_Tip.setBackground(getResources().getDrawable(R.drawable.tip_start_empty));
            txt_2_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_empty));
            txt_5_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_empty));
            txt_10_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_empty));
            txt_Tip_Other.setBackground(getResources().getDrawable(R.drawable.tip_end_empty));
            txt_Tip_Other.setVisibility(View.VISIBLE);
            linear_Other_Tip.setVisibility(View.GONE);
        }
    }

    /**
     * This fetches the rider's card so the rating dialog can show its last four digits and card
     * type. The progress dialog is hidden before the rating dialog appears.
     */
    public void AccessRiderCardForRatting()
    {

        WebServices.AccessRider(activity, new AppController.JSONObjectCallback()
        {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<Rider>(){}.getType();
                    rider = gson.fromJson(response.toString(), type);
                    // When the rider has no card number, the card fields keep their earlier
                    // values. LastCard is empty until a card is loaded.
                    if(rider.CardNumber!=null) {
                        LastCard = rider.CardNumber;
                        cardNumber = rider.CardNumber;
                        month = rider.ExpirationMonth;
                        year = rider.ExpirationYear;
                        cvv = String.valueOf(rider.CVV);
                    }
                    hideDialog();
                    // The response can arrive after the fragment is detached, so the rating dialog
                    // is only shown while it is still added.
                    if(isAdded())
                        showRatting();

                }
                catch  (JsonParseException e)
                {
                    Log.e("errorGetCardType", e.toString());
                    Support.SendErrorLogToServer(activity,"android/rider/Payment/AccessRider",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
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
                }
            }
        });
    }

    public void showRatting()
    {
        // Any earlier rating dialog is dismissed first so only one is on screen. The tip view
        // fields below are then rebound to this new dialog's views.
        dismissRating();
        rating_Dialog = new Dialog(activity);
        rating_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(rating_Dialog.getWindow() != null){
            rating_Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
        }
        rating_Dialog.setCancelable(false);
        rating_Dialog.setContentView(R.layout.pop_ratting);

        LinearLayout linearFeedback  = (LinearLayout) rating_Dialog.findViewById(R.id.linear_Feedback);
        final TextInputLayout text_Fav_Name  = (TextInputLayout) rating_Dialog.findViewById(R.id.text_Fav_Name);
        edt_Fav_Name  = (EditText) rating_Dialog.findViewById(R.id.edt_Fav_Name);
        edt_Fav_Name.setHint(db.GetLabel("Favorite_Ride_Name"));
        RatingBar bar =(RatingBar) rating_Dialog.findViewById(R.id.rbarEvaluation);
        final EditText Feedback = (EditText) rating_Dialog.findViewById(R.id.txt_Description);
        Feedback.setHint(db.GetLabel("Type_here_your_considerations"));

        // multi-line input with a done button
        Feedback.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Feedback.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Feedback.setHorizontallyScrolling(false);

        final CheckBox check_Fav_Ride  = (CheckBox)rating_Dialog.findViewById(R.id.check_Fav_Ride);
        check_Fav_Ride.setText(db.GetLabel("Mark_as_favorite_ride"));

        Button btnSubmit = (Button)rating_Dialog.findViewById(R.id.btn_Submit);
        btnSubmit.setText(db.GetLabel("Submit"));
        Button btnCancel = (Button)rating_Dialog.findViewById(R.id.btn_Cancel);
        btnCancel.setText(db.GetLabel("Cancel"));

        final RelativeLayout relative_Tip_Payment = (RelativeLayout)rating_Dialog.findViewById(R.id.relative_Tip_Payment);
        TextView txtCurrentCard = (TextView)rating_Dialog.findViewById(R.id.txt_Current_Card);
        txtCurrentCard.setText(db.GetLabel("Current_Card")+" # ");
        TextView payPalButton = (TextView)rating_Dialog.findViewById(R.id.BtnPayPal);
        TextView txtCardChange = (TextView)rating_Dialog.findViewById(R.id.txt_Card_Change);
        txtCardChange.setText(" " + db.GetLabel("Change") +" ");
        final ImageView imgCardType = (ImageView)rating_Dialog.findViewById(R.id.img_Card_Type);

        TextView txt_one = (TextView)rating_Dialog.findViewById(R.id.welcome);
        txt_one.setText(db.GetLabel("Thank_you"));
        TextView txt_two = (TextView)rating_Dialog.findViewById(R.id.evaluation);
        txt_two.setText(db.GetLabel("Please_evaluate_our_service"));
        // When PayPal is turned off, the card row is always shown whatever the stored payment
        // option is. Note that "null" here is compared as text.
        if(Support.GetPrefBoolean(activity, "IsPayPalEnabled")) {
            //If it is NULL or blank or 0 then load Credit Card
            if (Support.GetPref(activity, "CurrentPaymentOption").equals("null") ||
                    Support.GetPref(activity, "CurrentPaymentOption").isEmpty() ||
                    Support.GetPref(activity, "CurrentPaymentOption").equals("0")) {
                txtCurrentCard.setVisibility(View.VISIBLE);
                imgCardType.setVisibility(View.VISIBLE);
                payPalButton.setVisibility(View.GONE);
            } else {
                imgCardType.setVisibility(View.GONE);
                txtCurrentCard.setVisibility(View.GONE);
                payPalButton.setVisibility(View.VISIBLE);
            }
        }else {
            txtCurrentCard.setVisibility(View.VISIBLE);
            imgCardType.setVisibility(View.VISIBLE);
            payPalButton.setVisibility(View.GONE);
        }
        Spanned result;
        String change = " <B><U>"+db.GetLabel("Change")+"</U></B> ";
        result = Html.fromHtml(change);
        // This replaces the plain label set earlier with a bold, underlined version of the same
        // word.
        txtCardChange.setText(result);

        // This keeps the last four characters, so "123456789" shows "6789". A card shorter than
        // four characters is shown whole, and an empty LastCard shows just "**** ".
        int length = LastCard.length();
        // last four digits of the card
        String lastFour = length >= 4 ? LastCard.substring(length-4) : LastCard;
        txtCurrentCard.setText(db.GetLabel("Current_Card")+" # **** " + lastFour + "   ");
        ArrayList<String> list = Support.listOfPattern();
        // Each pattern index is matched to the image at the same index in Vars.imageArray, so that
        // array needs at least as many entries as the pattern list. If several patterns match, the
        // last one wins. If none matches, the image from the layout stays.
        for(int i = 0 ; i<list.size(); i++)
        {
            if(LastCard.matches(list.get(i)))
            {
                imgCardType.setImageResource(Vars.imageArray[i]);
            }
        }

        txtCardChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating dialog is closed before leaving for the payment screen. Only the card
                // update screen gets the IsRefresh extra.
                dismissRating();

                if(Support.GetPrefBoolean(activity,"IsPayPalEnabled")){
                    Intent intent = new Intent(activity, PaymentMethodActivity.class);
                    // Both payment screens return under the same request code, so a result handler
                    // cannot tell from the code alone which screen was opened.
                    startActivityForResult(intent, PAYMENT_METHOD_CHANGE_RESULT_TIP);
                }else {
                    Intent intent = new Intent(activity, UpdateCardActivity.class);
                    intent.putExtra("IsRefresh", true);
                    startActivityForResult(intent, PAYMENT_METHOD_CHANGE_RESULT_TIP);
                }
            }
        });

        bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // RattingValue is not reset when a new dialog is built. If the user never touches
                // the bar, the value from a previous dialog, or 0 at start, is the one kept.
                RattingValue = rating;
            }
        });

        // The favorite-name field starts hidden and appears only while the favorite checkbox is
        // checked.
        text_Fav_Name.setVisibility(View.GONE);

        txt_No_Tip =  (TextView)rating_Dialog.findViewById(R.id.txt_No_Tip);
        txt_No_Tip.setText(db.GetLabel("No_Tip"));
        txt_2_Doller =  (TextView)rating_Dialog.findViewById(R.id.txt_2_Doller);
        txt_5_Doller =  (TextView)rating_Dialog.findViewById(R.id.txt_5_Doller);
        txt_10_Doller =  (TextView)rating_Dialog.findViewById(R.id.txt_10_Doller);
        txt_Tip_Other =  (TextView)rating_Dialog.findViewById(R.id.txt_Tip_Other);
        edt_Tip_Other =  (EditText) rating_Dialog.findViewById(R.id.edt_Tip_Other);
        txt_Tip_Other.setText(db.GetLabel("Other"));
        edt_Tip_Other.setHint(db.GetLabel("Other"));
        linear_Other_Tip =  (LinearLayout) rating_Dialog.findViewById(R.id.linear_Other_Tip);
        // All five tip options send the clicked view to CalculateTip. The isAdded check skips
        // clicks that arrive once the fragment is detached.
        txt_No_Tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    CalculateTip(v, relative_Tip_Payment);
                }
            }
        });
        txt_2_Doller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    CalculateTip(v, relative_Tip_Payment);
                }
            }
        });
        txt_5_Doller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    CalculateTip(v, relative_Tip_Payment);
                }
            }
        });
        txt_10_Doller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    CalculateTip(v, relative_Tip_Payment);
                }
            }
        });
        txt_Tip_Other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    CalculateTip(v, relative_Tip_Payment);
                }
            }
        });

        check_Fav_Ride.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    text_Fav_Name.setVisibility(View.VISIBLE);
                }
                else
                {
                    text_Fav_Name.setVisibility(View.GONE);
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When TipType is 5, an empty other-tip box blocks submission until an amount is
                // typed or No Tip is chosen.
                if (TipType == 5) {
                    if (edt_Tip_Other.getText().toString().equals("")) {
                        ShowAlert(db.GetLabel("Please_enter_tip_amount_or_choose_No_Tip"));
                        return;
                    }
                }
                // Marking the ride as a favorite requires a name.
                if(check_Fav_Ride.isChecked() && edt_Fav_Name.getText().toString().equals(""))
                {
                    ShowAlert(db.GetLabel("Please_enter_the_favorite_ride_name"));
                    return;
                }
                // The checkbox state and feedback text are read before the dialog is dismissed.
                // After that the vehicle list follows.
                SubmitRatting(check_Fav_Ride, Feedback.getText().toString());
                dismissRating();
                showVehicleListDialog();
            }
        });

        edt_Tip_Other.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals("")) {
                    // This caps the other-tip amount at 100, so typing 250 becomes 100. The
                    // setText call fires this watcher again with "100", which is not above 100, so
                    // the loop stops after one extra pass.
                    if (Integer.parseInt(s.toString()) > 100) {
                        edt_Tip_Other.setText("100");
                    }
                }
            }
        });


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, db.GetLabel("Thank_you_so_much"),Toast.LENGTH_LONG).show();
                dismissRating();
                // Cancel submits nothing. It clears the ride id in memory and in preferences so
                // this ride is not offered for rating again.
                Vars.Static_OBJ.setRideId(0L);
                Support.SetPref(activity, "Pref_Ride_Id", "");
                showVehicleListDialog();

            }
        });

        rating_Dialog.show();
    }

}
