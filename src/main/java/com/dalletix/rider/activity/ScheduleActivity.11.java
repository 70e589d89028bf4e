package com.dalletix.rider.activity;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.easyandroidanimations.library.BounceAnimation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.lang.reflect.Type;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends RuntimePermissionsActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, BraintreeCancelListener,
        BraintreeErrorListener, PaymentMethodNonceCreatedListener {

    Dialog pick_Dialog;
    PinEntryEditText pinEntry;
    String StrTypedPin = "";
    boolean IsMobVerified = false;
    int RecSMSCode = 0;

    String LastCard, cardNumber,cvv;
    int month, year;

    String Type = "0";
    Rider rider;
    DBAdapter db;
    private String errorMessage = "Internet is not working";


    public void AccessRiderCard() {
        WebServices.AccessRider(ScheduleActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {


                try {
                    Gson gson = new Gson();
                    Type founderSetType = new TypeToken<Rider>() {
                    }.getType();
                    rider = gson.fromJson(response.toString(), founderSetType);

                        if (rider.CardNumber != null) {

                            LastCard = rider.CardNumber;
                            cardNumber = rider.CardNumber;
                            month = rider.ExpirationMonth;
                            year = rider.ExpirationYear;
                            cvv = String.valueOf(rider.CVV);

                            if (rider.CurrentPaymentOption != null && !rider.CurrentPaymentOption.isEmpty() && !rider.CurrentPaymentOption.equals("null")) {
                                Support.SetPref(getApplicationContext(), "CurrentPaymentOption", rider.CurrentPaymentOption);
                            }


                            WebServices.AccessBalance(ScheduleActivity.this, new AppController.JSONObjectCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    try {


                                        double balance = Support.StringToDouble(response.getString("balance"));
                                        // credit current balance
                                        Vars.Static_OBJ.setCreditCurrentBalance(balance);
                                        // enough credit: pay the whole amount from credit, otherwise pay it all directly
                                        if (balance >= (Vars.Static_OBJ.getOriginalAmount() * 2)) {
                                            Vars.Static_OBJ.setPaymentAmount(0.0);
                                            Vars.Static_OBJ.setCreditAmount(Vars.Static_OBJ.getOriginalAmount());
                                        } else {
                                            Vars.Static_OBJ.setCreditAmount(0.0);
                                            Vars.Static_OBJ.setPaymentAmount(Vars.Static_OBJ.getOriginalAmount());
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 1", e,
                                                Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }


                                    hideProgressDialog();

                                    // show confirm dialog
                                    showConfirmationDialog();

                                }

                                @Override
                                public void onError(VolleyError error) {
                                    showConfirmationDialog();
                                    hideProgressDialog();
                                    if (error instanceof TimeoutError) {
                                        Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                    }


                                }
                            });

                        }

                }catch (JsonParseException e){
                    Log.e("errorGetCardType",e.toString());
                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Payment/AccessRider", e,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());

                }
            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                } else {
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });
    }

    private void SendSMSCode(final String PhoneNumber, final boolean IsResend) {
        showProgressDialog();
        String URL = Support.GetPref(getApplicationContext(), "AccessURL") + "/api/smscode?cellphone=+1" + PhoneNumber;

        JsonObjectRequest reObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    hideProgressDialog();

                    if (response.has("Value")) {
                        RecSMSCode = response.getInt("Value");
                        if (!IsResend) {
                            ShowVerification();
                        }
                    } else {
                        errorMessage = db.GetLabel("Invalid_phone");
                        ShowAlert();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(getApplicationContext(), "android/rider/SendSMSCode", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                Support.ResetSSLException(getApplicationContext(), error);
                VolleyLog.e("Error: ", error.getMessage());
                Support.SendErrorLogToServer(getApplicationContext(), "android/rider/SendSMSCode", "URL: /api/smscode?cellphone=+1" + PhoneNumber + " || Error" + error, Thread.currentThread().getStackTrace()[2].getLineNumber());

            }
        });
        reObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        reObjectRequest.setShouldCache(true);
        AppController.getInstance().addToRequestQueue(reObjectRequest);
    }

    public void ShowVerification() {
        IsMobVerified = false;
        if (pick_Dialog == null) {
            pick_Dialog = new Dialog(this);
            pick_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pick_Dialog.setCancelable(false);
            pick_Dialog.setCanceledOnTouchOutside(false);
            pick_Dialog.setContentView(R.layout.pop_phone_verification);

            LinearLayout LinearDismiss = (LinearLayout) pick_Dialog.findViewById(R.id.LinearDismiss);
            final LinearLayout LinearSubContainer = (LinearLayout) pick_Dialog.findViewById(R.id.Container);
            LinearLayout LinearSubmit = (LinearLayout) pick_Dialog.findViewById(R.id.LinearSubmit);
            LinearLayout LinearResend = (LinearLayout) pick_Dialog.findViewById(R.id.LinearResend);

            pinEntry = (PinEntryEditText) pick_Dialog.findViewById(R.id.txt_pin_entry);

            // get ui label
            TextView txtVerification, txtEnterVerificationCode, txt_Dismiss, txt_Resend, txt_Submit, txtOne, txtTwo, txtThree, txtFour, txtFive, txtSix, txtSeven, txtEight, txtNine, txtZero, txtBackspace;
            txtVerification = (TextView) pick_Dialog.findViewById(R.id.txtVerification);
            txtEnterVerificationCode = (TextView) pick_Dialog.findViewById(R.id.txtEnterVerificationCode);
            txt_Dismiss = (TextView) pick_Dialog.findViewById(R.id.txt_Dismiss);
            txt_Resend = (TextView) pick_Dialog.findViewById(R.id.txt_Resend);
            txt_Submit = (TextView) pick_Dialog.findViewById(R.id.txt_Submit);

            txtVerification.setText(db.GetLabel("Verification"));
            txtEnterVerificationCode.setText(db.GetLabel("enter_verification_code"));
            txt_Dismiss.setText(db.GetLabel("Dismiss"));
            txt_Resend.setText(db.GetLabel("Send_New_Code"));
            txt_Submit.setText(db.GetLabel("Submit_Code"));


            txtOne = (TextView) pick_Dialog.findViewById(R.id.txtOne);
            txtTwo = (TextView) pick_Dialog.findViewById(R.id.txtTwo);
            txtThree = (TextView) pick_Dialog.findViewById(R.id.txtThree);
            txtFour = (TextView) pick_Dialog.findViewById(R.id.txtFour);
            txtFive = (TextView) pick_Dialog.findViewById(R.id.txtFive);
            txtSix = (TextView) pick_Dialog.findViewById(R.id.txtSix);
            txtSeven = (TextView) pick_Dialog.findViewById(R.id.txtSeven);
            txtEight = (TextView) pick_Dialog.findViewById(R.id.txtEight);
            txtNine = (TextView) pick_Dialog.findViewById(R.id.txtNine);
            txtZero = (TextView) pick_Dialog.findViewById(R.id.txtZero);
            txtBackspace = (TextView) pick_Dialog.findViewById(R.id.txtBackspace);


            Toast.makeText(this, db.GetLabel("Sms_sent"), Toast.LENGTH_LONG).show();

            txtOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPinEntrytext("1");
                }
            });
            txtTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPinEntrytext("2");
                }
            });
            txtThree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPinEntrytext("3");
                }
            });
            txtFour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPinEntrytext("4");
                }
            });
            txtFive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPinEntrytext("5");
                }
            });
            txtSix.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPinEntrytext("6");
                }
            });
            txtSeven.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPinEntrytext("7");
                }
            });
            txtEight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPinEntrytext("8");
                }
            });
            txtNine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPinEntrytext("9");
                }
            });
            txtZero.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPinEntrytext("0");
                }
            });
            txtBackspace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StrTypedPin = pinEntry.getText().toString();
                    if (StrTypedPin.length() < 5) {
                        StrTypedPin = Support.RemoveLastChar(StrTypedPin);
                        pinEntry.setText(StrTypedPin);
                        Support.playVibrate(ScheduleActivity.this);
                    }
                }
            });


            pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence str) {
                    try {
                        if (Support.StringToInteger("" + pinEntry.getText()) == RecSMSCode) {
                            IsMobVerified = true;
                            pick_Dialog.dismiss();
                            UpdateMobileNumberVerify();
                        } else {
                            Toast.makeText(ScheduleActivity.this, db.GetLabel("Invalid_code"), Toast.LENGTH_SHORT).show();
                            pinEntry.setText("");
                            new BounceAnimation(LinearSubContainer)
                                    .setBounceDistance(50)
                                    .setDuration(500)
                                    .animate();
                        }

                    } catch (Exception e) {
                        pinEntry.setText("");
                        Toast.makeText(ScheduleActivity.this, "Invalid Code. Please Check!", Toast.LENGTH_SHORT).show();
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        new BounceAnimation(LinearSubContainer)
                                .setBounceDistance(50)
                                .setDuration(500)
                                .animate();
                    }
                }
            });


            LinearResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearSubContainer.performClick();
                    SendSMSCode("" + Vars.Static_OBJ.getCellPhone(), true);
                    Toast.makeText(ScheduleActivity.this, db.GetLabel("Sms_sent_again"), Toast.LENGTH_LONG).show();
                }
            });
            LinearSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearSubContainer.performClick();

                    if (pinEntry.getText().length() != 4) {
                        errorMessage = db.GetLabel("Enter_verification");
                        ShowAlert();
                    } else if (Support.StringToInteger("" + pinEntry.getText()) == RecSMSCode) {
                        IsMobVerified = true;
                        pick_Dialog.dismiss();
                        UpdateMobileNumberVerify();
                    } else {
                        errorMessage = db.GetLabel("Invalid_code");
                        ShowAlert();
                        pinEntry.setText(null);
                    }
                }
            });


            LinearDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pick_Dialog.dismiss();
                    LinearSubContainer.performClick();
                }
            });

            pick_Dialog.show();
        } else if (pick_Dialog.isShowing()) {
            pick_Dialog.dismiss();
            ShowVerification();
        } else {
            pick_Dialog = null;
            ShowVerification();
        }

    }

    private void addPinEntrytext(String string) {

        StrTypedPin = pinEntry.getText().toString();
        if (StrTypedPin.length() < 5) {
            StrTypedPin += string;
        }
        pinEntry.setText(StrTypedPin);
        Support.playVibrate(ScheduleActivity.this);
    }


    private void UpdateMobileNumberVerify() {
        if (Support.IsNetworkNotConnected(ScheduleActivity.this))
            return;

        showProgressDialog();


        WebServices.AccessRider(ScheduleActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Gson gson = new Gson();
                    Type founderSetType = new TypeToken<Rider>() {
                    }.getType();
                    rider = gson.fromJson(response.toString(), founderSetType);
                    rider.CellPhoneChecked = IsMobVerified;
                    WebServices.UpdateRider(ScheduleActivity.this, rider, new AppController.JSONObjectCallback() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            hideProgressDialog();
                            if (IsMobVerified) {
                                Support.SetPref(ScheduleActivity.this, "IsMobileVerified", "true");
                            } else {
                                Support.SetPref(ScheduleActivity.this, "IsMobileVerified", "false");
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            hideProgressDialog();
                            if (error instanceof TimeoutError) {
                                errorMessage = db.GetLabel("Connection_Timeout_Try_Again");
                                ShowAlert();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressDialog();
                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Schedule/AccessRider", e,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                }


            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
                if (error instanceof TimeoutError) {
                    errorMessage = db.GetLabel("Connection_Timeout_Try_Again");
                    ShowAlert();
                }
            }
        });
    }



    @Override
    public void onCancel(int requestCode) {
        Toast.makeText(this, db.GetLabel("User_Cancelled"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(Exception error) {
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        UpdatePaymentInfoToRide(paymentMethodNonce.getNonce(), "1");
    }
}
