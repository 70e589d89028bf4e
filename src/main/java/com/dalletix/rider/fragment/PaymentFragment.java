/*
 * Shows a payment screen where the rider picks between a card and PayPal, sees the last four
 * digits of the stored card and the credit balance, and saves the choice to the server.
 * onCreateView wires the views and their labels from DBAdapter and picks the starting option from
 * a saved preference. It then fetches the rider with WebServices.AccessRider and, after parsing
 * it, fetches the balance with AccessBalance. The Update button goes through onClick, which checks
 * the card with CardForm and the Stripe Card class and then calls UpdatePaymentMethod; that method
 * fetches the rider again, applies the choice, sends UpdateRider and on success goes to the map.
 * The callbacks share CurrentPaymentOption, NewUser, the card fields, rider and errorMessage, and
 * the progress dialog stays open from each request until its chain ends.
 */
package com.dalletix.rider.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.braintreepayments.cardform.view.CardForm;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.stripe.android.model.Card;

import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * Screen fragment that also acts as the click listener for the Update and Change buttons, telling
 * them apart by view id in onClick.
 */
public class PaymentFragment extends Fragment implements View.OnClickListener {
    private ProgressDialog pDialog;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    /**
     * Filled just before ShowAlert, which shows it and then resets it to an empty string.
     */
    private String errorMessage;
    private LinearLayout cardFormLayout;
    DBAdapter db;
    TextInputLayout text_RiderEmail;
    private Rider rider;
    /**
     * The card fields are filled either from the stored card in the server rider or from the card
     * form when Update is pressed. UpdatePaymentMethod copies them into the rider, and zipcode is
     * only ever set from the form.
     */
    private int month;
    private int year;
    private String cvv;
    private String zipcode;
    private String cardNumber;
    Toolbar toolbar;
    private TextView btnChangeCard;
    private TextView BtnUpdatePayment;
    private TextView txtLastCard;
    TextView txtCreditBalance;
    TextView BtnPayPal;
    TextView BtnStripe;
    TextView lblOrderTruckName;
    LinearLayout linear_Current_Card;
    EditText txtRiderEmail;
    LinearLayout PaymentHeaderLayout;
    TextView TxtOr;
    TextView lblLastCard2;
    ImageView ImgStripe;
    /**
     * True when the server rider has no card number. The Stripe button uses it to show either the
     * current-card row or the empty card form.
     */
    boolean NewUser=false;
    private TextView txtNote;

    /**
     * 0 means card and 1 means PayPal. The value is sent to the server and saved in preferences as
     * the strings "0" or "1".
     */
    int CurrentPaymentOption = 0;
    private CardForm cardForm;
    /**
     * Set in onAttach and used for the map redirect after a successful update, while other calls
     * use getActivity().
     */
    AppCompatActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_paypal_stripe, container, false);

        //Close Keyboard When Click Outside EditText Box
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus()!=null)
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                return true;
            }
        });

        //Init Public Class
        try {
            // If preparing the database fails, the error is logged to the server and setup carries
            // on, and db is still used below for every label.
            db = new DBAdapter(getActivity(), getActivity().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e) {
            Support.SendErrorLogToServer(getActivity(),"android/rider/InitActivity",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        // The application context is cast to AppController and kept globally, so that later calls
        // such as setLastActivity and getRiderId can use it.
        Vars.Static_OBJ = (AppController) getActivity().getApplicationContext();
        Support.GetStaticValues(getActivity());

        //Setup Actionbar
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        final TextView txt_Title = (TextView) toolbar.findViewById(R.id.txt_Title);
        final ImageView img_Notification = (ImageView) toolbar.findViewById(R.id.img_Notification);
        txt_Title.setText(db.GetLabel("Payment"));
        final TextView TxtUnReadNotificationCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
        // The unread badge is hidden at zero and shows the count as text otherwise.
        if (Vars.NotificationUnreadCount==0)
            TxtUnReadNotificationCount.setVisibility(View.GONE);
        else
        {
            TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
            TxtUnReadNotificationCount.setText(Vars.NotificationUnreadCount+"");
        }

        //Init Variable
        img_Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vars.Static_OBJ.setLastActivity("Notification");
                Support.RedirectIntoNotification(getActivity());
            }
        });
        text_RiderEmail = (TextInputLayout)view.findViewById(R.id.text_RiderEmail);
        txtNote = (TextView)view.findViewById(R.id.txtNote);
        lblLastCard2 = (TextView)view.findViewById(R.id.lblLastCard2);
        TxtOr = (TextView)view.findViewById(R.id.TxtOr);
        txtRiderEmail = (EditText)view.findViewById(R.id.txtRiderEmail);
        linear_Current_Card=(LinearLayout)view.findViewById(R.id.linear_Current_Card);
        PaymentHeaderLayout=(LinearLayout)view.findViewById(R.id.PaymentHeaderLayout);
        ImgStripe=(ImageView)view.findViewById(R.id.ImgStripe);
        BtnStripe=(TextView)view.findViewById(R.id.BtnStripe);
        txtCreditBalance = (TextView) view.findViewById(R.id.txtCreditBalance);
        BtnPayPal=(TextView)view.findViewById(R.id.BtnPayPal);
        lblOrderTruckName = (TextView) view.findViewById(R.id.lblOrderTruckName);
        cardFormLayout = (LinearLayout)view.findViewById(R.id.cardFormLayout);
        txtLastCard=(TextView)view.findViewById(R.id.txtLastCard);
        BtnUpdatePayment = (TextView)view.findViewById(R.id.btnConfirmPayment);
        BtnUpdatePayment.setOnClickListener(this);
        btnChangeCard = (TextView)view.findViewById(R.id.btnChangeCard);
        btnChangeCard.setOnClickListener(this);
        txtLastCard=(TextView)view.findViewById(R.id.txtLastCard);

        //Setup Card Form
        cardForm = (CardForm) view.findViewById(R.id.cardForm);
        // All four card fields are required, so cardForm.isValid() in onClick checks number,
        // expiry, CVV and postal code together.
        cardForm.cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .postalCodeRequired(true)
                .actionLabel("Purchase")
                .setup(getActivity());

        // The postal code accepts digits only and shows a Done action, so the keyboard can submit
        // the form.
        cardForm.getPostalCodeEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        cardForm.getPostalCodeEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        cardForm.getPostalCodeEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Done, Next or Search on the postal code hides the keyboard and runs the same
                // path as tapping Update.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT || id == EditorInfo.IME_ACTION_SEARCH) {
                    Support.hideKeyboard(getActivity());
                    BtnUpdatePayment.performClick();
                    return true;
                }
                return false;
            }
        });

        // The note text is replaced only when a translated label exists; otherwise the layout's
        // own text stays.
        if (!db.GetLabel("payment_note").isEmpty())
            txtNote.setText(db.GetLabel("payment_note"));

        //Init Progress Dialog, Alert Dialog and fill static values
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(db.GetLabel("Processing") + "...");
        pDialog.setCancelable(false);
        // This dialog only gets a title here, because ShowAlert builds and shows a new dialog from
        // alertBuilder each time.
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(db.GetLabel("Alert"));
        alertBuilder = new AlertDialog.Builder(getActivity());

        BtnStripe.setText(db.GetLabel("Debit_or_credit_card"));
        txtCreditBalance.setText(db.GetLabel("Credit_Balance"));
        BtnUpdatePayment.setText(db.GetLabel("Update"));
        lblLastCard2.setText("(" + db.GetLabel("Last_four_numbers") + ")");
        TxtOr.setText(db.GetLabel("Or"));
        BtnStripe.setText(db.GetLabel("Debit_or_credit_card"));
        BtnPayPal.setText("Paypal");

        txtLastCard.setText(db.GetLabel("Current_Card") + " #: ");
        btnChangeCard.setText(db.GetLabel("Change"));
        txtRiderEmail.setHint(db.GetLabel("Email"));



        //When Btn Stripe Clicked
        BtnStripe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //If User Has A Stored Card Or Not
                if (!NewUser) linear_Current_Card.setVisibility(View.VISIBLE); //Yes
                else cardFormLayout.setVisibility(View.VISIBLE); //No

                //Set Stripe
                CurrentPaymentOption=0;
                BtnStripe.setBackground(getResources().getDrawable(R.drawable.payment_btn_active));
                BtnStripe.setTextColor(getResources().getColor(R.color.white));
                BtnPayPal.setBackground(getResources().getDrawable(R.drawable.payment_btn_inactive));
                BtnPayPal.setTextColor(getResources().getColor(R.color.gray_txt));
                ImgStripe.setVisibility(View.VISIBLE);
            }
        });

        //When Btn PayPal Clicked
        BtnPayPal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Set PayPal
                CurrentPaymentOption=1;
                ImgStripe.setVisibility(View.GONE);
                linear_Current_Card.setVisibility(View.GONE);
                cardFormLayout.setVisibility(View.GONE);
                BtnPayPal.setBackground(getResources().getDrawable(R.drawable.payment_btn_active));
                BtnPayPal.setTextColor(getResources().getColor(R.color.white));
                BtnStripe.setBackground(getResources().getDrawable(R.drawable.payment_btn_inactive));
                BtnStripe.setTextColor(getResources().getColor(R.color.gray_txt));
            }
        });
        //Show Payment Options according to PayPal Constant
        if (!Vars.PAYPAL_CLIENT_ID.isEmpty()) {
            if (!Support.GetPref(getActivity(),"CurrentPaymentOption").equals("null") && !Support.GetPref(getActivity(),"CurrentPaymentOption").isEmpty() && !Support.GetPref(getActivity(),"CurrentPaymentOption").equals("0"))
                BtnPayPal.performClick();
            else {
                BtnStripe.performClick();
                cardFormLayout.setVisibility(View.GONE);
            }

        }
        else {
            cardFormLayout.setVisibility(View.VISIBLE);
            PaymentHeaderLayout.setVisibility(View.GONE);
            linear_Current_Card.setVisibility(View.VISIBLE);
            ImgStripe.setVisibility(View.VISIBLE);
            CurrentPaymentOption=0;
            BtnStripe.setBackground(getResources().getDrawable(R.drawable.payment_btn_active));
            BtnStripe.setTextColor(getResources().getColor(R.color.white));
            BtnPayPal.setBackground(getResources().getDrawable(R.drawable.payment_btn_inactive));
            BtnPayPal.setTextColor(getResources().getColor(R.color.gray_txt));
        }

        //Access Rider on Server To Get Rider Details
        showProgressDialog();
        WebServices.AccessRider(getActivity(), new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    //Json Deserialization Using Gson
                    Gson gson = new Gson();
                    Type type = new TypeToken<Rider>() {}.getType();
                    // Replaces the field with the server copy, which the visibility choices below
                    // and the UpdatePaymentMethod overlay depend on.
                    rider = gson.fromJson(jsonObject.toString(), type);

                    lblOrderTruckName.setText(rider.FullName);
                    txtRiderEmail.setText(rider.Email);
                    // A null card number is turned into an empty string so that length() and
                    // NewUser can be computed without a null check.
                    if(rider.CardNumber==null)rider.CardNumber="";
                    int length = rider.CardNumber.length();
                    NewUser = length==0;

                    if (length!=0) {
                        // Shows the last four digits: "4242424242424242" has length 16, so
                        // substring(12) gives "4242". A shorter value such as "123" gives max(0,
                        // -1) = 0 and is shown whole.
                        String LastFour = rider.CardNumber.substring(Math.max(0, length - 4));
                        txtLastCard.setText(db.GetLabel("Current_Card") + " #: " + LastFour);
                    }

                    // Three layouts: a saved option other than "0" hides all card views; otherwise
                    // a stored card shows its last-digits text; with no card, the empty form is
                    // shown.
                    if (rider.CurrentPaymentOption!=null && !rider.CurrentPaymentOption.equals("0")) {
                        btnChangeCard.setVisibility(View.GONE);
                        txtLastCard.setVisibility(View.GONE);
                        text_RiderEmail.setVisibility(View.GONE);
                        cardFormLayout.setVisibility(View.GONE);
                        linear_Current_Card.setVisibility(View.GONE);
                        lblOrderTruckName.setVisibility(View.VISIBLE);
                        txtRiderEmail.setVisibility(View.VISIBLE);
                    }
                    else if (length!=0){
                        txtLastCard.setVisibility(View.VISIBLE);
                        text_RiderEmail.setVisibility(View.GONE);
                    }
                    else {
                        btnChangeCard.setVisibility(View.GONE);
                        txtLastCard.setVisibility(View.GONE);
                        text_RiderEmail.setVisibility(View.GONE);
                        cardFormLayout.setVisibility(View.VISIBLE);
                        linear_Current_Card.setVisibility(View.GONE);
                        lblOrderTruckName.setVisibility(View.VISIBLE);
                        txtRiderEmail.setVisibility(View.VISIBLE);
                    }

                    // With no PayPal id, the form is always shown and Change is hidden. Otherwise,
                    // a stored card is copied into the card fields, so that Update can check and
                    // resend it without anything being typed.
                    if (Vars.PAYPAL_CLIENT_ID.isEmpty()) {
                        btnChangeCard.setVisibility(View.GONE);
                        cardFormLayout.setVisibility(View.VISIBLE);
                    }
                    else if (!NewUser) {
                        cardFormLayout.setVisibility(View.GONE);
                        cardNumber = rider.CardNumber;
                        month = rider.ExpirationMonth;
                        year = rider.ExpirationYear;
                        cvv = String.valueOf(rider.CVV);
                    }


                    // The balance is requested only after the rider has been parsed, and it closes
                    // the progress dialog itself.
                    WebServices.AccessBalance(getActivity(), new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            try {
                                // The balance string is turned into a number and shown with two
                                // decimals; for example "12.5" becomes "$ 12.50".
                                txtCreditBalance.setText(db.GetLabel("Credit_Balance") + ": " + String.format("$ %.2f", Support.StringToDouble(jsonObject.getString("balance"))));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Support.SendErrorLogToServer(getActivity(), "android/rider/PaymentFragment", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                            hideProgressDialog();
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // A timeout shows a retry alert; any other error closes the dialog and
                            // quietly hides the balance text.
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                                hideProgressDialog();
                            } else {
                                hideProgressDialog();
                                txtCreditBalance.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (JsonParseException ex) {
                    ShowAlert();
                    Log.e("errorGetCardType", ex.toString());
                    Support.SendErrorLogToServer(getActivity(),"android/rider/PaymentwithPaypalStripeFragment/AccessRider",ex,Thread.currentThread().getStackTrace()[2].getLineNumber());
                }

            }

            @Override
            public void onError(VolleyError volleyError) {
                // A timeout gets its own translated message; other errors are turned into text by
                // Support.CatchVolleyError and shown by ShowAlert.
                if (volleyError instanceof TimeoutError) {
                    Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = Support.CatchVolleyError(volleyError);
                    ShowAlert();
                }
            }
        });






        return view;

    }

    /**
     * Checking isShowing first makes repeated show or hide calls from nested callbacks harmless.
     */
    private void showProgressDialog() { //Function to Show Progress Dialog
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {  //Function to Hide Progress Dialog
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Closes the progress dialog, builds a new alert from the shared builder with the current
     * errorMessage, and then clears the message so a later alert starts empty.
     */
    public void ShowAlert() // Show Alert View
    {
        hideProgressDialog();
        alertBuilder.setTitle(db.GetLabel("Alert"));
        alertBuilder.setMessage(errorMessage);
        alertBuilder.setPositiveButton(db.GetLabel("Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
        errorMessage = "";
    }

    /**
     * Only passes the change to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirmPayment: //When Update Payment Method Clicked
                if (CurrentPaymentOption == 0) { // Stripe Card Validation
                    // Form values are read only when something was typed in the card number field;
                    // otherwise the fields keep the stored card loaded by AccessRider.
                    if (cardForm.getCardEditText().length()>0) {

                        if (!cardForm.isValid()) {
                            errorMessage = db.GetLabel("Card_number_invalid");
                            ShowAlert();
                            return;
                        }
                        cardNumber = cardForm.getCardNumber();
                        // The month is parsed with Short.parseShort and the year through
                        // Support.StringToInteger, both from the form's expiry strings.
                        month = Short.parseShort(cardForm.getExpirationMonth());
                        year = Support.StringToInteger(cardForm.getExpirationYear());
                        cvv = cardForm.getCvv();
                        zipcode = cardForm.getPostalCode();
                    }

                    // The Stripe Card is built from whichever source filled the fields. It is
                    // checked in order for number, CVC and then the whole card, and the first
                    // failure shows its own label and stops.
                    Card card = new Card(cardNumber, month, year, cvv);

                    if (!card.validateNumber()) {
                        errorMessage = db.GetLabel("Card_number_invalid");
                        ShowAlert();
                        return;
                    }

                    if (!card.validateCVC()) {
                        errorMessage = db.GetLabel("Cvc_invalid");
                        ShowAlert();
                        return;
                    }


                    if (!card.validateCard()) {
                        errorMessage = db.GetLabel("Payment_invalid");
                        ShowAlert();
                        return;
                    }

                    //If Stripe Card Ok, Call UpdatePaymentMethod Function
                    UpdatePaymentMethod();
                }

                // If PayPal Option, Call UpdatePaymentMethod Function
                else {
                    // The PayPal option has no local checks and goes straight to the update.
                    UpdatePaymentMethod();
                }
                break;
            // Opens the card form, so the next Update uses the newly typed card.
            case R.id.btnChangeCard:
                cardFormLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Fetches the rider again so the update is based on the server's current record. Card fields
     * are applied only for the card option, and the option is always applied.
     */
    public void UpdatePaymentMethod() { //Update Payment Method
        showProgressDialog();

        WebServices.AccessRider(getActivity(),new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The progress dialog is already open, so only its message is changed for the save
                // step.
                pDialog.setMessage(db.GetLabel("Please_wait")); //Set Progress Dialog Text

                //Json Deserialization using Gson
                Gson gson = new Gson();
                Type type = new TypeToken<Rider>() {}.getType();
                rider = gson.fromJson(jsonObject.toString(), type);

                if (CurrentPaymentOption==0) {
                    rider.CardNumber = cardNumber;
                    rider.ExpirationMonth = (short) month;
                    rider.ExpirationYear = year;
                    rider.CVV = cvv;
                    rider.ZipCode = zipcode;
                }

                // The option is saved to preferences before the network check, so onCreateView
                // reads the new choice next time even if the save is not sent.
                rider.CurrentPaymentOption=CurrentPaymentOption+""; //Set Payment Method and store it in preferences
                Support.SetPref(getActivity(),"CurrentPaymentOption",CurrentPaymentOption+"");

                // With no network, the dialog closes and UpdateRider is not sent.
                if(Support.IsNetworkNotConnected(getActivity())) {
                    hideProgressDialog();
                    return;
                }

                WebServices.UpdateRider(getActivity(), rider, new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // IsPaymentConfigured is "true" for PayPal, and for the card option only
                        // when cardNumber is not null.
                        if (CurrentPaymentOption==0) {
                            if (cardNumber != null) {
                                Support.SetPref(getActivity(), "IsPaymentConfigured", "true");
                            } else {
                                Support.SetPref(getActivity(), "IsPaymentConfigured", "false");
                            }
                        }
                        else Support.SetPref(getActivity(), "IsPaymentConfigured", "true");

                        // Reports the event to the server with the rider id and email from the
                        // global AppController.
                        Support.SendOccurrenceToServer(getActivity(),31, Vars.Static_OBJ.getRiderId(),Vars.Static_OBJ.getEmail());
                        Toast.makeText(getActivity(), db.GetLabel("Mean_of_payment_success"), Toast.LENGTH_LONG).show();
                        hideProgressDialog();


                        // Uses the activity saved in onAttach for the redirect to the map screen.
                        Support.RedirectToMap(activity);

                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        if (volleyError instanceof TimeoutError) {
                            Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                            hideProgressDialog();
                        } else {
                            Log.e("errorSaveDriver", volleyError.toString());
                            errorMessage = Support.CatchVolleyError(volleyError);
                            ShowAlert();
                        }
                    }
                });

            }

            @Override
            public void onError(VolleyError volleyError) {
                // Same error handling as the update call: a timeout closes the dialog with a retry
                // alert, and other errors go through ShowAlert.
                if (volleyError instanceof TimeoutError) {
                    Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    Log.e("errorGetRider", volleyError.toString());
                    errorMessage = Support.CatchVolleyError(volleyError);
                    ShowAlert();
                }
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an AppCompatActivity; any other context makes it throw
        // a ClassCastException.
        activity = (AppCompatActivity)context;
    }
}
