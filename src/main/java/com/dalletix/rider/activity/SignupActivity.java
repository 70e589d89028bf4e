/*
 * Completes sign-up for a rider arriving from an external login provider: it confirms the phone
 * number with an SMS code (or lets the user skip that), then either creates the account or logs
 * into an existing one, and finally binds this device before opening MenuPageActivity. The
 * continue button checks an optional referral code and requests the SMS code, and the pin dialog
 * compares the typed digits with the code the server returned before calling Register_Rider.
 * Register_Rider asks the server whether the email is known, then runs the chain IncludeUser,
 * FetchUserName, Login, IncludeRider, FetchRider for a new user, or hands off to Login_Rider. On
 * success each chain copies server data into the shared AppController object and preferences,
 * optionally applies referral credit, and ends in CheckExistingDeviceId and UpdateTokenToServer.
 * Errors are reported by setting errorMessage and calling ShowAlert, which also hides the progress
 * dialog.
 */
package com.dalletix.rider.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.CurrentAccount;
import com.dalletix.rider.model.RegisterBindingModel;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.service.FirebaseService;
import com.dalletix.rider.service.LogoutService;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the whole sign-up state in plain fields that the nested request callbacks read and write,
 * so a field's value depends on which step of a flow last ran. The activity is also the click
 * listener of the continue button, the only view onCreate wires to this onClick.
 */
public class SignupActivity extends RuntimePermissionsActivity implements android.view.View.OnClickListener{
    private ImageView imgLogin;
    private TextView lblProvider;
    private EditText txtNameLogin;
    private EditText txtEmailLogin;
    private EditText edtReferralCode;
    private Button btnContinueLogin;
    private Switch stwRememberMe;
    /**
     * Credentials built by Register_Rider from the login email: emailTyped and userNameTyped start
     * as that email, and both password fields are the email plus a fixed suffix. FetchUserName
     * later overwrites userNameTyped with the server's UserName, which is the value Login sends as
     * Username.
     */
    String emailTyped;
    String passwordTyped;
    String passwordConfTyped;
    String userNameTyped;

    /**
     * SMS code from the smscode endpoint's Value field; both pin checks convert the typed digits
     * with Support.StringToInteger and compare them with this number. It stays 0 until a reply
     * with Value arrives.
     */
    public int RecSMSCode = 0;
    String FullName;
    String userPhone;
    /**
     * Working copy of the pin text, reloaded from pinEntry before each keypad edit so it matches
     * what the widget shows.
     */
    String StrTypedPin = "";
    /**
     * Becomes true only when a typed pin matches RecSMSCode; Register_Rider copies it into
     * rider.CellPhoneChecked, so the skip-verification path registers the rider with false.
     */
    boolean IsVerified = false;
    /**
     * Firebase path of the rider's devices node. CheckExistingDeviceId builds it from the stored
     * Pref_Static_RiderId and UpdateTokenToServer removes the value there, so
     * CheckExistingDeviceId must run first.
     */
    String RiderRoomPath;

    long riderId = 0;

    private ProgressDialog pDialog;
    private Rider rider;
    private RegisterBindingModel registerBindingModel;

    //managed Errores
    private String errorMessage = "";
    /**
     * errorMessage holds the text for the next ShowAlert, which clears it after showing;
     * resultRequest is set false by Login's error parsing and body encoding and set back to true
     * by ShowAlert.
     */
    private boolean resultRequest = true;

    //Alertas
    private AlertDialog alertDialog;
    /**
     * One builder reused by ShowAlert, the resend timer and the registration-success message; each
     * use sets title, message and positive button again before create(), replacing what the
     * previous alert left there.
     */
    private AlertDialog.Builder alertBuilder;

    /**
     * Masked phone field; getRawText() returns the typed characters without the mask, and that raw
     * value goes after +1 in the SMS request and into rider.CellPhone.
     */
    protected MaskedEditText txt_Phone_Number;

    //Data base
    DBAdapter db;

    //Intent para navegaciones
    private Intent intent;

    //Phone verification
    private Handler handler2;
    /**
     * Pin dialog built by ShowVerification; each call to ShowVerification discards an existing
     * instance and builds a fresh one.
     */
    Dialog pick_Dialog;
    PinEntryEditText pinEntry;
    /**
     * Used only by the resend button: the Timer fires on its own thread and posts through
     * handler2, so the skip alert is built on the thread that created the handler.
     */
    private Timer timer2;

    /**
     * Counts resend presses and controls the skip-alert delay: it starts at 1, grows by one after
     * each press, and is set to 0 when the user takes the skip option, so the next press schedules
     * no timer.
     */
    private int SendSMSAccount = 1;
    /**
     * Delay in milliseconds before the skip-verification alert: 30000 for the first resend, then 1
     * from the second resend on.
     */
    private int ScheduleTime = 30000;

    //InvitationCodeRider
    long HostId = 0;
    /**
     * Host of a referral: isHostRider decides whether HostId goes into HostRiderId or HostDriverId
     * when ApplyReferralCode updates the rider.
     */
    boolean isHostRider;
    /**
     * Countdown for the two parallel referral requests, the rider update and the balance update;
     * whichever success callback brings it to 0 continues to the device check.
     */
    private int referralUpdatesLeft;
    /**
     * Wires the views, fills them from the shared AppController object and prepares what the
     * request callbacks depend on: the local database for error labels, the progress dialog and
     * the alert builder.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_login);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //inicializar variable
        Vars.Static_OBJ = ((AppController) getApplicationContext());
        // Marker checked by onClick; the sign-up flow starts only while it holds this value, and
        // the flows later replace it with Main or Signup before navigating.
        Vars.Static_OBJ.setLastActivity("Signup");

        edtReferralCode = (EditText) this.findViewById(R.id.edtReferralCode);
        stwRememberMe = (Switch) this.findViewById(R.id.stwRememberMe);
        imgLogin = (ImageView)this.findViewById(R.id.imgLogin);
        lblProvider = (TextView)this.findViewById(R.id.lblProvider);
        txtNameLogin=(EditText)this.findViewById(R.id.txtNameLogin);
        txtEmailLogin=(EditText)this.findViewById(R.id.txtEmailLogin);
        txt_Phone_Number = (MaskedEditText)this.findViewById(R.id.txt_Phone_Number);
        btnContinueLogin=(Button)this.findViewById(R.id.btnContinueLogin);
        btnContinueLogin.setOnClickListener(this);

        // Provider, name, email and picture come from the shared AppController object; the name
        // and email fields stay editable and Register_Rider reads them back from the views.
        lblProvider.setText(Vars.Static_OBJ.getProvider());
        txtNameLogin.setText(Vars.Static_OBJ.getNameLogin());
        txtEmailLogin.setText(Vars.Static_OBJ.getEmailLogin());
        lblProvider.setText(Vars.Static_OBJ.getProvider());

        Support.UpdateFirebasePath(this);

        //Inicializamos la data
        try {
            // The database serves db.GetLabel for the timeout and driver-account messages; a
            // failure here is only logged to the server and the screen still opens.
            db = new DBAdapter(this, this.getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception ex) {
            Support.SendErrorLogToServer(this, "android/rider/SignupActivity 5", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());

        }
        // download_Image skips the load when the stored picture path is null or empty.
        download_Image(imgLogin, Vars.Static_OBJ.getPictureLogin());

        //Inicializar el objeto de progress dialog
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        // Not cancelable, so the user cannot back out while a request chain runs; the chains hide
        // it through hideProgressDialog or ShowAlert.
        pDialog.setCancelable(false);

        //Alerta el mensaje
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");

        // Builder for messages composed on demand; each message replaces the pre-built alertDialog
        // with a new instance.
        alertBuilder = new AlertDialog.Builder(this);

        // Done on the phone keyboard only hides the keyboard and consumes the action; every other
        // action returns false and keeps the default handling.
        txt_Phone_Number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        Support.hideKeyboard(SignupActivity.this);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Loads a remote picture into the view with Picasso, scaled to the view's bounds by fit(); a
     * null or empty path leaves the view untouched.
     */
    private void download_Image(ImageView img, String path_Image) {
        String res = path_Image;
        if (res != null && !res.equals("")) {
            Picasso.with(getApplicationContext()).load(res).fit().into(img);
        }
    }

    /**
     * Hides the soft keyboard; the View argument is not used.
     */
    public void HideKeyboardClicker(View view){
        Support.hideKeyboard(this);
    }
    /**
     * Logs in a rider whose account already exists. FetchUserName stores the user id, user name
     * and provider, Login exchanges the credentials for an access token, and FetchRider writes the
     * rider record into the shared object and preferences. The chain ends in ApplyReferralCode
     * when the referral field holds text, or else in CheckExistingDeviceId with redirection 1,
     * which opens the menu without the payment message. When Register_Rider calls it, the referral
     * field has just been cleared.
     */
    public void Login_Rider(){
        //Get user info
        WebServices.FetchUserName(this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try
                {
                    //get web services information
                    userNameTyped = response.getString("UserName");
                    // The server's provider replaces the one held before sign-up, both in the
                    // shared object and in Pref_Static_Provider.
                    String UserProvider = response.getString("Provider");
                    Vars.Static_OBJ.setUserId(response.getString("Id"));
                    Vars.Static_OBJ.setProvider(UserProvider);

                    Vars.Static_OBJ.setEmail(emailTyped);
                    Vars.Static_OBJ.setNameLogin(userNameTyped);
                    Support.SetPref(SignupActivity.this, "Pref_Static_Email", emailTyped);
                    Support.SetPref(SignupActivity.this, "Pref_Static_NameLogin", userNameTyped);
                    Support.SetPref(SignupActivity.this, "Pref_Static_UserId", response.getString("Id"));
                    Support.SetPref(SignupActivity.this, "Pref_Static_Provider", UserProvider);

                    // Connectivity is checked again before each request; a return here ends the
                    // chain before Login is sent.
                    if (Support.IsNetworkNotConnected(SignupActivity.this)) return;

                    Login(new AppController.StringRequestCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {

                                // Stored only after the token request succeeded, so the saved
                                // email and password are a pair the /Token endpoint accepted in
                                // this run.
                                Support.SetPref(SignupActivity.this, "Pref_Email_Login", emailTyped);
                                Support.SetPref(SignupActivity.this, "Pref_Password", passwordTyped);

                                // The token reply is parsed with org.json; a missing access_token
                                // throws JSONException and the outer catch reports it through
                                // ShowAlert.
                                JSONObject jsonObject = new JSONObject(response);
                                String access_token = jsonObject.getString("access_token");
                                Vars.Static_OBJ.setToken(access_token);
                                Support.SetPref(SignupActivity.this, "Pref_Static_Token", access_token);

                                if (Support.IsNetworkNotConnected(SignupActivity.this)) return;

                                // The rider lookup uses the email held in the shared object, which
                                // Register_Rider set from the email field; emailTyped holds the
                                // same text in this flow.
                                WebServices.FetchRider(SignupActivity.this, Vars.Static_OBJ.getEmailLogin(), new AppController.JSONObjectCallback() {
                                    @Override
                                    public void onSuccess(JSONObject resp) {
                                        try {
                                            int RiderId = 0;

                                            // ForbiddenWordsInChat and, further down, Invitation
                                            // are read from the token reply in jsonObject, while
                                            // every other field here comes from the rider record
                                            // in resp.
                                            if (jsonObject.has("ForbiddenWordsInChat")) {
                                                Support.SetPref(getApplicationContext(), "ForbiddenWords", jsonObject.getString("ForbiddenWordsInChat"));
                                            }

                                            // A record without RiderId counts as an invalid login:
                                            // none of the preferences below are written and the
                                            // alert is shown instead.
                                            if (resp.has("RiderId")) {
                                                RiderId = resp.getInt("RiderId");
                                                Vars.Static_OBJ.setRiderId(RiderId);

                                                // Save CityId in pref
                                                if (resp.has("CityId") && resp.getString("CityId") != null && !resp.getString("CityId").equals("null")) {
                                                    Support.SetPref(getApplicationContext(), "RiderCityId", resp.getString("CityId"));
                                                } else {
                                                    Support.SetPref(getApplicationContext(), "RiderCityId", "0");
                                                }

                                                // Only a non-null CurrentPaymentOption is stored;
                                                // when the server sends JSON null, getString returns
                                                // "null" and the earlier stored value is kept.
                                                if (resp.has("CurrentPaymentOption") && resp.getString("CurrentPaymentOption") != null && !resp.getString("CurrentPaymentOption").equals("null")) {
                                                    Support.SetPref(getApplicationContext(), "CurrentPaymentOption", resp.getString("CurrentPaymentOption"));
                                                }

                                                // IsPaymentConfigured is derived from option and
                                                // card: option "0" needs a CardNumber, so option 0
                                                // with CardNumber null gives "false", any other
                                                // non-null option such as "1" gives "true" without a
                                                // card, and a null option gives "false". This
                                                // getString has no has() guard, so a record lacking
                                                // the key throws JSONException into the catch below.
                                                if (resp.getString("CurrentPaymentOption") != null && !resp.getString("CurrentPaymentOption").equals("null")) {

                                                    if (resp.getString("CurrentPaymentOption").equals("0")) {

                                                        if (resp.has("CardNumber") && resp.getString("CardNumber") != null && !resp.getString("CardNumber").equals("null")) {
                                                            Support.SetPref(getApplicationContext(), "IsPaymentConfigured", "true");
                                                        } else {
                                                            Support.SetPref(getApplicationContext(), "IsPaymentConfigured", "false");
                                                        }
                                                    } else {
                                                        Support.SetPref(getApplicationContext(), "IsPaymentConfigured", "true");
                                                    }
                                                } else {
                                                    Support.SetPref(getApplicationContext(), "IsPaymentConfigured", "false");
                                                }
                                                // StopShowingTutorial falls back to "false" when the
                                                // key is missing or JSON null, so the flag is
                                                // written on every pass through this branch.
                                                if (resp.has("StopShowingTutorial")) {
                                                    if (resp.getString("StopShowingTutorial") != null && !resp.getString("StopShowingTutorial").equals("null")) {
                                                        Support.SetPref(getApplicationContext(), "StopShowingTutorial", resp.getString("StopShowingTutorial"));
                                                    } else {
                                                        Support.SetPref(getApplicationContext(), "StopShowingTutorial", "false");
                                                    }
                                                } else {
                                                    Support.SetPref(getApplicationContext(), "StopShowingTutorial", "false");
                                                }
                                                String FullName = resp.getString("FullName");
                                                Vars.Static_OBJ.setRiderName(FullName);
                                                String CellPhone = resp.getString("CellPhone");
                                                Vars.Static_OBJ.setCellPhone(CellPhone);
                                                // Only the exact text "true" marks the mobile as
                                                // verified; "false", "null" or any other value
                                                // stores "false".
                                                String CellPhoneChecked = resp.getString("CellPhoneChecked");
                                                if (CellPhoneChecked != null && !CellPhoneChecked.equals("null") && (CellPhoneChecked.equals("true"))) {
                                                    Support.SetPref(getApplicationContext(), "IsMobileVerified", "true");
                                                } else {
                                                    Support.SetPref(getApplicationContext(), "IsMobileVerified", "false");
                                                }
                                                // CheckExistingDeviceId later reads
                                                // Pref_Static_RiderId from here to build the
                                                // Firebase device path.
                                                Support.SetPref(SignupActivity.this, "Pref_Static_RiderId", "" + RiderId + "");
                                                Support.SetPref(SignupActivity.this, "Pref_Static_RiderName", "" + FullName + "");
                                                Support.SetPref(SignupActivity.this, "Pref_Static_CellPhone", CellPhone);

                                                // Invites are enabled only when Invitation is a JSON
                                                // object; JSON null, a string or a missing key all
                                                // store false.
                                                if (jsonObject.has("Invitation")) {
                                                    if (jsonObject.get("Invitation") instanceof JSONObject) {
                                                        Support.SetPref(getApplicationContext(), "IsInviteEnabled", true);
                                                    } else {
                                                        Support.SetPref(getApplicationContext(), "IsInviteEnabled", false);
                                                    }
                                                } else {
                                                    Support.SetPref(getApplicationContext(), "IsInviteEnabled", false);
                                                }

                                                // A referral code still in the field is applied now;
                                                // ApplyReferralCode runs the device check itself
                                                // once both of its updates succeed.
                                                if (!edtReferralCode.getText().toString().isEmpty()) {
                                                    ApplyReferralCode(edtReferralCode.getText().toString());

                                                } else {
                                                    // ExistLoggedDeviceID is sent, and the device check
                                                    // runs 2000 ms later through a Handler on this
                                                    // thread's looper rather than from a callback of
                                                    // that request.
                                                    WebServices.ExistLoggedDeviceID(SignupActivity.this, String.valueOf(RiderId));
                                                    new android.os.Handler().postDelayed(
                                                            new Runnable() {
                                                                public void run() {
                                                                    CheckExistingDeviceId("1");
                                                                }
                                                            }, 2000);
                                                }


                                            } else {
                                                // Reached when FetchRider succeeds but the record
                                                // carries no RiderId.
                                                errorMessage = "Invalid Rider. Try Some Other Login";
                                                ShowAlert();
                                            }
                                        } catch (JSONException e) {
                                            Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/Register/FetchRider", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            Log.e("errorFetchRider", e.toString());
                                            ShowAlert();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        // Timeouts show the timeout label from the local database;
                                        // other errors go through CatchVolleyError into
                                        // errorMessage and ShowAlert, which also hides the
                                        // progress dialog.
                                        if(error instanceof TimeoutError){
                                            Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                            hideProgressDialog();
                                        }else{
                                            hideProgressDialog();
                                            errorMessage = Support.CatchVolleyError(error);
                                            ShowAlert();
                                        }
                                    }
                                });

                            } catch (JSONException e) {
                                Log.e("errorLogin", e.toString());
                                ShowAlert();
                                Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/register/Login", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        }

                        @Override
                        public void onError(VolleyError result) {
                            if(result instanceof TimeoutError){
                                Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                hideProgressDialog();
                            }else {
                                errorMessage = Support.CatchVolleyError(result);
                                ShowAlert();
                            }

                        }
                    });
                }
                catch (JSONException e)
                {
                    Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/FetchUserName", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    ShowAlert();

                }
            }
            @Override
            public void onError(VolleyError error) {

                if(error instanceof TimeoutError){
                    Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                }else {
                    Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/FetchUserName", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    errorMessage =Support. CatchVolleyError(error);
                    ShowAlert();
                }
            }
        }, emailTyped);
    }

    /**
     * Checks a referral code and credits the new rider; a reply with a result key means the code
     * is invalid. For a valid code it reads both credit amounts and the host from the first
     * InvitationCode entry, then starts two requests at once: a rider update that stores the code
     * and host data, and a balance update that adds the guest credit. The referralUpdatesLeft
     * countdown lets only the second of them to succeed continue to the device check with
     * redirection 2.
     */
    private void ApplyReferralCode(final String code) {

        if (Support.IsNetworkNotConnected(SignupActivity.this)) return;
        WebServices.CheckInvitationCodeValid(this, code, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A reply carrying result is the invalid-code answer; the toast reports it and
                    // the flow stops here with no device check or navigation.
                    if (response.has("result")) {
                        hideProgressDialog();

                        Toast.makeText(SignupActivity.this, "Invalid Referral code!", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // getDouble throws JSONException when either credit is missing; the catch
                        // below turns that into the not-a-valid-referral-code alert.
                        double HostAmount = response.getDouble("CreditForHost");
                        double GuestAmount = response.getDouble("CreditForGuest");

                        // Only the first InvitationCode entry is read; an empty array throws and
                        // lands in the same catch.
                        JSONObject invitationCoderesponse = new JSONObject(response.getJSONArray("InvitationCode").get(0).toString());

                        // A non-null RiderId makes the host a rider, else a non-null DriverId
                        // makes it a driver; when both are JSON null, HostId and isHostRider keep
                        // their earlier values, 0 and false on first use.
                        if (invitationCoderesponse.getString("RiderId") != null && !invitationCoderesponse.getString("RiderId").equals("null")) {
                            isHostRider = true;
                            HostId = invitationCoderesponse.getLong("RiderId");
                        } else if (invitationCoderesponse.getString("DriverId") != null && !invitationCoderesponse.getString("DriverId").equals("null")) {
                            isHostRider = false;
                            HostId = invitationCoderesponse.getLong("DriverId");
                        }
                        // Must be set before either request is queued; the two success callbacks
                        // take it from 2 to 0.
                        referralUpdatesLeft = 2;
                        // The rider record is fetched again so the update sends the full server
                        // object with only the referral fields changed.
                        WebServices.FetchRider(SignupActivity.this, emailTyped, new AppController.JSONObjectCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    Gson gson = new Gson();
                                    Type listType = new TypeToken<Rider>() {
                                    }.getType();
                                    // Gson maps the JSON fields onto the Rider model by field
                                    // name; the local variable named Rider shadows the class name
                                    // inside this block.
                                    Rider Rider = gson.fromJson(response.toString(), listType);

                                    // Integer.parseInt needs a numeric code: "12345" is stored as
                                    // 12345, while letters or a value beyond int range throw
                                    // NumberFormatException, which the catch reports as Please Try
                                    // Again.
                                    Rider.InvitationCode = Integer.parseInt(code);
                                    if (isHostRider)
                                        Rider.HostRiderId = HostId;
                                    else Rider.HostDriverId = HostId;
                                    // The host credit is recorded but flagged as not yet applied,
                                    // while the guest amount becomes CurrentBalance at once.
                                    Rider.HostCredit = HostAmount;
                                    Rider.HostCreditApplied = false;
                                    Rider.CurrentBalance = GuestAmount;

                                    WebServices.UpdateRider(SignupActivity.this, Rider, new AppController.JSONObjectCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            // The first success decrements 2 to 1 and returns; the
                                            // second decrements 1 to 0 and proceeds. If either
                                            // request fails, its error handler shows an alert and
                                            // the count never reaches 0, so no device check
                                            // follows.
                                            if (--referralUpdatesLeft > 0) return;
                                            WebServices.ExistLoggedDeviceID(SignupActivity.this, String.valueOf(Vars.Static_OBJ.getRiderId()));
                                            new android.os.Handler().postDelayed(
                                                    new Runnable() {
                                                        public void run() {
                                                            CheckExistingDeviceId("2");
                                                        }
                                                    }, 2000);
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            if (error instanceof TimeoutError) {
                                                Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                                hideProgressDialog();
                                            } else {
                                                hideProgressDialog();
                                                errorMessage = Support.CatchVolleyError(error);
                                                ShowAlert();
                                            }
                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    hideProgressDialog();
                                    errorMessage = "Please Try Again";
                                    ShowAlert();
                                    Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/UpdateRider", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            }

                            @Override
                            public void onError(VolleyError result) {
                                if (result instanceof TimeoutError) {
                                    Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                    hideProgressDialog();
                                } else {
                                    errorMessage = Support.CatchVolleyError(result);
                                    ShowAlert();
                                    hideProgressDialog();
                                }
                            }
                        });

                        // The entry is stamped with the device's local time as yyyy-MM-dd
                        // HH:mm:ss; Locale.US keeps the digits in ASCII whatever the device
                        // locale.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        Calendar cal = new GregorianCalendar();
                        // Sent in parallel with the rider update and independent of its result; it
                        // records the guest credit for the rider id already in the shared object,
                        // with PastBalance 0 and the fixed PositionTypeId set below.
                        CurrentAccount current = new CurrentAccount();
                        current.RiderId = Vars.Static_OBJ.getRiderId();
                        current.DateTime = df.format(cal.getTime());
                        current.Amount = GuestAmount;
                        current.PositionTypeId = 12;
                        current.PastBalance = 0;
                        WebServices.UpdateCurrentBalance(SignupActivity.this, current, new AppController.JSONObjectCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // Same countdown as in the rider update; only the later of the two
                                // successes reaches the device check.
                                if (--referralUpdatesLeft > 0) return;
                                WebServices.ExistLoggedDeviceID(SignupActivity.this, String.valueOf(Vars.Static_OBJ.getRiderId()));
                                new android.os.Handler().postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                CheckExistingDeviceId("2");
                                            }
                                        }, 2000);
                            }

                            @Override
                            public void onError(VolleyError error) {
                                if (error instanceof TimeoutError) {
                                    Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                    hideProgressDialog();
                                } else {
                                    hideProgressDialog();
                                    errorMessage = Support.CatchVolleyError(error);
                                    ShowAlert();
                                    Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/CheckInvitationCodeValid", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            }
                        });
                    }
                }catch (Exception ex){
                    // Any failure while reading the validation reply, such as a missing credit or
                    // an empty InvitationCode array, ends the flow with this alert.
                    ex.printStackTrace();
                    hideProgressDialog();
                    errorMessage = "Not a valid referral code. Please try another";
                    ShowAlert();
                    Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/CheckInvitationCodeValid", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                    hideProgressDialog();
                    Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/CheckInvitationCodeValid", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        });

    }

    /**
     * Registers the rider, or logs in when the account exists. It takes the login email, derived
     * password and full name from the form, then CheckUserType picks the path: a reply with result
     * starts the new-user chain IncludeUser, FetchUserName, Login, IncludeRider, FetchRider, and
     * any other reply calls Login_Rider after clearing the referral field. It is called after a
     * correct pin or from the skip-verification alert, and shows the progress dialog for the whole
     * chain.
     */
    public void Register_Rider() {
        Support.SendOccurrenceToServer(this, 3, 0, emailTyped);
        showProgressDialog();

        Vars.Static_OBJ.setEmailLogin(txtEmailLogin.getText().toString());
        Vars.Static_OBJ.setNameLogin(txtNameLogin.getText().toString());
        emailTyped = Vars.Static_OBJ.getEmailLogin();
        // The password is derived, not typed: the login email plus a fixed suffix. Login.getBody
        // rebuilds the same value from getEmailLogin, so the shared email must not change between
        // here and the token request.
        passwordTyped = Vars.Static_OBJ.getEmailLogin() + "<PASSWORD_SUFFIX>";
        passwordConfTyped = Vars.Static_OBJ.getEmailLogin() + "<PASSWORD_SUFFIX>";
        userNameTyped = Vars.Static_OBJ.getEmailLogin();
        FullName = Vars.Static_OBJ.getNameLogin();
        String Provider = Vars.Static_OBJ.getProvider();

        // The switch is forced on right before it is tested, so these credentials are stored on
        // every call.
        stwRememberMe.setChecked(true);
        if (stwRememberMe.isChecked()) {
            Support.SetPref(SignupActivity.this, "Pref_Email_Login", emailTyped);
            Support.SetPref(SignupActivity.this, "Pref_Password", passwordTyped);
        }

        if (Support.IsNetworkNotConnected(SignupActivity.this)) return;

        // Every non-timeout error of CheckUserType is reported with the new_rider_already_driver
        // label rather than the server's error text.
        WebServices.CheckUserType(this, new AppController.JSONObjectCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                // A result key sends the flow into account creation; the same reply is
                // deserialized as the registration payload, so fields it shares with
                // RegisterBindingModel carry over before the form values below overwrite email,
                // passwords, user names and provider.
                if (response.has("result")) {

                    Vars.Static_OBJ.setEmail(emailTyped);

                    Gson gson = new Gson();
                    Type listType = new TypeToken<RegisterBindingModel>() {
                    }.getType();
                    registerBindingModel = gson.fromJson(response.toString(), listType);
                    registerBindingModel.Email = emailTyped;
                    registerBindingModel.Password = passwordTyped;
                    registerBindingModel.ConfirmPassword = passwordConfTyped;
                    registerBindingModel.UserName = emailTyped;
                    registerBindingModel.Provider = Provider;
                    registerBindingModel.UserName2 = FullName;

                    if (Support.IsNetworkNotConnected(SignupActivity.this)) return;

                    //Invoco los web services para registrar el cliente
                    WebServices.IncludeUser(SignupActivity.this, registerBindingModel, new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {

                            //get web services information
                            WebServices.FetchUserName(SignupActivity.this, new AppController.JSONObjectCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    try {
                                        // Same bookkeeping as in Login_Rider: the server's user
                                        // name and provider replace the local ones before Login
                                        // sends userNameTyped.
                                        userNameTyped = response.getString("UserName");
                                        String UserProvider = response.getString("Provider");
                                        Vars.Static_OBJ.setUserId(response.getString("Id"));
                                        Vars.Static_OBJ.setProvider(UserProvider);

                                        Vars.Static_OBJ.setEmail(emailTyped);
                                        Vars.Static_OBJ.setNameLogin(userNameTyped);
                                        Support.SetPref(SignupActivity.this, "Pref_Static_Email", emailTyped);
                                        Support.SetPref(SignupActivity.this, "Pref_Static_NameLogin", userNameTyped);
                                        Support.SetPref(SignupActivity.this, "Pref_Static_UserId", response.getString("Id"));
                                        Support.SetPref(SignupActivity.this, "Pref_Static_Provider", UserProvider);

                                        // The token request is sent only after IncludeUser
                                        // succeeded, with userNameTyped from FetchUserName and the
                                        // derived password.
                                        Login(new AppController.StringRequestCallback() {
                                            @Override
                                            public void onSuccess(String response) {
                                                try {
                                                    Support.SetPref(SignupActivity.this, "Pref_Email_Login", emailTyped);
                                                    Support.SetPref(SignupActivity.this, "Pref_Password", passwordTyped);
                                                    JSONObject jsonObject = new JSONObject(response);
                                                    String access_token = jsonObject.getString("access_token");
                                                    Vars.Static_OBJ.setToken(access_token);
                                                    Support.SetPref(SignupActivity.this, "Pref_Static_Token", access_token);

                                                    Gson gson = new Gson();
                                                    Type listType = new TypeToken<Rider>() {
                                                    }.getType();
                                                    // The rider is deserialized from the IncludeUser
                                                    // reply captured as result, not from the token
                                                    // reply; FirstName, LastName and FullName all
                                                    // receive the single full name from the form.
                                                    rider = gson.fromJson(result.toString(), listType);
                                                    rider.Email = emailTyped;
                                                    rider.UserId = Vars.Static_OBJ.getUserId_2();
                                                    // RegisteredDate is the device's current date
                                                    // formatted yyyy-MM-dd with Locale.US digits.
                                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                                    Calendar cal = new GregorianCalendar();
                                                    rider.RegisteredDate = df.format(cal.getTime());
                                                    rider.FullName = FullName;
                                                    rider.FirstName = FullName;
                                                    rider.LastName = FullName;
                                                    // Raw phone digits from onClick and the flag from
                                                    // the pin dialog; after the skip option IsVerified
                                                    // is false here.
                                                    rider.CellPhone = userPhone;
                                                    rider.CellPhoneChecked = IsVerified;

                                                    if (Support.IsNetworkNotConnected(SignupActivity.this)) return;

                                                    WebServices.IncludeRider(SignupActivity.this, rider, new AppController.JSONObjectCallback() {

                                                        @Override
                                                        public void onSuccess(JSONObject response) {

                                                            if (Support.IsNetworkNotConnected(SignupActivity.this)) return;

                                                            // The record is read back to learn the RiderId the
                                                            // server assigned; everything below runs only when
                                                            // RiderId is present, and nothing further happens
                                                            // when it is absent.
                                                            WebServices.FetchRider(SignupActivity.this, Vars.Static_OBJ.getEmailLogin(), new AppController.JSONObjectCallback() {
                                                                @Override
                                                                public void onSuccess(JSONObject resp) {
                                                                    try {
                                                                        int RiderId = 0;

                                                                        if (resp.has("RiderId")) {
                                                                            // Same payment and city rules as in Login_Rider;
                                                                            // this path writes no StopShowingTutorial or
                                                                            // ForbiddenWords preference.
                                                                            if (resp.has("CurrentPaymentOption") && !resp.getString("CurrentPaymentOption").equals("null") && resp.getString("CurrentPaymentOption") != null) {
                                                                                Support.SetPref(getApplicationContext(), "CurrentPaymentOption", resp.getString("CurrentPaymentOption"));
                                                                            }

                                                                            if (resp.getString("CurrentPaymentOption") != null && !resp.getString("CurrentPaymentOption").equals("null")) {

                                                                                if (resp.getString("CurrentPaymentOption").equals("0")) {

                                                                                    if (resp.has("CardNumber") && resp.getString("CardNumber") != null && !resp.getString("CardNumber").equals("null")) {
                                                                                        Support.SetPref(getApplicationContext(), "IsPaymentConfigured", "true");
                                                                                    } else {
                                                                                        Support.SetPref(getApplicationContext(), "IsPaymentConfigured", "false");
                                                                                    }
                                                                                } else {
                                                                                    Support.SetPref(getApplicationContext(), "IsPaymentConfigured", "true");
                                                                                }
                                                                            } else {
                                                                                Support.SetPref(getApplicationContext(), "IsPaymentConfigured", "false");
                                                                            }

                                                                            if (resp.has("CityId") && resp.getString("CityId") != null && !resp.getString("CityId").equals("null")) {
                                                                                Support.SetPref(getApplicationContext(), "RiderCityId", resp.getString("CityId"));
                                                                            } else {
                                                                                Support.SetPref(getApplicationContext(), "RiderCityId", "0");
                                                                            }

                                                                            RiderId = resp.getInt("RiderId");
                                                                            Vars.Static_OBJ.setRiderId(RiderId);
                                                                            String CellPhone = resp.getString("CellPhone");
                                                                            String CellPhoneChecked = resp.getString("CellPhoneChecked");
                                                                            if (CellPhoneChecked != null && !CellPhoneChecked.equals("null") && (CellPhoneChecked.equals("true")))
                                                                                Support.SetPref(getApplicationContext(), "IsMobileVerified", "true");
                                                                            else Support.SetPref(getApplicationContext(), "IsMobileVerified", "false");
                                                                            Vars.Static_OBJ.setCellPhone(CellPhone);
                                                                            String FullName = resp.getString("FullName");
                                                                            Vars.Static_OBJ.setRiderName(FullName);
                                                                            // Marks the session as past sign-up before the
                                                                            // device check; with redirection 2,
                                                                            // UpdateTokenToServer sets it back to Signup when
                                                                            // the user confirms the success message.
                                                                            Vars.Static_OBJ.setLastActivity("Main");
                                                                            Support.SetPref(SignupActivity.this, "Pref_Static_RiderId", "" + RiderId + "");
                                                                            Support.SetPref(SignupActivity.this, "Pref_Static_RiderName", "" + FullName + "");
                                                                            Support.SetPref(SignupActivity.this, "Pref_Static_CellPhone", CellPhone);
                                                                            // Hidden before the referral or device step;
                                                                            // ApplyReferralCode and CheckExistingDeviceId show
                                                                            // or hide it again as their own requests need.
                                                                            hideProgressDialog();
                                                                            if (jsonObject.has("Invitation")) {
                                                                                if (jsonObject.get("Invitation") instanceof JSONObject) {
                                                                                    Support.SetPref(getApplicationContext(), "IsInviteEnabled", true);
                                                                                } else {
                                                                                    Support.SetPref(getApplicationContext(), "IsInviteEnabled", false);
                                                                                }
                                                                            }else Support.SetPref(getApplicationContext(), "IsInviteEnabled", false);

                                                                            // A non-empty code routes through ApplyReferralCode,
                                                                            // which also ends in CheckExistingDeviceId with
                                                                            // redirection 2, so both routes end on the payment
                                                                            // reminder.
                                                                            if (!edtReferralCode.getText().toString().isEmpty()) {
                                                                                ApplyReferralCode(edtReferralCode.getText().toString());
                                                                            } else {
                                                                                WebServices.ExistLoggedDeviceID(SignupActivity.this, String.valueOf(RiderId));
                                                                                new android.os.Handler().postDelayed(
                                                                                        new Runnable() {
                                                                                            public void run() {
                                                                                                CheckExistingDeviceId("2");
                                                                                            }
                                                                                        }, 2000);
                                                                            }
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLogin/register/FetchRider", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                                        Log.e("errorFetchRider", e.toString());
                                                                        ShowAlert();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onError(VolleyError error) {
                                                                    if(error instanceof TimeoutError){
                                                                        Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                                                        hideProgressDialog();
                                                                    }else{
                                                                        Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLogin/register/FetchRider", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                                        errorMessage = Support.CatchVolleyError(error);
                                                                        ShowAlert();
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onError(VolleyError error) {
                                                            if (error instanceof TimeoutError) {
                                                                Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                                                hideProgressDialog();
                                                            } else {
                                                                Support.SendErrorLogToServer(SignupActivity.this, "android/rider/register/ExternalLogin/IncludeRider", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                                Log.e("errorIncludeRider", error.toString());
                                                                errorMessage = Support.CatchVolleyError(error);
                                                                ShowAlert();
                                                            }
                                                        }
                                                    });
                                                } catch (JSONException e) {
                                                    Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLogin/register/Login", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                    Log.e("errorLogin", e.toString());
                                                    hideProgressDialog();
                                                }
                                            }

                                            @Override
                                            public void onError(VolleyError result) {

                                                if (result instanceof TimeoutError) {
                                                    Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                                    hideProgressDialog();
                                                } else {
                                                    Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLogin/register/Login", result, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                    Log.e("errorLogin", result.toString());
                                                    errorMessage = Support.CatchVolleyError(result);
                                                    ShowAlert();
                                                }
                                            }
                                        });
                                    }
                                    catch (JSONException e)
                                    {
                                        Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/FetchUserName", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                        ShowAlert();

                                    }
                                }
                                @Override
                                public void onError(VolleyError error) {

                                    if(error instanceof TimeoutError){
                                        Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                        hideProgressDialog();
                                    }else {
                                        Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/FetchUserName", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                        errorMessage = Support.CatchVolleyError(error);
                                        ShowAlert();
                                    }
                                }
                            }, emailTyped);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                hideProgressDialog();
                            } else {
                                Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLogin/register/IncludeUser", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                Log.e("errorIncludeUser", error.toString());
                                errorMessage = Support.CatchVolleyError(error);
                                ShowAlert();
                            }
                        }
                    });
                } else {
                    // User already exists: just log in
                    try {
                        // An existing account reply carries UserId; clearing the referral field
                        // makes Login_Rider take its direct device-check branch, so no referral
                        // credit is applied to that account.
                        Vars.Static_OBJ.setUserId(response.getString("UserId"));
                        edtReferralCode.setText("");
                        Login_Rider();
                    } catch (Exception ex) {
                        Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {

                if (error instanceof TimeoutError) {
                    Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    Support.ShowAlert(SignupActivity.this, db.GetLabel("new_rider_already_driver"));
                    hideProgressDialog();
                }
            }
        }, emailTyped);
    }

    /**
     * Shows the SMS pin dialog with its own numeric keypad. A pin is accepted when the widget
     * reports a complete entry or when Submit is pressed with exactly four characters; in both
     * cases a match with RecSMSCode sets IsVerified, stops any resend timer and calls
     * Register_Rider. Resend asks for a new code and arms the skip-verification alert, and Dismiss
     * only closes the dialog.
     */
    public void ShowVerification() {
        // Reset on every display so a match from an earlier dialog cannot carry over.
        IsVerified = false;
        // Views and listeners are set up only for a new dialog; an existing one goes through the
        // else branch, which ends by building a new dialog.
        if (pick_Dialog == null) {
            pick_Dialog = new Dialog(this);
            pick_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pick_Dialog.setCancelable(false);
            pick_Dialog.setCanceledOnTouchOutside(false);
            pick_Dialog.setContentView(R.layout.pop_phone_verification);
            LinearLayout LinearDismiss = (LinearLayout) pick_Dialog.findViewById(R.id.LinearDismiss);
            final LinearLayout Container = (LinearLayout) pick_Dialog.findViewById(R.id.Container);
            final LinearLayout LinearSubmit = (LinearLayout) pick_Dialog.findViewById(R.id.LinearSubmit);
            final LinearLayout LinearResend = (LinearLayout) pick_Dialog.findViewById(R.id.LinearResend);
            TextView txtOne = (TextView) pick_Dialog.findViewById(R.id.txtOne);
            TextView txtTwo = (TextView) pick_Dialog.findViewById(R.id.txtTwo);
            TextView txtThree = (TextView) pick_Dialog.findViewById(R.id.txtThree);
            TextView txtFour= (TextView) pick_Dialog.findViewById(R.id.txtFour);
            TextView txtFive = (TextView) pick_Dialog.findViewById(R.id.txtFive);
            TextView txtSix = (TextView) pick_Dialog.findViewById(R.id.txtSix);
            TextView txtSeven = (TextView) pick_Dialog.findViewById(R.id.txtSeven);
            TextView txtEight= (TextView) pick_Dialog.findViewById(R.id.txtEight);
            TextView txtNine = (TextView) pick_Dialog.findViewById(R.id.txtNine);
            TextView txtZero= (TextView) pick_Dialog.findViewById(R.id.txtZero);
            TextView txtBackspace = (TextView) pick_Dialog.findViewById(R.id.txtBackspace);
            pinEntry = (PinEntryEditText) pick_Dialog.findViewById(R.id.txt_pin_entry);
            // When called from SendSMSCode's reply the code has already been received, so the
            // toast confirms a send that has happened.
            Toast.makeText(getApplicationContext(), "A SMS Code was sent to you", Toast.LENGTH_LONG).show();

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
            // Backspace removes the last character only while the entry is shorter than five
            // characters, vibrating as feedback.
            txtBackspace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StrTypedPin = pinEntry.getText().toString();
                    if (StrTypedPin.length() < 5) {
                        StrTypedPin = Support.RemoveLastChar(StrTypedPin);
                        pinEntry.setText(StrTypedPin);
                        Support.playVibrate(SignupActivity.this);
                    }
                }
            });

            // The library calls this once the entry is complete; a wrong pin clears the field so
            // the user can type again.
            pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence str) {
                    try {
                        // The pin text is converted with Support.StringToInteger and compared with
                        // RecSMSCode as a number; any exception clears the entry and is logged to
                        // the server.
                        if (Support.StringToInteger("" + pinEntry.getText() + "") == RecSMSCode) {
                            IsVerified = true;
                            pick_Dialog.dismiss();
                            if (timer2 != null) {
                                // handler2 is assigned together with timer2, so it is non-null
                                // here; cancelling the timer keeps the skip alert from appearing
                                // once registration has started.
                                handler2.removeCallbacks(null);
                                timer2.cancel();
                                timer2 = null;
                            }
                            Register_Rider();
                        } else {
                            IsVerified = false;
                            pinEntry.setText("");
                        }
                    } catch (Exception ex) {
                        pinEntry.setText("");
                        Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }
            });

            // Resend requests a new code while keeping the dialog open, and schedules the alert
            // that offers to register without verification.
            LinearResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Example: SendSMSAccount is 1 on the first press, so the alert is scheduled
                    // after 30000 ms and the counter becomes 2; on the second press it is above 1,
                    // ScheduleTime drops to 1 ms and the alert appears almost at once; after OK in
                    // that alert the counter is 0, so a later press schedules nothing.
                    if (SendSMSAccount > 0) {
                        if (SendSMSAccount > 1)
                            ScheduleTime = 1;

                        if (timer2 != null)
                            timer2.cancel();
                        // A previous timer is cancelled first, leaving at most one pending alert;
                        // the new Handler belongs to the thread running this click.
                        handler2 = new Handler();
                        timer2 = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                handler2.post(new Runnable() {
                                    public void run() {
                                        alertBuilder.setTitle("Alert");
                                        alertBuilder.setMessage("Due to delay in delivering SMS code you can press \"ok\" and confirm your phone later");
                                        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Choosing OK registers without verification:
                                                // IsVerified stays false and SendSMSAccount becomes
                                                // 0.
                                                dialog.dismiss();
                                                pick_Dialog.dismiss();
                                                showProgressDialog();
                                                SendSMSAccount = 0;
                                                Register_Rider();
                                            }
                                        });

                                        alertDialog = alertBuilder.create();
                                        alertDialog.show();
                                    }
                                });
                            }
                        };
                        timer2.schedule(task, ScheduleTime);
                    }

                    SendSMSAccount += 1;
                    // hide keyboard
                    Container.performClick();

                    // IsReSend is true, so the reply only replaces RecSMSCode and opens no second
                    // dialog.
                    SendSMSCode("" + userPhone + "", true);
                    Toast.makeText(getApplicationContext(), "A SMS Code was sent to you again", Toast.LENGTH_LONG).show();
                }
            });

            LinearSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hide keyboard
                    Container.performClick();
                    // Submit accepts only a four-character entry; the keypad lets the entry grow
                    // to five, which this check rejects.
                    if (pinEntry.getText().length() != 4) {
                        errorMessage = "Please Enter the verification code";
                        ShowAlert();
                        return;
                    } else if (Support.StringToInteger("" + pinEntry.getText() + "") == RecSMSCode) {
                        if (timer2 != null) {
                            handler2.removeCallbacks(null);
                            timer2.cancel();
                            timer2 = null;
                        }
                        IsVerified = true;
                        pick_Dialog.dismiss();
                        Register_Rider();
                    } else {
                        IsVerified = false;
                        errorMessage = "Invalid Code. Please Check";
                        ShowAlert();
                        return;
                    }
                }
            });

            // Closes the dialog without registering; pressing the continue button again requests a
            // new code and reopens it.
            LinearDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pick_Dialog.dismiss();
                    // hide keyboard
                    Container.performClick();
                }
            });
            pick_Dialog.show();
        } else {
            // Example: a showing dialog is dismissed, the recursive call finds it not showing and
            // sets it to null, and the next recursive call builds a new dialog, so a fresh
            // instance results after two recursions.
            if (pick_Dialog.isShowing()) {
                pick_Dialog.dismiss();
                ShowVerification();
            } else {
                pick_Dialog = null;
                ShowVerification();
            }
        }
    }
    /**
     * Appends one digit while the entry is shorter than five characters, then rewrites the widget
     * text and vibrates either way. Example: "123" plus "4" gives "1234"; a five-character entry
     * ignores further digits.
     */
    private void addPinEntrytext(String NumberString21) {
        StrTypedPin = pinEntry.getText().toString();
        if (StrTypedPin.length() < 5) {
            StrTypedPin += NumberString21;
        }
        pinEntry.setText(StrTypedPin);
        Support.playVibrate(SignupActivity.this);
    }
    /**
     * Asks the server to send an SMS code to the number prefixed with +1 and keeps the code from
     * the Value field of the JSON reply. On a first send (IsReSend false) the reply opens the pin
     * dialog; on a resend it only replaces RecSMSCode. A reply without Value is reported as an
     * invalid phone number.
     */
    private void SendSMSCode(String CellPhone, final boolean IsReSend) {
        showProgressDialog();
        // The number is appended to the query string without URL encoding, so it must be the raw
        // digits from the masked field; the base URL comes from the AccessURL preference.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, Support.GetPref(getApplication(), "AccessURL") + "/api/smscode?cellphone=+1" + CellPhone + "", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    hideProgressDialog();
                    if (response.has("Value")) {
                        RecSMSCode = response.getInt("Value");

                        if (!IsReSend)
                            ShowVerification();
                    } else {
                        errorMessage = "Invalid Phone Number";
                        ShowAlert();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every error passes through ResetSSLException first, is logged to the server with
                // the request URL, and is then shown through ShowAlert, which hides the progress
                // dialog.
                Support.ResetSSLException(getApplicationContext(), error);
                VolleyLog.e("Error: ", error.getMessage());
                Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity", "URL  :/api/smscode?cellphone=+1" + CellPhone + "" + " Error: " + Support.CatchVolleyError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
                errorMessage = Support.CatchVolleyError(error);
                ShowAlert();
            }
        });
        // Zero retries with the shared network timeout, so each press issues a single POST that
        // fails once on timeout.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        postRequest.setShouldCache(true);
        AppController.getInstance().addToRequestQueue(postRequest);
    }
    //Click Handler
    @Override
    public void onClick(View view) {
        // Continue button: needs a phone number, checks any referral code with the server, then
        // requests the SMS code that opens the pin dialog. An invalid code marks the referral
        // field with an error and stops before any SMS request.
        showProgressDialog();

        // Uses ==, so the flow starts only when getLastActivity() returns the same String object
        // as the "Signup" literal stored in onCreate.
        if (Vars.Static_OBJ.getLastActivity() == "Signup") {

            // An empty raw value means nothing was typed into the mask, so the field gets an error
            // and the progress dialog is hidden.
            userPhone = txt_Phone_Number.getRawText();
            if (userPhone.equals("")) {
                hideProgressDialog();
                txt_Phone_Number.setError("Enter the Cell Number");
            } else {
                if (!edtReferralCode.getText().toString().isEmpty()) {

                    showProgressDialog();
                    WebServices.CheckInvitationCodeValid(this, edtReferralCode.getText().toString(), new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {

                                if (response.has("result")) {
                                    hideProgressDialog();
                                    edtReferralCode.setError("Invalid Referral code!");

                                    return;
                                } else {
                                    // A valid code only unlocks the SMS request; the code itself
                                    // is applied later by ApplyReferralCode, once the account
                                    // exists.
                                    SendSMSCode("" + userPhone + "", false);
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                                hideProgressDialog();
                                errorMessage = "Please Try Again!";
                                ShowAlert();
                                Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/CheckInvitationCodeValid", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                hideProgressDialog();
                            } else {
                                hideProgressDialog();
                                errorMessage = Support.CatchVolleyError(error);
                                ShowAlert();
                                Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/CheckInvitationCodeValid", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        }
                    });

                } else {
                    // Without a referral code the SMS request goes out directly.
                    SendSMSCode("" + userPhone + "", false);
                }
            }
        }
    }

    //Barra de progreso
    private void showProgressDialog() {
        // Show and hide both test isShowing first, so calling either twice has no extra effect.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    //Hide Progress Dialog
    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
    //Login Rider
    public void Login(final AppController.StringRequestCallback callback) {

        // Requests a password grant from the /Token endpoint and hands the raw reply text to the
        // callback, which parses access_token. It is sent once, uncached, through
        // addToRequestQueueHigh.
        StringRequest postRequest = new StringRequest(Request.Method.POST, Support.GetPref(getApplication(), "AccessURL") + "/Token", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The callback runs before the error is logged to the server together with the
                // user name.
                Support.ResetSSLException(getApplicationContext(), error);
                callback.onError(error);
                Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/Login URL : /Token ", "Parms: " + userNameTyped + " Error : " + Support.CatchVolleyError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());

            }
        }) {

            // Turns an error that carries a response body into a VolleyError whose message is that
            // body, decoded with the charset from the headers, and sets errorMessage to the
            // not-registered text. Callers then assign CatchVolleyError's result to errorMessage
            // before ShowAlert, replacing that text.
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    String jsonError = "";
                    try {
                        jsonError = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                    } catch (UnsupportedEncodingException e) {
                        errorMessage = "User is not registered by social media yet or internet is not working";
                        resultRequest = false;
                        return new VolleyError(e.getMessage());
                    }

                    errorMessage = "User is not registered by social media yet or internet is not working";
                    resultRequest = false;
                    return new VolleyError(jsonError);
                }
                return volleyError;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // the POST parameters:
                params.put("grant_type", "password");
                params.put("Username", userNameTyped);
                // Recomputed from the shared login email rather than read from passwordTyped; both
                // give the same value while that email is unchanged.
                params.put("Password", Vars.Static_OBJ.getEmailLogin() + "<PASSWORD_SUFFIX>");

                StringBuilder encodedParams = new StringBuilder();
                try {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        encodedParams.append('=');
                        encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        encodedParams.append('&');
                    }
                    // UTF-8 is a standard charset on every Java platform, so the encoding
                    // exception handled below is part of the checked signature.
                    byte[] result = encodedParams.toString().getBytes("UTF-8");
                    return result;
                } catch (UnsupportedEncodingException uee) {
                    errorMessage = "Internal error";
                    resultRequest = false;
                    Log.e("errorLogingetBody", uee.getMessage());
                    throw new RuntimeException("Encoding not supported: " + "UTF-8", uee);
                }
            }

        };
        // One attempt with the shared timeout and no cache, so each login reaches the server.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        postRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueueHigh(postRequest);
    }
    //Mostar la alerta
    public void ShowAlert(){
        // Shows errorMessage in an OK alert after hiding the progress dialog. The text is copied
        // into the builder before errorMessage is cleared, so the visible alert keeps it; an empty
        // errorMessage gives an alert with only its title.
        hideProgressDialog();
        alertBuilder.setTitle("Alert");
        alertBuilder.setMessage(errorMessage);
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog = alertBuilder.create();
        alertDialog.show();
        // Clearing after show lets the next error start from an empty message; resultRequest
        // returns to true in the same step.
        errorMessage = "";
        resultRequest = true;
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //Check Existing Device Id Login
    public void CheckExistingDeviceId(final String Redirection) {
        // Decides whether the rider may sign in on this device. When the device id recorded for
        // the rider is non-empty and differs from this device's id, the user must confirm;
        // otherwise the active-rider entry is updated, the logout and Firebase services start and
        // the token step runs. Redirection, 1 or 2, is passed on unchanged to UpdateTokenToServer.
        RiderRoomPath = Vars.Firebase_DB + "riders/" + Support.GetPref(getApplicationContext(), "Pref_Static_RiderId") + "/devices";
        // An empty ExistRiderDevice and a match with this device both count as no other device and
        // take the else branch.
        if (!Vars.ExistRiderDevice.equals("") && !Vars.ExistRiderDevice.equals(Support.GetDeviceId(SignupActivity.this))) {
            hideProgressDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
            builder.setMessage("Your login is stuck in this device or has used in some other device. Do you want to sign in here ?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // On Yes, LogoutService is started before and again after the
                            // active-rider update, then the token step runs with the progress
                            // dialog shown.
                            startService(new Intent(SignupActivity.this, LogoutService.class));
                            startService(new Intent(getApplicationContext(), FirebaseService.class));
                            WebServices.CreateUpdateActiveRider(SignupActivity.this, Vars.FireBaseCurrentActiveRiderRoom + Vars.Static_OBJ.getRiderId(), SignupActivity.this);
                            startService(new Intent(SignupActivity.this, LogoutService.class));
                            UpdateTokenToServer(Redirection);
                            showProgressDialog();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // On No the dialog closes and the user stays on this screen, with the
                            // session data already written to preferences.
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Same steps as the Yes branch without asking; here LogoutService is started once.
            WebServices.CreateUpdateActiveRider(SignupActivity.this, Vars.FireBaseCurrentActiveRiderRoom + Vars.Static_OBJ.getRiderId(), SignupActivity.this);
            startService(new Intent(SignupActivity.this, LogoutService.class));
            startService(new Intent(getApplicationContext(), FirebaseService.class));
            UpdateTokenToServer(Redirection);
        }
    }

    /**
     * Clears the rider's devices node in Firebase, registers this device's Firebase token with
     * IncludeToken, then loads the unread notification count for the launcher badge. Redirection 1
     * opens MenuPageActivity at once with the marker Main; 2 first shows the registration success
     * message and opens the menu when OK is pressed, with the marker Signup. Requires
     * RiderRoomPath from CheckExistingDeviceId and the access token from Login.
     */
    public void UpdateTokenToServer(final String Redirection) {

        // The devices node is cleared before the network check below, so the removal is issued
        // even when the method returns there.
        AppController.getFirebaseRef().child(RiderRoomPath).removeValue();
        Log.e("Token", "" + FirebaseInstanceId.getInstance().getToken());

        if (Support.IsNetworkNotConnected(SignupActivity.this)) return;

        IncludeToken(new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Runs only after IncludeToken succeeds; a failure of either request ends the flow
                // with the generic error alert.
                WebServices.NoReadNotificationCount(SignupActivity.this, new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        hideProgressDialog();
                        try {
                            if (response.has("count")) {
                                // The count goes into Vars.NotificationUnreadCount and onto the
                                // launcher icon; a reply without count leaves both unchanged and
                                // navigation still follows.
                                Vars.NotificationUnreadCount = Support.StringToInteger(response.getString("count"));
                                ShortcutBadger.applyCount(getApplicationContext(), Vars.NotificationUnreadCount);
                            }
                            hideProgressDialog();

                            // Both intents clear the task, so Back cannot return to sign-up; a
                            // Redirection other than 1 or 2 leaves the user on this screen.
                            if (Redirection.equals("1")) {
                                intent = new Intent(SignupActivity.this, MenuPageActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                Vars.Static_OBJ.setLastActivity("Main");
                                startActivity(intent);
                            } else if (Redirection.equals("2")) {
                                // Occurrence 2 is reported with the rider id and email, then the
                                // success message is built here instead of through ShowAlert so
                                // its OK button can navigate.
                                Support.SendOccurrenceToServer(SignupActivity.this, 2, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                                errorMessage = "User has been registered successful, please inform your mean of payment";

                                hideProgressDialog();
                                alertBuilder.setTitle("Alert");
                                alertBuilder.setMessage(errorMessage);
                                alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        intent = new Intent(SignupActivity.this, MenuPageActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        Vars.Static_OBJ.setLastActivity("Signup");
                                        startActivity(intent);
                                    }
                                });
                                alertDialog = alertBuilder.create();
                                alertDialog.show();
                            }
                        } catch (JSONException e) {
                            Support.SendErrorLogToServer(SignupActivity.this, "android/rider/Signup/NotificaitonCount", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            Log.e("errorFetchRider", e.toString());
                            ShowAlert();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (error instanceof TimeoutError) {
                            // This timeout text is a literal, unlike the database label used by
                            // the other timeout handlers.
                            Support.ShowAlert(SignupActivity.this, "Connection Timeout! Please try again later!");
                            hideProgressDialog();
                        } else {
                            Log.e("errorSendRequest", error.toString());
                            errorMessage = "error";
                            ShowAlert();
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(SignupActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    Log.e("errorSendRequest", error.toString());
                    errorMessage = "error";
                    ShowAlert();
                }
            }
        });
    }

    /**
     * Registers the device's Firebase token for the rider by POSTing riderId and token as query
     * parameters with driverId 0, authorized by the bearer token from Login. parseNetworkResponse
     * wraps the plain reply text in a JSON object before the callback sees it.
     */
    public void IncludeToken(final AppController.JSONObjectCallback callback) {

        // The Firebase token is read at call time and appended without URL encoding; the access
        // token must already be stored by Login, since getHeaders reads it when the request is
        // sent.
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, Support.GetPref(getApplication(), "AccessURL") + "/api/UsersTokenSignin?driverId=0&riderId=" + Vars.Static_OBJ.getRiderId() + "&token=" + FirebaseInstanceId.getInstance().getToken() + "", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Support.ResetSSLException(getApplicationContext(), error);
                callback.onError(error);
                Support.SendErrorLogToServer(SignupActivity.this, "android/rider/ExternalLoginActivity/IncludeToken", "URL: /api/UsersTokenSignin?driverId=0&riderId=" + Vars.Static_OBJ.getRiderId() + "&token=" + FirebaseInstanceId.getInstance().getToken() + "" + " || Error" + error, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    // Example: a reply body OK becomes {"result":"OK"}. The body is inserted
                    // without escaping, so it must contain no double quote; otherwise the parse
                    // fails and the error listener receives a ParseError.
                    jsonString = "{\"result\":\"" + jsonString + "\"}";
                    return Response.success(jsonString != null && jsonString.length() > 0 ? new JSONObject(jsonString) : null, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

            // Sends the stored access token as a Bearer credential; the header map is built anew
            // on each call.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return headers;
            }
        };
        // No retries and no cache, the same policy as the login request.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        postRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Empty override of the RuntimePermissionsActivity hook; nothing in this activity requests
     * permissions.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {

    }
}
