/*
 * Lets a rider pick card or PayPal payment, shows the fare to pay after credit and promo
 * adjustments, and saves the choice to the rider profile on the server. onCreate fills every
 * visible text from labels in the local DBAdapter and selects the starting option from the stored
 * "CurrentPaymentOption" preference. It then chains two calls: AccessRider loads the saved card,
 * and only after that AccessBalance loads the credit balance. State is shared through the
 * application object Vars.Static_OBJ (payment, original, credit and discount amounts, PayPal extra
 * percent, promo code) and through fields such as CurrentPaymentOption, rider and the card fields.
 * Confirming validates the card when the card option is chosen, then UpdatePaymentMethod refetches
 * the rider, overwrites its payment fields, posts it, and finishes with the rider as the activity
 * result.
 */
package com.dalletix.rider.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class PaymentMethodActivity extends AppCompatActivity implements View.OnClickListener {
    DBAdapter db;
    ImageView ImgStripe;
    Toolbar toolbar;
    LinearLayout linear_Current_Card;
    LinearLayout LinearBalance;
    TextView lblAmount, lblAmountFare;
    TextView txtCreditBalance, txtCreditAmountFare;
    TextView BtnStripe, BtnPayPal, BtnApplyPromoCode,  TxtChoosePaymentOption,TxtOr,TxtPromoCode;
    EditText EdtPromoCode;
    /**
     * Credit balance read from AccessBalance; set back to 0 when that call fails with an error
     * other than a timeout.
     */
    double CreditOrDebitBalance = 0;
    /**
     * Selected option: 0 for card, 1 for PayPal. Set by the two option button listeners, sent to
     * the server as "0" or "1" and kept in the "CurrentPaymentOption" preference.
     */
    int CurrentPaymentOption = 0;
    private ProgressDialog pDialog;
    /**
     * Compared with "Map" in onOptionsItemSelected to decide which last-activity tag to record.
     */
    private String Location = "Map";
    private TextView btnConfirmPayment,btnChangeCard;
    private AlertDialog alertDialog;
    private TextView lblLastCard2;
    private TextView txtLastCard;
    private Rider rider;
    /**
     * Message shown by ShowAlert, which resets it to an empty string after showing it.
     */
    private String errorMessage;
    private AlertDialog.Builder alertBuilder;
    /**
     * Base for the promo discount: the payment amount taken in onCreate, or the stored discount
     * amount once a promo is restored from the application object.
     */
    double amount;
    private CardForm cardForm;
    /**
     * Card values handed to the Card check on confirm; they come from the saved rider card, or
     * from the card form when the user typed a number.
     */
    private String cardNumber, cvv;
    private int month, year;

    private TextView lblAmountDiscount;

    /**
     * Only filled from the card form, so it stays null when the saved card is reused.
     */
    private String zipcode;
    private LinearLayout cardFormLayout;



    public PaymentMethodActivity() {
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_with_paypal_stripe);
        // The application object must be assigned before any getter or setter on Vars.Static_OBJ
        // below runs.
        Vars.Static_OBJ = (AppController) getApplicationContext();
        Support.GetStaticValues(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
     try {
            // The label database must be prepared before the first GetLabel call, because every
            // title, hint and button text comes from it.
            db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
     }catch (Exception ex){
         // The failure is reported along with the caller's line number, and setup carries on.
         Support.SendErrorLogToServer(getApplicationContext(),"android/rider/PaymentMethodActivity",ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
     }
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_Title);
        ImageView imgNotification = (ImageView) toolbar.findViewById(R.id.img_Notification);
        txtTitle.setText(db.GetLabel("Change_Payment_Option"));
        TextView txtUnReadNotificationCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
        imgNotification.setVisibility(View.GONE);
        txtUnReadNotificationCount.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow behaves like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        linear_Current_Card = (LinearLayout) findViewById(R.id.linear_Current_Card);
        LinearBalance = (LinearLayout) findViewById(R.id.LinearBalance);
        ImgStripe = (ImageView) findViewById(R.id.ImgStripe);

        lblAmount = (TextView) findViewById(R.id.lblAmount);
        TxtOr = (TextView) findViewById(R.id.TxtOr);
        TxtPromoCode = (TextView) findViewById(R.id.TxtPromoCode);
        txtCreditBalance = (TextView) findViewById(R.id.txtCreditBalance);
        txtCreditAmountFare = (TextView) findViewById(R.id.txtCreditAmountFare);
        BtnStripe = (TextView) findViewById(R.id.BtnStripe);
        BtnPayPal = (TextView) findViewById(R.id.BtnPayPal);
        lblAmountFare = (TextView) findViewById(R.id.lblAmountFare);
        BtnApplyPromoCode = (TextView) findViewById(R.id.BtnApplyPromoCode);
        EdtPromoCode = (EditText) findViewById(R.id.EdtPromoCode);
        TxtChoosePaymentOption = (TextView) findViewById(R.id.TxtChoosePaymentOption);

        cardFormLayout = (LinearLayout) findViewById(R.id.cardFormLayout);

        txtLastCard = (TextView) findViewById(R.id.txtLastCard);
        lblLastCard2 = (TextView) findViewById(R.id.lblLastCard2);
        lblAmountDiscount = (TextView) findViewById(R.id.lblAmountDiscount);
        lblAmountDiscount.setVisibility(View.GONE);
        btnConfirmPayment = (TextView) findViewById(R.id.btnConfirmPayment);
        btnConfirmPayment.setOnClickListener(this);
        btnChangeCard = (TextView) findViewById(R.id.btnChangeCard);
        btnChangeCard.setOnClickListener(this);


        txtLastCard.setText(db.GetLabel("Current_Card")+" #: ") ;
        txtCreditBalance.setText(db.GetLabel("Credit_Balance")) ;
        lblLastCard2.setText(db.GetLabel("Last_four_numbers")) ;
        btnConfirmPayment.setText(db.GetLabel("Update")) ;
        lblAmount.setText(db.GetLabel("Amount")+": ") ;
        TxtChoosePaymentOption.setText(db.GetLabel("Choose_Payment_Option")) ;
        BtnStripe.setText(db.GetLabel("Debit_or_credit_card")) ;
        TxtOr.setText(db.GetLabel("Or")) ;
        btnChangeCard.setText(db.GetLabel("Change")) ;
        BtnApplyPromoCode.setText(db.GetLabel("Apply")) ;
        EdtPromoCode.setHint(db.GetLabel("Promo_Code")) ;

        // Snapshot of the amount to pay, used later as the base for a promo discount.
        amount = Vars.Static_OBJ.getPaymentAmount();

        //Stripe Form Elements
        cardForm = (CardForm) findViewById(R.id.cardForm);
        // All four fields are required, so cardForm.isValid() in onClick fails unless number,
        // expiry, CVV and postal code are all filled in.
        cardForm.cardRequired(true).expirationRequired(true).cvvRequired(true).postalCodeRequired(true).actionLabel("Purchase").setup(PaymentMethodActivity.this);
        // Numeric keypad for the postal code, with Done as its keyboard action.
        cardForm.getPostalCodeEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        cardForm.getPostalCodeEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        cardForm.getPostalCodeEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next or Search on the postal code field hides the keyboard and runs the
                // same confirm path as the Update button, validation included.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Support.hideKeyboard(PaymentMethodActivity.this);
                    btnConfirmPayment.performClick();
                    return true;
                }
                return false;
            }
        });



        // One shared dialog for every network call; it cannot be cancelled by the user, so each
        // callback path has to hide it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(db.GetLabel("Processing") + "...");
        pDialog.setCancelable(false);//false means cannot cancel by user but it will be dismissed by  hideProgressDialog();
        alertDialog = new AlertDialog.Builder(PaymentMethodActivity.this).create();
        alertDialog.setTitle(db.GetLabel("Alert"));
        // Kept and reused by ShowAlert for every error dialog.
        alertBuilder = new AlertDialog.Builder(PaymentMethodActivity.this);


        // Card option: the PayPal extra percent is reset to 0, so the fare shown equals the
        // payment amount (20.0 shows "$ 20.00"). The saved card panel is shown only when a loaded
        // rider has a card number; otherwise the entry form is shown.
        BtnStripe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vars.Static_OBJ.setPaypalEstimateExtraPercent(0.0);
                double amount1 = Vars.Static_OBJ.getPaymentAmount();

                ImgStripe.setVisibility(View.VISIBLE);
                // Fare = amount + amount × percent / 100; with the percent just set to 0 this
                // leaves the amount unchanged.
                double actualFare = amount1 + (Vars.Static_OBJ.getPaypalEstimateExtraPercent() * amount1) / 100;

                // Card is option 0, which onClick treats as requiring card validation.
                CurrentPaymentOption = 0;

                lblAmountFare.setText(String.format("$ %.2f", actualFare));
                // rider is still null when this runs through performClick during onCreate, so the
                // form shows until AccessRider returns and the balance callback redoes this
                // choice.
                if(rider != null && rider.CardNumber != null) {
                    linear_Current_Card.setVisibility(View.VISIBLE);
                    cardFormLayout.setVisibility(View.GONE);
                }
                else {
                    linear_Current_Card.setVisibility(View.GONE);
                    cardFormLayout.setVisibility(View.VISIBLE);
                }
                //for stripe button
                BtnStripe.setBackground(getResources().getDrawable(R.drawable.payment_btn_active));
                BtnStripe.setTextColor(getResources().getColor(R.color.white));
                //for paypal button
                BtnPayPal.setBackground(getResources().getDrawable(R.drawable.payment_btn_inactive));
                BtnPayPal.setTextColor(getResources().getColor(R.color.gray_txt));
            }
        });

        // PayPal option: the extra percent is read from the "PaypalEstimateExtraPercent"
        // preference and added to the fare, and both card panels are hidden.
        BtnPayPal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CurrentPaymentOption = 1;

                ImgStripe.setVisibility(View.GONE);
                Vars.Static_OBJ.setPaypalEstimateExtraPercent(Support.StringToDouble(Support.GetPref(getApplicationContext(), "PaypalEstimateExtraPercent")));
                double amount1 = Vars.Static_OBJ.getPaymentAmount();

                // Example: amount 20.0 and percent 5 give 20 + (5 × 20) / 100 = 21.0, shown as "$
                // 21.00".
                double actualFare = amount1 + (Vars.Static_OBJ.getPaypalEstimateExtraPercent() * amount1) / 100;

                lblAmountFare.setText(String.format("$ %.2f", actualFare));
                linear_Current_Card.setVisibility(View.GONE);
                cardFormLayout.setVisibility(View.GONE);

                //for paypal button
                BtnPayPal.setBackground(getResources().getDrawable(R.drawable.payment_btn_active));
                BtnPayPal.setTextColor(getResources().getColor(R.color.white));
                //for stripe button
                BtnStripe.setBackground(getResources().getDrawable(R.drawable.payment_btn_inactive));
                BtnStripe.setTextColor(getResources().getColor(R.color.gray_txt));

            }
        });


        // Any stored option other than "null", empty or "0" starts on PayPal; otherwise card.
        // performClick runs the listeners set above, so both listeners must be registered before
        // this line.
        if (!Support.GetPref(getApplicationContext(), "CurrentPaymentOption").equals("null") && !Support.GetPref(getApplicationContext(), "CurrentPaymentOption").isEmpty() && !Support.GetPref(getApplicationContext(), "CurrentPaymentOption").equals("0"))
            BtnPayPal.performClick();
        else
            BtnStripe.performClick();


        // An empty promo field only shows an error; otherwise the keyboard is hidden and the code
        // is checked with the server.
        BtnApplyPromoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!EdtPromoCode.getText().toString().isEmpty()) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(EdtPromoCode.getWindowToken(), 0);
                    IsPromoCodeValid(EdtPromoCode.getText().toString());
                } else
                    EdtPromoCode.setError(db.GetLabel("Enter_promo_code"));
            }
        });



        // With no network the rider and balance are not loaded and the progress dialog is never
        // shown.
        if (Support.IsNetworkNotConnected(PaymentMethodActivity.this))
            return;

        // Hidden again by the balance callback, by a timeout, or by ShowAlert.
        showProgressDialog();
        WebServices.AccessRider(PaymentMethodActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<Rider>() {
                    }.getType();
                    // Gson maps the server JSON onto the Rider model.
                    rider = gson.fromJson(result.toString(), type);
                    if (rider.CardNumber != null) {
                        int stringLength = rider.CardNumber.length();
                        // Keeps the last four characters, so "4242424242424242" shows as "4242"; a
                        // card number shorter than four characters cannot pass this step.
                        String str2 = rider.CardNumber.substring(stringLength - 4);
                        String str1 = db.GetLabel("Current_Card")+" #: <B>"+str2 +"</B>";
                        txtLastCard.setText(Html.fromHtml(str1));

                        // The saved card is copied into the fields so confirming without typing a
                        // new number validates and resends that card.
                        cardNumber = rider.CardNumber;
                        month = rider.ExpirationMonth;
                        year = rider.ExpirationYear;
                        cvv = String.valueOf(rider.CVV);


                    }
                    else {
                        linear_Current_Card.setVisibility(View.GONE);
                        cardFormLayout.setVisibility(View.VISIBLE);
                    }


                    // The balance is requested only after the rider is parsed, so rider is set
                    // when this callback checks rider.CardNumber.
                    WebServices.AccessBalance(PaymentMethodActivity.this, new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {

                            try {
                                CreditOrDebitBalance = Support.StringToDouble(result.getString("balance"));

                                txtCreditAmountFare.setText(String.format("$ %.2f", CreditOrDebitBalance));
                                Vars.Static_OBJ.setCreditCurrentBalance(CreditOrDebitBalance);

                                // Credit covers the trip only when the balance is at least twice
                                // the original amount. Example: original 15.0 and balance 30.0 set
                                // payment 0.0 and credit 15.0, and show "$ 30.00 (-$ 15.00)", with
                                // promo entry disabled; a balance of 29.99 sets credit to 0.0 and
                                // leaves payment unchanged.
                                if (CreditOrDebitBalance >= Vars.Static_OBJ.getOriginalAmount()*2) {

                                    EdtPromoCode.setEnabled(false);
                                    BtnApplyPromoCode.setEnabled(false);
                                    Vars.Static_OBJ.setPaymentAmount(0.0);
                                    Vars.Static_OBJ.setCreditAmount(Vars.Static_OBJ.getOriginalAmount());
                                    txtCreditAmountFare.setText(String.format("$ %.2f", CreditOrDebitBalance) + " (-" + String.format("$ %.2f", Vars.Static_OBJ.getOriginalAmount()) + ")");


                                } else {
                                    Vars.Static_OBJ.setCreditAmount(0.0);
                                }
                                // The fare is recomputed after payment may have been set to 0,
                                // using the current extra percent (0 for card, the stored percent
                                // for PayPal).
                                double amount1 = Vars.Static_OBJ.getPaymentAmount();
                                double actualFare1 = amount1 + (Vars.Static_OBJ.getPaypalEstimateExtraPercent() * amount1) / 100;
                                lblAmountFare.setText(String.format("$ %.2f", actualFare1));
                                hideProgressDialog();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Support.SendErrorLogToServer(PaymentMethodActivity.this,"android/rider/PaymentActivity",ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }

                            // A promo applied earlier is restored from the application object;
                            // this runs even if reading the balance threw above.
                            if (Vars.Static_OBJ.isPromoCodeApplied()) {
                                TxtPromoCode.setVisibility(View.VISIBLE);
                                // amount becomes the already discounted value, so it is not
                                // discounted again here.
                                amount = Vars.Static_OBJ.getDiscountAmount();
                                lblAmountDiscount.setVisibility(View.VISIBLE);
                                lblAmountDiscount.setText(String.format("$ %.2f", Vars.Static_OBJ.getDiscountAmount()));
                                EdtPromoCode.setText(Vars.Static_OBJ.getPromoCode());
                                EdtPromoCode.setEnabled(false);
                                BtnApplyPromoCode.setEnabled(false);
                                TxtPromoCode.setText(db.GetLabel("Promo_code_applied_successfully"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.greenButton));
                            }


                            // Panel visibility is decided again now that the rider's card is
                            // known, since the first choice ran with rider still null.
                            if (CurrentPaymentOption == 0) {
                                if (rider.CardNumber != null) {
                                    linear_Current_Card.setVisibility(View.VISIBLE);
                                    cardFormLayout.setVisibility(View.GONE);
                                }
                                else {
                                    linear_Current_Card.setVisibility(View.GONE);
                                    cardFormLayout.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                linear_Current_Card.setVisibility(View.GONE);
                                cardFormLayout.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // On timeout only an alert is shown; the promo restore and fare
                            // refresh below are skipped.
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(PaymentMethodActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                hideProgressDialog();
                            } else {
                                // Other balance errors fall back to no credit: the promo is
                                // restored, the fare recomputed, the balance row hidden and the
                                // balance set to 0.
                                if (Vars.Static_OBJ.isPromoCodeApplied()) {
                                    TxtPromoCode.setVisibility(View.VISIBLE);
                                    amount = Vars.Static_OBJ.getDiscountAmount();
                                    lblAmountDiscount.setVisibility(View.VISIBLE);
                                    lblAmountDiscount.setText(String.format("$ %.2f", Vars.Static_OBJ.getDiscountAmount()));
                                    EdtPromoCode.setText(Vars.Static_OBJ.getPromoCode());
                                    EdtPromoCode.setEnabled(false);
                                    BtnApplyPromoCode.setEnabled(false);
                                    TxtPromoCode.setText(db.GetLabel("Promo_code_applied_successfully"));
                                    TxtPromoCode.setTextColor(getResources().getColor(R.color.greenButton));
                                }
                                double amount1 = Vars.Static_OBJ.getPaymentAmount();
                                double actualFare1 = amount1 + (Vars.Static_OBJ.getPaypalEstimateExtraPercent() * amount1) / 100;
                                lblAmountFare.setText(String.format("$ %.2f", actualFare1));

                                Vars.Static_OBJ.getPaymentAmount();
                                LinearBalance.setVisibility(View.GONE);
                                CreditOrDebitBalance = 0;
                                hideProgressDialog();
                            }

                        }
                    });

                } catch (JsonParseException ex) {

                    // ShowAlert hides the progress dialog, so a bad rider payload does not leave
                    // the screen blocked.
                    ShowAlert();
                    Log.e("errorGetCardType", ex.toString());
                    Support.SendErrorLogToServer(PaymentMethodActivity.this,"android/rider/Payment/AccessRider",ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }

            }

            @Override
            public void onError(VolleyError error) {
                // A timeout shows the timeout label; any other error shows the text built by
                // CatchVolleyError.
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(PaymentMethodActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });
    }

    /**
     * Show progress dialog.
     */
    private void showProgressDialog() {
        // Both helpers check isShowing first, so nested callbacks can call them repeatedly without
        // harm.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Hide progress dialog.
     */
    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }


    /**
     * Any touch that no child view consumes hides the soft keyboard; returning true marks the
     * event as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //hide keyboard
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item opens MenuPageActivity; the last-activity tag becomes "Payment" when
        // Location is "Map" and "PaymentSchedule" otherwise.
        Intent intent = new Intent(PaymentMethodActivity.this, MenuPageActivity.class);
        if (Location.equalsIgnoreCase("Map"))
            Vars.Static_OBJ.setLastActivity("Payment");
        else
            Vars.Static_OBJ.setLastActivity("PaymentSchedule");
        startActivity(intent);

        return true;
    }

    /**
     * Hides the progress dialog, then builds a new dialog from the shared builder with the current
     * errorMessage.
     */
    public void ShowAlert() {

        hideProgressDialog();

        alertBuilder.setTitle(db.GetLabel("Alert"));
        alertBuilder.setMessage(errorMessage);
        // Reusing the builder replaces the previous positive button instead of adding another.
        alertBuilder.setPositiveButton(db.GetLabel("Ok"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog = alertBuilder.create();
        alertDialog.show();
        // Cleared so a later alert does not repeat an old message.
        errorMessage = "";
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    //for apply promo code
    public void IsPromoCodeValid(String PromoCode) {
        // The server reply decides the outcome: a "result" key means the code was refused, and no
        // "result" key means it was accepted with a "Discount" percentage.
        showProgressDialog();
        WebServices.IsCouponCodeValid(PaymentMethodActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    hideProgressDialog();
                    TxtPromoCode.setVisibility(View.VISIBLE);
                    if (result.has("result")) {

                        String myText1 = result.getString("result");
                        // "-1" means invalid, "-2" already used and "0" expired; any other value
                        // leaves TxtPromoCode visible with whatever text it had.
                        switch (myText1){
                            case "-1":
                                Log.e("code: " + myText1, "invalid code");
                                    TxtPromoCode.setText(db.GetLabel("Invalid_code_try_another"));
                                    TxtPromoCode.setTextColor(getResources().getColor(R.color.red));

                                break;
                            case "-2":
                                Log.e("code: " + myText1, "already used");
                                   TxtPromoCode.setText(db.GetLabel("Promo_code_already_used"));
                                   TxtPromoCode.setTextColor(getResources().getColor(R.color.red));


                                break;
                            case "0":
                                Log.e("code: " + myText1, "Promo code is expired");
                                   TxtPromoCode.setText(db.GetLabel("Promo_code_expired"));
                                   TxtPromoCode.setTextColor(getResources().getColor(R.color.red));


                                break;
                        }

                    }
                    else {
                        // getDouble throws if "Discount" is missing, which lands in the catch
                        // below and hides the message.
                        double discount_value = result.getDouble("Discount");
                        Log.e("Discount: ", result.toString());

                        // Percent discount on amount: 20.0 with Discount 10 gives 20 − (20 × 10) /
                        // 100 = 18.0, shown as "$ 18.00". lblAmountFare is not updated here.
                        amount = amount - ((amount * discount_value) / 100);
                        Vars.Static_OBJ.setDiscount(discount_value);
                        Vars.Static_OBJ.setDiscountAmount(amount);
                        Vars.Static_OBJ.setPromoCode(PromoCode);
                        lblAmountDiscount.setVisibility(View.VISIBLE);
                        lblAmountDiscount.setText(String.format("$ %.2f", Vars.Static_OBJ.getDiscountAmount()));
                        EdtPromoCode.setEnabled(false);
                        BtnApplyPromoCode.setEnabled(false);
                        TxtPromoCode.setText(db.GetLabel("Promo_code_applied_successfully"));
                        // The applied flag lets onCreate's balance callbacks restore this promo
                        // the next time the screen opens.
                        Vars.Static_OBJ.setPromoCodeApplied(true);
                        TxtPromoCode.setTextColor(getResources().getColor(R.color.greenButton));

                    }
                } catch (Exception ex) {

                    ex.printStackTrace();
                    TxtPromoCode.setVisibility(View.GONE);
                    Support.SendErrorLogToServer(PaymentMethodActivity.this,"android/rider/PaymentActivity",ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
            @Override
            public void onError(VolleyError error) {
                // The dialog is hidden before either alert path.
                hideProgressDialog();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(PaymentMethodActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                } else {
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        }, PromoCode);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnConfirmPayment:
                if (CurrentPaymentOption == 0) {
                    // A number typed in the form replaces the saved card; with the form empty, the
                    // card values loaded by AccessRider are checked instead.
                    if (cardForm.getCardEditText().length() > 0) {
                        if (!cardForm.isValid()) {
                            errorMessage = db.GetLabel("Card_number_invalid");
                            ShowAlert();
                            return;
                        } else {
                            cardNumber = cardForm.getCardNumber();
                            // Short.parseShort throws on a non-numeric month, so this relies on
                            // isValid having passed first.
                            month = Short.parseShort(cardForm.getExpirationMonth());
                            year = Support.StringToInteger(cardForm.getExpirationYear());
                            cvv = cardForm.getCvv();
                            zipcode = cardForm.getPostalCode();
                        }
                    }
                    // The checks run in order: number, then CVC, then the whole card including
                    // expiry; the first one that fails shows its label and stops the update.
                    Card card = new Card(cardNumber, month, year, cvv);
                    if (!card.validateNumber()) {
                        errorMessage = db.GetLabel("Card_number_invalid");
                        ShowAlert();
                        return;
                    } else if (!card.validateCVC()) {
                        errorMessage = db.GetLabel("Cvc_invalid");
                        ShowAlert();
                        return;
                    } else if (!card.validateCard()) {
                        errorMessage = db.GetLabel("Payment_invalid");
                        ShowAlert();
                        return;
                    } else {
                        UpdatePaymentMethod();
                    }
                }
                else {
                    // PayPal needs no card details, so it goes straight to the update.
                    UpdatePaymentMethod();
                }
                break;
            case R.id.btnChangeCard:
                // Shows the entry form while the current card panel stays visible.
                cardFormLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The rider is fetched again so the update sends the server's current copy with only the
     * payment fields changed.
     */
    public void UpdatePaymentMethod() {
        showProgressDialog();
        WebServices.AccessRider(PaymentMethodActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // This message is a fixed English string and does not come from the label
                // database.
                pDialog.setMessage("Please wait");
                Gson gson = new Gson();
                Type type = new TypeToken<Rider>() {
                }.getType();
                rider = gson.fromJson(result.toString(), type);
                // Card details are written only for the card option; choosing PayPal keeps
                // whatever card is already on record.
                if (CurrentPaymentOption == 0) {
                    rider.CardNumber = cardNumber;
                    rider.ExpirationMonth = (short) month;
                    rider.ExpirationYear = year;
                    rider.CVV = cvv;
                    rider.ZipCode = zipcode;
                }
                // The option is stored as "0" or "1" both on the rider and in the preference that
                // onCreate reads to pick the starting button.
                rider.CurrentPaymentOption = CurrentPaymentOption + "";
                Support.SetPref(getApplicationContext(), "CurrentPaymentOption", CurrentPaymentOption + "");
                // When the network check fails, the method returns here before UpdateRider is
                // called.
                if (Support.IsNetworkNotConnected(PaymentMethodActivity.this))
                    return;

                WebServices.UpdateRider(PaymentMethodActivity.this, rider, new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // A "RiderId" key in the reply counts as success; a reply without it
                        // changes nothing on screen.
                        if (result.has("RiderId")) {

                                // IsPaymentConfigured is "true" for PayPal or for a card option
                                // with a number, and "false" for a card option with no number.
                                if(CurrentPaymentOption == 0){
                                    if(cardNumber!=null)
                                        Support.SetPref(getApplicationContext(), "IsPaymentConfigured","true");
                                    else
                                        Support.SetPref(getApplicationContext(), "IsPaymentConfigured","false");
                                }else {
                                    Support.SetPref(getApplicationContext(), "IsPaymentConfigured", "true");
                                }

                            // The updated rider goes back to the caller in the result intent, and
                            // the screen closes.
                            Intent intent = new Intent();
                            intent.putExtra("rider", rider);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A timeout hides the dialog itself; other errors rely on ShowAlert to
                        // hide it.
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(PaymentMethodActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideProgressDialog();
                        } else {
                            Log.e("errorSaveDriver", error.toString());
                            errorMessage = Support.CatchVolleyError(error);
                            ShowAlert();
                        }
                    }
                });

            }

            @Override
            public void onError(VolleyError error) {
                // A failed rider fetch hides the dialog and shows either the timeout label or the
                // parsed error message.
                hideProgressDialog();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(PaymentMethodActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                } else {
                    Log.e("errorGetRider", error.toString());
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });
    }


}
