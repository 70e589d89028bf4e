/*
 * Lets a rider enter a referral code, checks it with the server, and on success credits both the
 * rider and the code's owner. ApplyCode runs a chain of nested callbacks: it validates the code,
 * posts a guest balance entry for the signed-in rider, posts a host entry for the owner, then
 * fetches and saves the rider with the code. One non-cancelable progress dialog covers the whole
 * chain, and each callback path that ends it hides the dialog. While the chain runs, the code
 * field and Submit stay disabled and Skip is relabeled Close.
 */
package com.dalletix.rider.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.model.CurrentAccount;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

public class ReferralActivity extends AppCompatActivity
{
    TextView TxtSkip,TxtSubmit,TxtReferralId,TxtGuest,TxtHost,TxtPromotional;
    EditText EdtReferralId;
    /**
     * Built once in CreateLoader. The show and hide helpers assume it already exists, so
     * CreateLoader must run before any request.
     */
    Dialog pDialog;
    /**
     * CreditDetailsLayout shows the credit amounts once a code validates. It is hidden again on
     * the paths that let the rider try another code.
     */
    LinearLayout ReferralCodeLayout,CreditDetailsLayout;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.referral_activity);
        TxtSkip = (TextView) findViewById(R.id.TxtSkip);
        TxtSubmit = (TextView) findViewById(R.id.TxtSubmit);
        TxtReferralId = (TextView) findViewById(R.id.TxtReferralId);
        TxtGuest = (TextView) findViewById(R.id.TxtGuest);
        TxtHost = (TextView) findViewById(R.id.TxtHost);
        TxtPromotional = (TextView) findViewById(R.id.TxtPromotional);
        EdtReferralId = (EditText) findViewById(R.id.EdtReferralId);
        ReferralCodeLayout = (LinearLayout) findViewById(R.id.ReferralCodeLayout);
        CreditDetailsLayout = (LinearLayout) findViewById(R.id.CreditDetailsLayout);
        // Created before any listener is set, so the dialog exists before Submit can be pressed.
        CreateLoader();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView txt_Title = (TextView) toolbar.findViewById(R.id.txt_Title);
        RelativeLayout notification_Layout = (RelativeLayout) toolbar.findViewById(R.id.relative_notification);
        notification_Layout.setVisibility(View.GONE);
        txt_Title.setText("Referral Code");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow goes through onBackPressed, so it acts like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
               onBackPressed();
            }
        });
        TxtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Only an empty field is rejected. Any other text, including spaces alone, goes on
                // to ApplyCode.
                if (!EdtReferralId.getText().toString().isEmpty())
                    ApplyCode(EdtReferralId.getText().toString());
                else
                    EdtReferralId.setError("Please Enter Your Referral Code");
            }
        });
        SpannableString content = new SpannableString("Skip");
        content.setSpan(new UnderlineSpan(), 0, "Skip".length(), 0);
        TxtSkip.setText(content);
        // Skip just closes the screen and sends nothing to the server.
        TxtSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Non-cancelable, so the rider cannot dismiss it with back or an outside tap while requests
     * are in flight. FEATURE_NO_TITLE is requested before setContentView, as the Window API
     * requires.
     */
    public void CreateLoader()
    {
        pDialog = new Dialog(ReferralActivity.this,R.style.Transparentprogress);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setCancelable(false);
        pDialog.setContentView(R.layout.pop_progress);
    }

    /**
     * Both helpers check isShowing first, so repeated show or hide calls from the nested callbacks
     * have no further effect.
     */
    private void showProgressDialog()
    {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog()
    {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
    /**
     * code is kept as typed. It is sent for validation and later parsed as an int for the rider
     * record. Nothing is sent when the network check reports no connection.
     */
    private void ApplyCode(final String code)
    {
        if(Support.IsNetworkNotConnected(ReferralActivity.this))
            return;
        showProgressDialog();
        WebServices.CheckInvitationCodeValid(ReferralActivity.this, code, new AppController.JSONObjectCallback()
        {
            @Override
            public void onSuccess(JSONObject responseObject)
            {
                try
                {
                    // The server signals an invalid code by including a "result" key. A valid
                    // reply instead carries the credit amounts, the promotional text and the
                    // InvitationCode array.
                    if (responseObject.has("result")) {
                        hideProgressDialog();
                        Toast.makeText(ReferralActivity.this, "Invalid Referral code!", Toast.LENGTH_LONG).show();
                    }
                    else {
                        CreditDetailsLayout.setVisibility(View.VISIBLE);
                        // A missing key throws JSONException, which lands in the outer catch that
                        // hides the details and re-enables input. HostRiderId is the RiderId of
                        // the first InvitationCode entry, re-parsed from its string form. It is
                        // final so the nested callbacks can read it.
                        final double HostAmount = responseObject.getDouble("CreditForHost");
                        final double GuestAmount = responseObject.getDouble("CreditForGuest");
                        final long HostRiderId = new JSONObject(responseObject.getJSONArray("InvitationCode").get(0).toString()).getLong("RiderId");
                        // Amounts print with Java's double formatting. For example, 5 becomes ":
                        // $ 5.0" and 2.5 becomes ":  $ 2.5".
                        TxtGuest.setText(":  $ "+GuestAmount);
                        TxtHost.setText(":  $ "+HostAmount);
                        // Passed through Html.fromHtml, so markup in the server's text appears as
                        // styling.
                        TxtPromotional.setText(Html.fromHtml(responseObject.getString("PromotionalText")));
                        // Locks the code in while the credit chain runs, so Submit cannot start a
                        // second chain.
                        EdtReferralId.setEnabled(false);
                        TxtSubmit.setEnabled(false);

                        SpannableString content = new SpannableString("Close");
                        content.setSpan(new UnderlineSpan(), 0, "Close".length(), 0);
                        TxtSkip.setText(content);

                        // Credit the guest first, then the host, then store the code on the rider
                        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        // The timestamp is the device's local time in yyyy-MM-dd HH:mm:ss, with a
                        // space rather than a T between the date and the time.
                        Calendar cal = new GregorianCalendar();
                        CurrentAccount User = new CurrentAccount();
                        // The guest entry goes to the signed-in rider from Vars.Static_OBJ with
                        // position type 12. The host entry below uses 11.
                        User.RiderId = Vars.Static_OBJ.getRiderId();
                        User.DateTime = dateformat.format(cal.getTime());
                        User.Amount = GuestAmount;
                        User.PositionTypeId = 12;
                        WebServices.UpdateCurrentBalance(ReferralActivity.this, User, new AppController.JSONObjectCallback() {
                            @Override
                            public void onSuccess(JSONObject responseObject)
                            {
                                try
                                {
                                    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                    Calendar cal = new GregorianCalendar();
                                    CurrentAccount User = new CurrentAccount();
                                    // Posted only after the guest entry succeeds, so a failed
                                    // guest update never reaches the host credit.
                                    User.RiderId = HostRiderId;
                                    User.DateTime = dateformat.format(cal.getTime());
                                    User.Amount = HostAmount;
                                    User.PositionTypeId = 11;
                                    WebServices.UpdateCurrentBalance(ReferralActivity.this, User, new AppController.JSONObjectCallback() {
                                        @Override
                                        public void onSuccess(JSONObject responseObject) {
                                            try
                                            {
                                                // The rider is fetched fresh by login email, so
                                                // UpdateRider sends back the server's current fields
                                                // with only InvitationCode changed.
                                                WebServices.FetchRider(ReferralActivity.this, Vars.Static_OBJ.getEmailLogin(), new AppController.JSONObjectCallback() {
                                                    @Override
                                                    public void onSuccess(JSONObject responseObject) {
                                                        try {

                                                            final Rider rider = new Gson().fromJson(responseObject.toString(), new TypeToken<Rider>() {}.getType());
                                                            // Integer.parseInt throws NumberFormatException for
                                                            // codes with non-digits or values past the int
                                                            // range, such as "12a" or "3000000000". That
                                                            // exception lands in the catch below after both
                                                            // balance entries have been posted.
                                                            rider.InvitationCode = Integer.parseInt(code);
                                                            WebServices.UpdateRider(ReferralActivity.this, rider, new AppController.JSONObjectCallback() {
                                                                @Override
                                                                public void onSuccess(JSONObject responseObject)
                                                                {
                                                                    // The only point where the chain ends in success.
                                                                    hideProgressDialog();
                                                                    Toast.makeText(ReferralActivity.this, "Referral Code Applied Successfully!", Toast.LENGTH_SHORT).show();
                                                                }

                                                                @Override
                                                                public void onError(VolleyError error)
                                                                {
                                                                    hideProgressDialog();
                                                                    if (error instanceof TimeoutError) {
                                                                        Support.ShowAlert(ReferralActivity.this, "Connection Timeout! Please try again later!");
                                                                    } else {
                                                                        Support.ShowAlert(ReferralActivity.this, Support.CatchVolleyError(error));
                                                                    }
                                                                }
                                                            });

                                                        } catch (Exception e) {
                                                            // Parsing or setup failures at the last stage end
                                                            // here. The dialog is hidden and a toast shown, but
                                                            // the code field and Submit are not re-enabled on
                                                            // this path.
                                                            e.printStackTrace();
                                                            hideProgressDialog();
                                                            Toast.makeText(ReferralActivity.this, "Please Try again!", Toast.LENGTH_SHORT).show();
                                                            Support.SendErrorLogToServer(ReferralActivity.this, "android/rider/ExternalLoginActivity/UpdateRider", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(VolleyError error) {
                                                        if (error instanceof TimeoutError) {
                                                            Support.ShowAlert(ReferralActivity.this, "Connection Timeout! Please try again later!");
                                                            hideProgressDialog();
                                                        } else {
                                                            Support.ShowAlert(ReferralActivity.this, Support.CatchVolleyError(error));
                                                            hideProgressDialog();
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                hideProgressDialog();
                                                Toast.makeText(ReferralActivity.this, "Please Try again!", Toast.LENGTH_SHORT).show();
                                                Support.SendErrorLogToServer(ReferralActivity.this, "android/rider/ReferralActivity/UpdateCurrentBalance", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            }
                                        }

                                        @Override
                                        public void onError(VolleyError error)
                                        {
                                            // Here and in the fetch-stage handler below, timeout
                                            // and other errors differ only in the message. Both
                                            // hide the loader and leave the inputs disabled.
                                            if (error instanceof TimeoutError) {
                                                Support.ShowAlert(ReferralActivity.this, "Connection Timeout! Please try again later!");
                                                hideProgressDialog();
                                            }
                                            else
                                            {
                                                Support.ShowAlert(ReferralActivity.this, Support.CatchVolleyError(error));
                                                hideProgressDialog();
                                            }
                                        }
                                    });
                                }
                                catch (Exception e)
                                {
                                    // This catch and the guest onError below are the inner paths
                                    // that re-enable the code field and Submit and hide the credit
                                    // details, so the rider can try another code.
                                    e.printStackTrace();
                                    hideProgressDialog();
                                    EdtReferralId.setEnabled(true);
                                    TxtSubmit.setEnabled(true);
                                    Support.ShowAlert(ReferralActivity.this, "Please try another");
                                    CreditDetailsLayout.setVisibility(View.GONE);
                                    Support.SendErrorLogToServer(ReferralActivity.this,"android/rider/Referral/CheckInvitationCodeValid",e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            }

                            @Override
                            public void onError(VolleyError error)
                            {
                                hideProgressDialog();
                                // A timeout at the guest stage hides the loader but keeps the
                                // inputs disabled and the details shown. Only other errors reset
                                // them.
                                if (error instanceof TimeoutError)
                                    Support.ShowAlert(ReferralActivity.this, "Connection Timeout! Please try again later!");
                                else
                                {
                                    EdtReferralId.setEnabled(true);
                                    TxtSubmit.setEnabled(true);
                                    Support.ShowAlert(ReferralActivity.this, Support.CatchVolleyError(error));
                                    CreditDetailsLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                }
                catch (Exception e)
                {
                    // Catches JSON errors from the validation reply and restores the form so
                    // another code can be entered.
                    e.printStackTrace();
                    hideProgressDialog();
                    EdtReferralId.setEnabled(true);
                    TxtSubmit.setEnabled(true);
                    Support.ShowAlert(ReferralActivity.this, "Not a valid code. Please try another");
                    CreditDetailsLayout.setVisibility(View.GONE);
                    Support.SendErrorLogToServer(ReferralActivity.this,"android/rider/Referral/CheckInvitationCodeValid",e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error)
            {
                hideProgressDialog();
                // The form is still enabled on these failures, since inputs are locked only after
                // a valid reply.
                if (error instanceof TimeoutError)
                    Support.ShowAlert(ReferralActivity.this, "Connection Timeout! Please try again later!");
                else
                    Support.ShowAlert(ReferralActivity.this, Support.CatchVolleyError(error));
            }
        });
    }
    /**
     * Takes a View so it can serve as a layout onClick handler. The argument itself is not read.
     */
    public void HideKeypad(View v)
    {
        Support.hideKeyboard(this);
    }
}
