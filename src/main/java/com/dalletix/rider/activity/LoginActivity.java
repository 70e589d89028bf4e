/*
 * Runs the rider sign-in screen. It takes an email and password, or a Facebook or Google account,
 * and posts them to the login web service. A successful reply passes down a fixed chain of
 * methods, and each one writes part of the reply into shared preferences and the global
 * Vars.Static_OBJ before calling the next: parseSuccessResponse, GetEnterprise, FetchLanguageList,
 * ContinueLanguageUpdate, CheckExistingDeviceId, then UpdateTokenToServer, which opens
 * MenuPageActivity. Social logins take the same path by deriving a password from the account
 * email. Saved credentials make onCreate press sign-in on its own, and a few reserved passwords
 * switch backend settings and restart InitActivity instead.
 */
package com.dalletix.rider.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Enterprise;
import com.dalletix.rider.model.LabelPojo;
import com.dalletix.rider.service.ClearFirebase;
import com.dalletix.rider.service.FirebaseService;
import com.dalletix.rider.service.LogoutService;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.dalletix.rider.util.onFirebaseActionCompletedListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for all four buttons and as the Google client's connection-failure
 * listener. The network callbacks share state through fields, so emailTyped and passwordTyped must
 * hold the credentials being tried before GetLoginTables runs.
 */
public class LoginActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
    LoginButton loginButton;
    CallbackManager callbackManager;
    DBAdapter db;
    Intent intent;
    /**
     * Name of the preferences file whose "email" and "password" entries fill the form in onCreate.
     */
    public static String PREFS_NAME = "credentials";
    public String userNameTyped;
    protected EditText txtEmail;
    private GoogleSignInOptions gso;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code for the Google sign-in intent. onActivityResult sends results with this code to
     * handleSignInResult and every other code to the Facebook callback manager.
     */
    private int RC_SIGN_IN = 100;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    private EditText txtPassword;
    /**
     * Credentials of the current attempt. They are set from the text boxes, the saved preferences
     * or a social account, and read later by the network callbacks and by parseSuccessResponse.
     */
    public String emailTyped = "";
    protected String passwordTyped = "";
    private Switch stwRememberMe;
    private Button btnSignin;
    private Button btnForgot;
    private Button btnFacebook;
    private Button btnGoogle;
    private ProgressDialog pDialog;
    /**
     * Text shown by ShowAlert and ShowAlertRegister. Both reset it to empty after showing, so this
     * default only applies until the first alert.
     */
    private String errorMessage = "Internet is not working";
    /**
     * Message for the other-device prompt in CheckExistingDeviceId. onResume replaces it with the
     * localized login_stuck label when the label table has content.
     */
    String Strlogin_stuck = "Your login is stuck in this device or has used in some other device.";
    /**
     * Set by CheckExistingDeviceId and read by UpdateTokenToServer, so the token update has to
     * come after that check.
     */
    String RiderRoomPath;

    /**
     * Builds the form, uses database labels over built-in texts where they exist, and prepares
     * both social sign-ins. It may start a login straight away from saved credentials.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized before the layout is inflated, because the layout
        // contains the SDK's LoginButton.
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_login);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Caches the application object in the global that the login chain fills with the
        // logged-in user's details.
        Vars.Static_OBJ = ((AppController) getApplicationContext());

        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);

        // Mode 0 is MODE_PRIVATE, and empty strings are the defaults, so a fresh install shows
        // empty boxes. The Pref_Email_Login values read further down can overwrite these texts.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        txtEmail.setText(settings.getString("email", ""));
        txtPassword.setText(settings.getString("password", ""));
        stwRememberMe = findViewById(R.id.stwRememberMe);

        // Shown while any request in the login chain is in flight. It is not cancelable, so the
        // user cannot dismiss it mid-login.
        pDialog = new ProgressDialog(LoginActivity.this);
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);

        // All four buttons share this activity's onClick, which picks the action by view id.
        btnSignin = findViewById(R.id.btnSignin);
        btnSignin.setOnClickListener(this);
        btnForgot = findViewById(R.id.btnForgot);
        btnForgot.setOnClickListener(this);
        btnFacebook = findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(this);
        btnGoogle = findViewById(R.id.btnGoogle);
        btnGoogle.setOnClickListener(this);

        alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
        alertDialog.setTitle("Alert");
        alertBuilder = new AlertDialog.Builder(this);

        // Labels come from the local language table. When the table is empty, English hints are
        // used instead. A database failure is only reported to the server, and the layout's own
        // texts stay.
        try {
            db = new DBAdapter(this, getFilesDir().getAbsolutePath());
            db.prepareDatabase();

            if (!db.IsLanguageTableEmpty()) {
                btnFacebook.setText(db.GetLabel("Facebook"));
                btnGoogle.setText(db.GetLabel("Google"));
                ((TextView) findViewById(R.id.txtOr)).setText(db.GetLabel("Or"));
                txtEmail.setHint(db.GetLabel("Email"));
                txtPassword.setHint(db.GetLabel("Password"));
                btnSignin.setText(db.GetLabel("Signin"));
                stwRememberMe.setText(db.GetLabel("Remember_me"));
                btnForgot.setText(db.GetLabel("Forgot_password"));
                if (pDialog != null)
                    pDialog.setMessage(db.GetLabel("Loading") + "...");
            } else {
                txtEmail.setHint("Email");
                txtPassword.setHint("Password");
                if (pDialog != null)
                    pDialog.setMessage("Loading...");
            }
        }
        catch (Exception ex) {
            Support.SendErrorLogToServer(this, "android/rider/LoginActivity", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

        // The email scope is requested because the account email becomes both the login id and the
        // base of the derived password.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and reports unresolved failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(this)
                .build();

        loginButton = findViewById(R.id.login_button);
        // Only the email permission is requested; the Graph callback below reads just the email
        // field.
        loginButton.setReadPermissions(Collections.singletonList("email"));
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
                // A successful Facebook login triggers an asynchronous Graph /me request. Of the
                // fields asked for, only email is used.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // getString throws when the profile has no email. The attempt
                                    // then ends in the catch with only an error report.
                                    String mail = object.getString("email");
                                    emailTyped = mail;
                                    // Social accounts have no typed password, so one is derived
                                    // from the email plus a fixed suffix. The sign-in validation
                                    // uses that suffix to recognise social passwords, and
                                    // LOGIN_TYPE marks the session as social.
                                    passwordTyped = mail + "Cdi01";
                                    Support.SetPref(LoginActivity.this, "Pref_Email_Login", emailTyped);
                                    Support.SetPref(LoginActivity.this, "Pref_Password", passwordTyped);
                                    Support.SetPref(LoginActivity.this, "LOGIN_TYPE", "social");
                                    GetLoginTables();
                                    // Logs out of Facebook right after the app login has been
                                    // started. The app login continues through GetLoginTables on
                                    // its own.
                                    if (LoginManager.getInstance() != null) {
                                        LoginManager.getInstance().logOut();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.e("Error", "Cancel");

            }

            @Override
            public void onError(FacebookException exception) {
                System.out.println("onError");
            }
        });

        // Auto-login: when both remembered credentials are non-empty, the form is filled and a
        // sign-in click is simulated, which runs the same reserved-password checks, validation and
        // request as a manual tap. The switch is set before its listener is attached below.
        emailTyped = Support.GetPref(this, "Pref_Email_Login");
        passwordTyped = Support.GetPref(this, "Pref_Password");
        if (!emailTyped.equals("") && !passwordTyped.equals("")) {
            txtEmail.setText(emailTyped);
            txtPassword.setText(passwordTyped);
            stwRememberMe.setChecked(true);
            btnSignin.performClick();
        }
        else if (Support.GetPref(getApplicationContext(), "hasRide").equals("true")){
            emailTyped = Support.GetPref(getApplicationContext(), "Current_Email_Login");
            passwordTyped = Support.GetPref(getApplicationContext(), "Current_Password_Login");
            txtEmail.setText(emailTyped);
            txtPassword.setText(passwordTyped);
            btnSignin.performClick();
        }
        // The listener is attached after the auto-login block, so the setChecked(true) above does
        // not fire it. Later changes do fire it, including those in onClick and
        // parseSuccessResponse.
        stwRememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking forgets the remembered credentials and the hasRide flag, which turns
                // off both auto-login paths in onCreate. Checking saves whatever is currently
                // typed in the boxes.
                if (!isChecked) {
                    Support.SetPref(LoginActivity.this, "Pref_Email_Login", "");
                    Support.SetPref(LoginActivity.this, "Pref_Password", "");
                    Support.SetPref(getApplicationContext(), "hasRide", "");
                }
                else {
                    emailTyped = txtEmail.getText().toString().trim();
                    passwordTyped = txtPassword.getText().toString();
                    Support.SetPref(LoginActivity.this, "Pref_Email_Login", emailTyped);
                    Support.SetPref(LoginActivity.this, "Pref_Password", passwordTyped);
                }
                // Sets an OK result on every toggle, for a caller that started this screen for a
                // result.
                Intent in = new Intent();
                setResult(RESULT_OK, in);
            }
        });
    }

    public void HideKeyboardClicker(View view) {
        // Takes a View only so it fits a click-handler signature; the view is not used.
        Support.hideKeyboard(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow enabled in onCreate, acts as Back.
        onBackPressed();
        return true;
    }

    /**
     * Each show resets the message to the English default, replacing any localized text set in
     * onCreate.
     */
    private void showProgressDialog() {
        if (!pDialog.isShowing()) {
            pDialog.setMessage("Loading...");
            pDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The dialog is dismissed before the window goes away so it is not left attached. Any
            // exception here is only printed.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity hides the soft keyboard. Returning true marks the
        // event as consumed.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSignin:
                // FirebaseService is stopped before a new attempt. CheckExistingDeviceId starts it
                // again once the login succeeds.
                stopService(new Intent(getApplicationContext(), FirebaseService.class));
                emailTyped = txtEmail.getText().toString().trim();
                passwordTyped = txtPassword.getText().toString();

                // Special passwords switch the backend environment and restart the app
                if (passwordTyped.equals("@api@")) {
                    // Unchecking remember-me fires the listener, which clears the saved
                    // credentials, so the restart does not sign in again. Clearing tbl_label drops
                    // labels that came from the previous backend.
                    stwRememberMe.setChecked(false);
                    db.ClearTable("tbl_label");
                    Support.ClearPref(getApplicationContext(), "isSSLEnabled");
                    Support.SetPref(getApplicationContext(), "Testing", "api");
                    // MainUrl and Firebase_DB are static globals, and the Testing preference
                    // records the choice. finish() followed by a fresh InitActivity starts over
                    // with the new setting.
                    InitActivity.MainUrl = "api";
                    Vars.Firebase_DB = "dalletix";
                    finish();
                    startActivity(new Intent(LoginActivity.this, InitActivity.class));
                    return;
                } else if (passwordTyped.equals("@apih@")) {
                    Support.ClearPref(getApplicationContext(), "isSSLEnabled");
                    stwRememberMe.setChecked(false);
                    db.ClearTable("tbl_label");
                    Vars.Firebase_DB = Vars.Firebase_Hml;
                    Support.SetPref(getApplicationContext(), "Testing", "apih");
                    InitActivity.MainUrl = "apih";
                    finish();
                    startActivity(new Intent(LoginActivity.this, InitActivity.class));
                    return;
                } else if (passwordTyped.equals("@api2@")) {
                    Support.ClearPref(getApplicationContext(), "isSSLEnabled");
                    stwRememberMe.setChecked(false);
                    db.ClearTable("tbl_label");
                    Vars.Firebase_DB = Vars.Firebase_Live;
                    Support.SetPref(getApplicationContext(), "Testing", "api2");
                    InitActivity.MainUrl = "api2";
                    finish();
                    startActivity(new Intent(LoginActivity.this, InitActivity.class));
                    return;
                }
                else if (passwordTyped.equals("@remove@")){
                    Support.ClearPref(getApplicationContext(), "isSSLEnabled");
                    stwRememberMe.setChecked(false);
                    db.ClearTable("tbl_label");
                    InitActivity.MainUrl = "api2";
                    Vars.Firebase_DB = Vars.Firebase_Live;
                    Support.SetPref(getApplicationContext(), "Testing", "removed");
                    finish();
                    startActivity(new Intent(this, InitActivity.class));
                    return;
                }
                else {
                    // Both empty checks run before deciding, so both fields can show their error
                    // at once.
                    boolean isError = false;
                    if (emailTyped.equals("")) {
                        txtEmail.setError("Please Enter Email");
                        isError = true;
                    }

                    if (passwordTyped.equals("")) {
                        txtPassword.setError("Please Enter Password");
                        isError = true;
                    }

                    // A password that contains the social suffix is refused unless LOGIN_TYPE is
                    // social, so a derived password cannot be typed by hand for an email login.
                    // Example: with LOGIN_TYPE empty and such a password, the toast shows and no
                    // request is sent.
                    if (!Support.GetPref(getApplicationContext(), "LOGIN_TYPE").equals("social") && passwordTyped.contains("Cdi01")) {
                        Toast.makeText(this, "You must login with social media!", Toast.LENGTH_LONG).show();
                        isError = true;
                    }

                    if (!isError) {
                        GetLoginTables();
                    }
                }
                break;
            case R.id.btnForgot:
                intent = new Intent(this, ForgotPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.btnFacebook:
                // The app's own Facebook button forwards to the SDK LoginButton, whose callback
                // was registered in onCreate.
                loginButton.performClick();
                break;
            case R.id.btnGoogle:
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // The result comes back in onActivityResult under RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN);
                break;
        }
    }

    /**
     * Sends the login request for emailTyped and passwordTyped, and returns early when Support
     * reports no network. A reply that signals success goes to parseSuccessResponse; any other
     * reply ends in an alert.
     */
    private void GetLoginTables() {
        if (Support.IsNetworkNotConnected(LoginActivity.this)) {
            return;
        }
        showProgressDialog();

        // Occurrence 13 is reported with id 0 because no rider id is known yet. A later redirect
        // reports occurrence 12 with the rider id.
        Support.SendOccurrenceToServer(LoginActivity.this, 13, 0L, emailTyped);

        WebServices.NewLogin(LoginActivity.this, emailTyped, passwordTyped, new AppController.StringRequestCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject j = new JSONObject(response);

                    // getString throws if ErrorMessage is missing, which ends in the catch. The
                    // text "null", a JSON null read as a string, marks success.
                    if ((j.getString("ErrorMessage") == null) || (j.getString("ErrorMessage").equals("null"))) {
                        parseSuccessResponse(j);
                    }
                    else {
                        // With labels loaded, known ErrorReturn codes map to localized texts.
                        // Example: "107" gives the incorrect email or password label. An unlisted
                        // code such as "300" falls to default and shows the server's own
                        // ErrorMessage.
                        if (!db.IsLanguageTableEmpty()) {
                            switch (j.getString("ErrorReturn")) {
                                case "100":
                                    errorMessage = db.GetLabel("Email_does_not_exist");
                                    break;
                                case "101":
                                    errorMessage = db.GetLabel("You_did_not_signup_by_social_media");
                                    break;
                                case "102":
                                    errorMessage = db.GetLabel("You_have_not_finished_signup_process");
                                    break;
                                case "103":
                                    errorMessage = db.GetLabel("User_is_not_registered_as_Driver");
                                    break;
                                case "104":
                                    errorMessage = db.GetLabel("Driver_is_not_registered");
                                    break;
                                case "105":
                                    errorMessage = db.GetLabel("You_did_not_complete_signup");
                                    break;
                                case "106":
                                    errorMessage = db.GetLabel("You_are_not_approved_yet");
                                    break;
                                case "107":
                                    errorMessage = db.GetLabel("The_email_or_password_is_incorrect");
                                    break;
                                case "108":
                                    errorMessage = db.GetLabel("Internet_is_not_working") + "." + db.GetLabel("Please_Try_Again");
                                    break;
                                case "109":
                                    errorMessage = db.GetLabel("Server_is_not_available_right_now");
                                    break;
                                case "110":
                                    errorMessage = db.GetLabel("You_dont_have_vehicle_registered");
                                    break;
                                case "200":
                                    errorMessage = db.GetLabel("Email_does_not_exist_not_registered_as_User");
                                    break;
                                case "202":
                                    errorMessage = db.GetLabel("Rider_is_not_registered");
                                    break;
                                default:
                                    errorMessage = j.getString("ErrorMessage");
                                    break;
                            }

                            // If the label lookup returned empty text, the server's message is
                            // shown instead.
                            if (errorMessage.isEmpty()) {
                                errorMessage = j.getString("ErrorMessage");
                            }

                            ShowAlert();
                        } else {
                            // Without any labels, the server's message is shown as it is.
                            errorMessage = j.getString("ErrorMessage");
                            ShowAlert();
                        }
                    }
                } 
                catch (Exception ex) {
                    ex.printStackTrace();
                    Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A timeout shows a localized retry message and sends no error report. Other
                // failures show a fixed English alert and send both the error and the email to the
                // error log.
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(LoginActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                    return;
                }

                errorMessage = "Invalid email / password / internet is not working !";
                ShowAlert();

                Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity/NewLogin", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity/NewLogin Parms", emailTyped, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        });
    }

    /**
     * Saves the credentials that worked and the user's identity, checks the rider role, and then
     * continues to GetEnterprise. The Current_* credentials are written on every success, so the
     * hasRide auto-login in onCreate can reuse them whatever the switch says.
     */
    private void parseSuccessResponse(JSONObject j) {
        try {
            Support.SetPref(getApplicationContext(), "Current_Email_Login", emailTyped);
            Support.SetPref(getApplicationContext(), "Current_Password_Login", passwordTyped);
            // If the switch was off, checking it fires the listener, which saves the text-box
            // contents. After a social login the boxes may not hold emailTyped, so the explicit
            // SetPref calls right after overwrite them with the credentials that actually worked.
            stwRememberMe.setChecked(true);
            if (stwRememberMe.isChecked()) {
                Support.SetPref(LoginActivity.this, "Pref_Email_Login", emailTyped);
                Support.SetPref(LoginActivity.this, "Pref_Password", passwordTyped);
            }
            else {
                if (Support.GetPref(getApplicationContext(), "LOGIN_TYPE").equals("social")) {
                    stwRememberMe.setChecked(true);
                    Support.SetPref(LoginActivity.this, "Pref_Email_Login", emailTyped);
                    Support.SetPref(LoginActivity.this, "Pref_Password", passwordTyped);
                }
            }
            Vars.Static_OBJ.setEmail(emailTyped);
            Vars.Static_OBJ.setNameLogin(userNameTyped);

            // UserId and Provider go into both the in-memory global and Pref_Static_* preferences.
            // A JSON null provider, read as "null", is stored as an empty string.
            Vars.Static_OBJ.setUserId(j.getString("UserId"));
            if ((j.getString("Provider").equals(null))
                    || (j.getString("Provider").equals("null")))
                Vars.Static_OBJ.setProvider("");
            else
                Vars.Static_OBJ.setProvider(j.getString("Provider"));

            Support.SetPref(LoginActivity.this, "Pref_Static_Email", emailTyped);
            Support.SetPref(LoginActivity.this, "Pref_Static_NameLogin", userNameTyped);
            Support.SetPref(LoginActivity.this, "Pref_Static_UserId", j.getString("UserId"));
            Support.SetPref(LoginActivity.this, "Pref_Static_Provider", Vars.Static_OBJ.getProvider());

            String access_Token = j.getString("AccessToken");

            Vars.Static_OBJ.setToken(access_Token);
            Support.SetPref(LoginActivity.this, "Pref_Static_Token",access_Token);
            // Only role 5 continues. RoleId is read as an int and compared as text. Example:
            // RoleId 3 becomes "3", so the User_must_rider alert opens and its OK button leads to
            // SignupActivity.
            if (!String.valueOf(j.getInt("RoleId")).equals("5")) {
                errorMessage = db.GetLabel("User_must_rider");
                ShowAlertRegister();
                return;
            }

            // ForbiddenWordsInChat is optional and copied only when present, so an earlier value
            // survives a reply without it.
            if (j.has("ForbiddenWordsInChat")) {
                Support.SetPref(getApplicationContext(), "ForbiddenWords", j.getString("ForbiddenWordsInChat"));
            }
            GetEnterprise(j);
            
        } catch (Exception e) {
            Support.SendErrorLogToServer(LoginActivity.this, "android/rider/parseSuccessResponse", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
            e.printStackTrace();
        }
    }

    /**
     * Maps the Enterprise object with Gson, copies its settings into preferences and globals, and
     * then calls FetchLanguageList. Any exception, for example a missing Enterprise key, is
     * reported and ends in ShowAlert, which stops the chain.
     */
    private void GetEnterprise(final JSONObject j) {
        try
        {
            JSONObject jsonEnterprise = j.getJSONObject("Enterprise");
            Gson gsonenterprise = new Gson();
            Type typeEnterprice = new TypeToken<Enterprise>() {
            }.getType();
            Enterprise enterprice = gsonenterprise.fromJson(jsonEnterprise.toString(), typeEnterprice);
            // Numbers become text by concatenation, so a null boxed value would be stored as
            // "null". The optional fields below are skipped when null, which keeps any value
            // stored earlier.
            Support.SetPref(getApplicationContext(), "MinimumMileInformArrival", "" + enterprice.MinimumMileInformArrival);

            if (enterprice.MinimumRideDistanceInMeters != null) {
                Support.SetPref(getApplicationContext(), "MinimumRideDistanceInMeters", "" + enterprice.MinimumRideDistanceInMeters);
            }

            Support.SetPref(getApplicationContext(), "MapRequestAmount", enterprice.MapRequestAmount);

            if (enterprice.MinimumRideTimeInMinutes != null)
                Support.SetPref(getApplicationContext(), "MinimumRideTimeInMinutes", "" + enterprice.MinimumRideTimeInMinutes);

            if (enterprice.MaximumRideDistanceInMiles != null)
                Support.SetPref(getApplicationContext(), "MaximumRideDistanceInMiles", "" + enterprice.MaximumRideDistanceInMiles);

            if (enterprice.MaximumRideTimeInMinutes != null)
                Support.SetPref(getApplicationContext(), "MaximumRideTimeInMinutes", "" + enterprice.MaximumRideTimeInMinutes);

            // The timeout is multiplied by 1000 into milliseconds. Example: AndroidRequestTimeout
            // 30 gives NetworkTimeout 30000, stored as "30000".
            Vars.NetworkTimeout = (enterprice.AndroidRequestTimeout * 1000);
            Support.SetPref(getApplicationContext(), "NetworkTimeout", "" + Vars.NetworkTimeout);
            // Only the exact text "true" turns the tutorial on; null or any other value stores
            // "false".
            if (enterprice.ShowTutorialAndroidRider != null && enterprice.ShowTutorialAndroidRider.equals("true"))
                Support.SetPref(getApplicationContext(), "ShowTutorialAndroidRider", "true");
            else
                Support.SetPref(getApplicationContext(), "ShowTutorialAndroidRider", "false");

            if (enterprice.SearchDistanceLimit != null)
                Support.SetPref(getApplicationContext(), "SearchDistanceLimit", enterprice.SearchDistanceLimit);

            Support.SetPref(getApplicationContext(), "TollSmartKey", enterprice.TollApiKey);

            // PaypalIsLive chooses between live and sandbox ids. Example: "true" with a PaypalId
            // sets the live id and secret. "true" with a null PaypalId, or "false", tries the
            // sandbox pair. A missing or "null" value leaves PAYPAL_CLIENT_ID empty.
            if (enterprice.PaypalIsLive != null && !enterprice.PaypalIsLive.equals("null")) {
                Support.SetPref(getApplicationContext(), "PaypalIsLive", enterprice.PaypalIsLive);
                if (enterprice.PaypalIsLive.equals("true") && enterprice.PaypalId != null && !enterprice.PaypalId.equals("null")) {
                    Vars.PAYPAL_CLIENT_ID = enterprice.PaypalId;
                    Support.SetPref(getApplicationContext(), "PaypalId",enterprice.PaypalId);
                    Support.SetPref(getApplicationContext(), "PaypalSecretKey", enterprice.PaypalSecretKey);
                }
                else {
                    if (enterprice.PaypalIdSandBox != null && !enterprice.PaypalIdSandBox.equals("null")) {
                        Vars.PAYPAL_CLIENT_ID = enterprice.PaypalIdSandBox;
                        Support.SetPref(getApplicationContext(), "PaypalId",enterprice.PaypalIdSandBox);
                        Support.SetPref(getApplicationContext(), "PaypalSecretKey", enterprice.PaypalSecretKeySandBox);
                    }
                    else {
                        Vars.PAYPAL_CLIENT_ID = "";
                    }
                }
            }
            else {
                Vars.PAYPAL_CLIENT_ID = "";
            }

            // StripeIsLive chooses the live or sandbox publish key and secret. When it is missing
            // or "null", neither is touched, and the publish key saved below is whatever
            // Static_OBJ already held.
            if (enterprice.StripeIsLive != null && !enterprice.StripeIsLive.equals("null")) {
                if (enterprice.StripeIsLive.equals("true")) {
                    Vars.Static_OBJ.setPublishKeyStripe(enterprice.PublishKeyStripe);
                    Support.SetPref(getApplicationContext(), "SecretKeyStripe",enterprice.SecretKeyStripe);
                }
                else {
                    Vars.Static_OBJ.setPublishKeyStripe(enterprice.PublishKeyStripeSandBox);
                    Support.SetPref(getApplicationContext(), "SecretKeyStripe",enterprice.SecretKeyStripeSandBox);
                }
            }

            Support.SetPref(getApplicationContext(), "UpdateTimeDriverOnMap", "" + enterprice.UpdateTimeDriverOnMap);

            Support.SetPref(getApplicationContext(), "ShowChangeLanguageInAndroid", enterprice.ShowChangeLanguageInAndroid);

            Support.SetPref(LoginActivity.this,"Pref_Static_EnterPrice_PublishKeyStripe", Vars.Static_OBJ.getPublishKeyStripe());

            // Follows from the client id chosen above: it is false whenever neither a live nor a
            // sandbox id could be used.
            if (!Vars.PAYPAL_CLIENT_ID.isEmpty())
                Support.SetPref(getApplicationContext(), "IsPayPalEnabled", true);
            else
                Support.SetPref(getApplicationContext(), "IsPayPalEnabled", false);

            Support.SetPref(getApplicationContext(), "AccurancyAndroidInMeters", "" + enterprice.AccurancyAndroidInMeters);

            // CancelFee, CancelTimeSeconds, ServiceFee and RideTimeLimit each fall back to zero in
            // memory and "0" in preferences when absent, so these four keys are written on every
            // pass.
            if (enterprice.CancelFee != null) {
                Vars.Static_OBJ.setCancelFee(enterprice.CancelFee);
                Support.SetPref(LoginActivity.this,"Pref_Static_EnterPrice_CancelFee","" + enterprice.CancelFee);
            }
            else {
                Vars.Static_OBJ.setCancelFee(0.0);
                Support.SetPref(LoginActivity.this,"Pref_Static_EnterPrice_CancelFee", "0");
            }

            if (enterprice.CancelTimeSeconds != null) {
                Vars.Static_OBJ.setCancelTimeSeconds(enterprice.CancelTimeSeconds.intValue());
                Support.SetPref(LoginActivity.this,"Pref_Static_EnterPrice_CancelTimeSeconds","" + enterprice.CancelTimeSeconds);
            }
            else {
                Vars.Static_OBJ.setCancelTimeSeconds(0L);
                Support.SetPref(LoginActivity.this,"Pref_Static_EnterPrice_CancelTimeSeconds","0");
            }

            if (enterprice.ServiceFee != null) {
                Vars.Static_OBJ.setServiceFee(enterprice.ServiceFee);
                Support.SetPref(LoginActivity.this,"Pref_Static_EnterPrice_ServiceFee","" + enterprice.ServiceFee);
            }
            else {
                Vars.Static_OBJ.setServiceFee(0.0);
                Support.SetPref(LoginActivity.this,"Pref_Static_EnterPrice_ServiceFee", "0");
            }

            if (enterprice.RideTimeLimit != null) {
                Vars.Static_OBJ.setRideTimeLimit(enterprice.RideTimeLimit.intValue());
                Support.SetPref(LoginActivity.this,"Pref_Static_EnterPrice_RideTimeLimit","" + enterprice.RideTimeLimit);
            }
            else {
                Vars.Static_OBJ.setRideTimeLimit(0L);
                Support.SetPref(LoginActivity.this,"Pref_Static_EnterPrice_RideTimeLimit", "0");
            }

            if (enterprice.PaypalEstimateExtraPercent != null)
                Support.SetPref(LoginActivity.this,"PaypalEstimateExtraPercent", enterprice.PaypalEstimateExtraPercent);

            Vars.Static_OBJ.setMinimumTimeSetSchedule(enterprice.MinimumTimeSetSchedule);
            Vars.Static_OBJ.setTimeRiderWaitForRequest(enterprice.TimeRiderWaitForRequest);

            Support.SetPref(LoginActivity.this,"Pref_Static_EnterPrice_MinimumTimeSetSchedule","" + enterprice.MinimumTimeSetSchedule);
            Support.SetPref(LoginActivity.this,"Pref_Static_EnterPrice_TimeRiderWaitForRequest","" + enterprice.TimeRiderWaitForRequest);

            // The chain continues only after every enterprise setting above has been written
            // without an exception.
            FetchLanguageList(j);
        }
        catch (Exception ex) {
            Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity/GetEnterprise", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
            ShowAlert();
        }
    }

    /**
     * Decides whether the local label table must be refreshed before continuing. It acts only when
     * the Rider object has RiderId; otherwise nothing further is called. A changed
     * CurrentLanguageId triggers a download. With the same language, a different
     * LastDateTimeUpdatedLanguage triggers one. With no language id and an empty table, English
     * (id 1) is downloaded. Each path that does not download calls ContinueLanguageUpdate
     * directly.
     */
    private void FetchLanguageList(final JSONObject j) {
        try {
            JSONObject jrider = j.getJSONObject("Rider");
            if (jrider.has("RiderId")) {
                // Example: stored "2" and reply "3" saves 3 and downloads that language's labels.
                // Stored and reply both "3" moves on to the timestamp check.
                if (j.has("CurrentLanguageId") && !j.getString("CurrentLanguageId").equals("null") && j.getString("CurrentLanguageId") != null) {
                    if (!Support.GetPref(getApplicationContext(), "CurrentLanguageId").equals(j.getString("CurrentLanguageId"))) {
                        Support.SetPref(getApplicationContext(), "CurrentLanguageId", j.getString("CurrentLanguageId"));
                        WebServices.FetchLanguageLabels(Support.GetPref(getApplicationContext(), "CurrentLanguageId"), this, new AppController.JSONArrayCallback() {
                            @Override
                            public void onSuccess(JSONArray response) {
                                try {
                                    Gson g = new Gson();
                                    Type listType = new TypeToken<ArrayList<LabelPojo>>() {
                                    }.getType();
                                    ArrayList<LabelPojo> listdata = g.fromJson(response.toString(), listType);
                                    // Labels are inserted one by one. This branch does not save
                                    // LastDateTimeUpdatedLanguage, unlike the timestamp branches
                                    // below.
                                    for (int i = 0; i < listdata.size(); i++) {
                                        LabelPojo d = listdata.get(i);
                                        db.Insert_Language(d);
                                    }
                                    ContinueLanguageUpdate(j);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                if (error instanceof TimeoutError) {
                                    Support.ShowAlert(LoginActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                    hideProgressDialog();
                                    return;
                                }

                                Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity/FetchLanguageLabels", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity/FetchLanguageLabels Parms", Support.GetPref(getApplicationContext(), "CurrentLanguageId"), Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        });
                    } 
                    else {
                        // The stored timestamp is compared as plain text with the reply's. When
                        // they differ, labels are downloaded, and the new timestamp is saved only
                        // after every insert has succeeded.
                        if (j.has("LastDateTimeUpdatedLanguage") && !j.getString("LastDateTimeUpdatedLanguage").equals("null") && j.getString("LastDateTimeUpdatedLanguage") != null
                                && !Support.GetPref(getApplicationContext(), "LastDateTimeUpdatedLanguage").equals(j.getString("LastDateTimeUpdatedLanguage"))) {

                            // An empty stored language id falls back to "1" before the download.
                            if (Support.GetPref(getApplicationContext(), "CurrentLanguageId").isEmpty()) {
                                Support.SetPref(getApplicationContext(), "CurrentLanguageId", "1");
                            }
                            WebServices.FetchLanguageLabels(Support.GetPref(getApplicationContext(), "CurrentLanguageId"), this, new AppController.JSONArrayCallback() {
                                @Override
                                public void onSuccess(JSONArray response) {
                                    try {
                                        Gson g = new Gson();
                                        Type listType = new TypeToken<ArrayList<LabelPojo>>() {
                                        }.getType();
                                        ArrayList<LabelPojo> listdata = g.fromJson(response.toString(), listType);
                                        for (int i = 0; i < listdata.size(); i++) {
                                            LabelPojo d = listdata.get(i);
                                            db.Insert_Language(d);
                                        }
                                        Support.SetPref(getApplicationContext(), "LastDateTimeUpdatedLanguage", j.getString("LastDateTimeUpdatedLanguage"));
                                        ContinueLanguageUpdate(j);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity/FetchLanguageLabels", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    // In this branch a failed download ends the attempt with the
                                    // Volley error text in an alert.
                                    hideProgressDialog();
                                    errorMessage = Support.CatchVolleyError(error);
                                    ShowAlert();

                                    Support.SendErrorLogToServer(LoginActivity.this, "android/rider/Login/FetchLanguageLabels", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    Support.SendErrorLogToServer(LoginActivity.this, "android/rider/Login/FetchLanguageLabels Parms", Support.GetPref(getApplicationContext(), "CurrentLanguageId"), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            });

                        }
                        else {
                            ContinueLanguageUpdate(j);
                        }
                    }
                }
                else {
                    // The reply names no language. A non-empty table is refreshed only when the
                    // timestamp changed.
                    if (!db.IsLanguageTableEmpty()) {
                        if (j.has("LastDateTimeUpdatedLanguage") && !j.getString("LastDateTimeUpdatedLanguage").equals("null") && j.getString("LastDateTimeUpdatedLanguage") != null
                                && !Support.GetPref(getApplicationContext(), "LastDateTimeUpdatedLanguage").equals(j.getString("LastDateTimeUpdatedLanguage"))) {

                            if (Support.GetPref(getApplicationContext(), "CurrentLanguageId").isEmpty()) {
                                Support.SetPref(getApplicationContext(), "CurrentLanguageId", "1");
                            }
                            WebServices.FetchLanguageLabels(Support.GetPref(getApplicationContext(), "CurrentLanguageId"), this, new AppController.JSONArrayCallback() {
                                @Override
                                public void onSuccess(JSONArray response) {
                                    try {
                                        Gson g = new Gson();
                                        Type listType = new TypeToken<ArrayList<LabelPojo>>() {
                                        }.getType();
                                        ArrayList<LabelPojo> listdata = g.fromJson(response.toString(), listType);
                                        for (int i = 0; i < listdata.size(); i++) {
                                            LabelPojo d = listdata.get(i);
                                            db.Insert_Language(d);
                                        }
                                        Support.SetPref(getApplicationContext(), "LastDateTimeUpdatedLanguage", j.getString("LastDateTimeUpdatedLanguage"));
                                        ContinueLanguageUpdate(j);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity/FetchLanguageLabels", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    hideProgressDialog();
                                    errorMessage = Support.CatchVolleyError(error);
                                    ShowAlert();

                                    Support.SendErrorLogToServer(LoginActivity.this, "android/rider/Login/FetchLanguageLabels", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    Support.SendErrorLogToServer(LoginActivity.this, "android/rider/Login/FetchLanguageLabels Parms", Support.GetPref(getApplicationContext(), "CurrentLanguageId"), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            });
                        }
                        else {
                            ContinueLanguageUpdate(j);
                        }
                    } 
                    else {
                        // With no labels at all, English (id 1) is stored as the current language
                        // before the download.
                        Support.SetPref(getApplicationContext(), "CurrentLanguageId", "1");
                        Support.SetPref(getApplicationContext(), "CurrentLanguageName", "English");
                        WebServices.FetchLanguageLabels(Support.GetPref(getApplicationContext(), "CurrentLanguageId"), this, new AppController.JSONArrayCallback() {
                            @Override
                            public void onSuccess(JSONArray response) {
                                try {
                                    Gson g = new Gson();
                                    Type listType = new TypeToken<ArrayList<LabelPojo>>() {
                                    }.getType();
                                    ArrayList<LabelPojo> listdata = g.fromJson(response.toString(), listType);
                                    for (int i = 0; i < listdata.size(); i++) {
                                        LabelPojo d = listdata.get(i);
                                        db.Insert_Language(d);
                                    }
                                    ContinueLanguageUpdate(j);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity/FetchLanguageLabels", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                hideProgressDialog();

                                Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity/FetchLanguageLabels", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                Support.SendErrorLogToServer(LoginActivity.this, "android/rider/LoginActivity/FetchLanguageLabels", Support.GetPref(getApplicationContext(), "CurrentLanguageId"), Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        });
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Support.SendErrorLogToServer(this, "android/rider/LoginActivity/FetchLanguageList", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

    }

    /**
     * Copies rider profile fields from the Rider object into preferences and Static_OBJ, then asks
     * the server which device the rider is logged in on. JSON nulls arrive as the text "null" and
     * are replaced by defaults: CityId "0", CurrentPaymentOption "0", StopShowingTutorial "false",
     * IsAppRated empty.
     */
    private void ContinueLanguageUpdate(final JSONObject j) {
        try {
            JSONObject jrider = j.getJSONObject("Rider");
            if (jrider.has("RiderId")) {
                if (j.has("CityId") && !j.getString("CityId").equals("null") && j.getString("CityId") != null) {
                    Support.SetPref(getApplicationContext(), "RiderCityId", j.getString("CityId"));
                }
                else {
                    Support.SetPref(getApplicationContext(), "RiderCityId", "0");
                }

                if (jrider.getString("IsAppRated") != null && !jrider.getString("IsAppRated").equals("null")) {
                    Support.SetPref(getApplicationContext(), "IsAppRated", jrider.getString("IsAppRated"));
                }
                else {
                    Support.SetPref(getApplicationContext(), "IsAppRated", "");
                }

                // Written only when present; otherwise the earlier value stays.
                if (jrider.getString("AppRatingNextShow") != null && !jrider.getString("AppRatingNextShow").equals("null")) {
                    Support.SetPref(getApplicationContext(), "AppRatingNextShow", jrider.getString("AppRatingNextShow"));
                }

                if (jrider.has("CurrentPaymentOption") && !jrider.getString("CurrentPaymentOption").equals("null") && jrider.getString("CurrentPaymentOption") != null) {
                    Support.SetPref(getApplicationContext(), "CurrentPaymentOption", jrider.getString("CurrentPaymentOption"));
                } else {
                    Support.SetPref(getApplicationContext(), "CurrentPaymentOption", "0");
                }
                // getInt throws if RiderId is not numeric. The chain then ends in the catch with
                // only an error report.
                int riderId = jrider.getInt("RiderId");
                Vars.Static_OBJ.setRiderId(riderId);

                if (jrider.getString("StopShowingTutorial") != null && !jrider.getString("StopShowingTutorial").equals("null")) {
                    Support.SetPref(getApplicationContext(), "StopShowingTutorial", jrider.getString("StopShowingTutorial"));
                }
                else {
                    Support.SetPref(getApplicationContext(), "StopShowingTutorial", "false");
                }

                String riderName = jrider.getString("FullName");
                Vars.Static_OBJ.setRiderName(riderName);
                Vars.Static_OBJ.setLastActivity("Main");
                String cellPhone = jrider.getString("CellPhone");
                String IsMobileVerified = jrider.getString("CellPhoneChecked");

                // Only the text "true" counts as verified; null, "null" and "false" all store
                // "false".
                if (IsMobileVerified != null && !IsMobileVerified.equals("null") && IsMobileVerified.equals("true")) {
                    Support.SetPref(getApplicationContext(), "IsMobileVerified", "true");
                } else {
                    Support.SetPref(getApplicationContext(), "IsMobileVerified", "false");
                }

                Vars.Static_OBJ.setCellPhone(cellPhone);

                Support.SetPref(LoginActivity.this, "Pref_Static_RiderId", "" + riderId);

                // A non-zero payment option counts as configured, while option "0" counts only
                // with a CardNumber. Example: option "0" with CardNumber "null" gives "false";
                // option "2" gives "true" whatever the card.
                if (jrider.getString("CurrentPaymentOption") != null && !jrider.getString("CurrentPaymentOption").equals("null")) {
                    if (jrider.getString("CurrentPaymentOption").equals("0")) {
                        if (jrider.has("CardNumber") && !jrider.getString("CardNumber").equals("null") && jrider.getString("CardNumber") != null) {
                            Support.SetPref(LoginActivity.this, "IsPaymentConfigured", "true");
                        } else {
                            Support.SetPref(LoginActivity.this, "IsPaymentConfigured", "false");
                        }
                    } else {
                        Support.SetPref(LoginActivity.this, "IsPaymentConfigured", "true");
                    }
                } else {
                    Support.SetPref(LoginActivity.this, "IsPaymentConfigured", "false");
                }

                Support.SetPref(LoginActivity.this, "Pref_Static_RiderName", "" + riderName);

                Support.SetPref(LoginActivity.this, "Pref_Static_CellPhone", "" + cellPhone);

                // IsInviteEnabled is true only when Invitation is a JSON object; a JSON null or
                // any other type counts as off.
                if (j.has("Invitation")) {
                    if (j.get("Invitation") instanceof JSONObject) {
                        Support.SetPref(getApplicationContext(), "IsInviteEnabled", true);
                    }
                    else {
                        Support.SetPref(getApplicationContext(), "IsInviteEnabled", false);
                    }
                } 
                else {
                    Support.SetPref(getApplicationContext(), "IsInviteEnabled", false);
                }

                // The callback ignores the response text. CheckExistingDeviceId decides from
                // Vars.ExistRiderDevice, and "1" asks it to open the main menu at the end.
                WebServices.ExistLoggedDeviceID(this, riderId + "", new onFirebaseActionCompletedListener() {
                    public void onFirebaseResult(String response) {
                        CheckExistingDeviceId("1");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Support.SendErrorLogToServer(this, "android/rider/LoginActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    /**
     * Posts to the UI thread so the network callbacks can call it, and does nothing while the
     * activity is finishing. It re-enables the three sign-in buttons, hides the progress dialog,
     * and clears errorMessage once the alert is shown.
     */
    public void ShowAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    btnSignin.setEnabled(true);
                    btnGoogle.setEnabled(true);
                    btnFacebook.setEnabled(true);
                    hideProgressDialog();
                    alertBuilder.setTitle("Alert");
                    alertBuilder.setMessage(errorMessage);
                    alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The shared builder is reused, so each alert replaces the previous title,
                    // message and button.
                    alertDialog = alertBuilder.create();
                    alertDialog.show();
                    errorMessage = "";
                }
            }
        });
    }

    /**
     * Works like ShowAlert, except that it runs on the calling thread and its OK button opens
     * SignupActivity. It is used for accounts whose role is not rider.
     */
    public void ShowAlertRegister() {
        btnSignin.setEnabled(true);
        btnGoogle.setEnabled(true);
        btnFacebook.setEnabled(true);
        hideProgressDialog();
        alertBuilder.setTitle("Alert");
        alertBuilder.setMessage(errorMessage);
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                intent = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(intent);
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
        errorMessage = "";
    }

    /**
     * Removes the rider's device node at RiderRoomPath in Firebase, then sends two requests
     * without waiting for the first. IncludeToken's success is ignored. NoReadNotificationCount
     * sets the badge and, when Redirection is "1", opens the main menu. RiderRoomPath must be set
     * before this call, as CheckExistingDeviceId does.
     */
    public void UpdateTokenToServer(final String Redirection) {
        // The removal happens before the network check.
        AppController.getFirebaseRef().child(RiderRoomPath).removeValue();
        if (Support.IsNetworkNotConnected(LoginActivity.this))
            return;

        WebServices.IncludeToken(LoginActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(LoginActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                    return;
                }

                Support.SendErrorLogToServer(LoginActivity.this, "android/rider/Main/IncludeToken", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                Support.SendErrorLogToServer(LoginActivity.this, "android/rider/Main/IncludeToken Parms", Vars.Static_OBJ.getRiderId() + "&token=" + FirebaseInstanceId.getInstance().getToken(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                Log.e("errorSendRequest", error.toString());
                errorMessage = "error";
                ShowAlert();
            }

            @Override
            public void onSuccess(JSONObject response) { }
        });

        WebServices.NoReadNotificationCount(LoginActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                hideProgressDialog();
                try {
                    if (response.has("count")) {
                        // The parsed count is stored in NotificationUnreadCount and applied to the
                        // launcher icon badge.
                        int unreadCount = Support.StringToInteger(response.getString("count"));
                        Vars.NotificationUnreadCount = unreadCount;
                        ShortcutBadger.applyCount(getApplicationContext(), unreadCount);
                    }

                    hideProgressDialog();
                    // Reports occurrence 12 with the rider id and email, empties User_Locations,
                    // and starts FirebaseService and ClearFirebase before opening
                    // MenuPageActivity.
                    if (Redirection.equals("1")) {
                        Support.SendOccurrenceToServer(LoginActivity.this, 12, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                        db.ClearTable("User_Locations");
                        Bundle extras = getIntent().getExtras();
                        intent = new Intent(LoginActivity.this, MenuPageActivity.class);
                        startService(new Intent(getApplicationContext(), FirebaseService.class));
                        startService(new Intent(LoginActivity.this, ClearFirebase.class));
                        // When this screen was opened with a "type" extra, type, rideid and
                        // scheduleid are copied over with from=Notification.
                        if (extras != null) {
                            if (extras.containsKey("type")) {
                                String type = extras.getString("type");
                                String splitRideID = extras.getString("scheduleid");
                                String rideID = extras.getString("rideid");
                                intent.putExtra("rideid", rideID);
                                intent.putExtra("scheduleid", splitRideID);
                                intent.putExtra("from", "Notification");
                                intent.putExtra("type", type);
                            }
                        }
                        // NEW_TASK together with CLEAR_TASK makes MenuPageActivity the only
                        // activity in a new task, so Back does not return to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Vars.Static_OBJ.setLastActivity("Main");
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    Support.SendErrorLogToServer(LoginActivity.this, "android/rider/Signup/NotificaitonCount", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    Log.e("errorFetchRider", e.toString());
                    ShowAlert();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(LoginActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                    return;
                }

                Support.SendErrorLogToServer(LoginActivity.this, "android/rider/Signup/NotificaitonCount", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                Support.SendErrorLogToServer(LoginActivity.this, "android/rider/Signup/NotificaitonCount Parms", "cityid=" + Support.GetPref(getApplicationContext(), "RiderCityId") + "&riderId=" + Vars.Static_OBJ.getRiderId(), Thread.currentThread().getStackTrace()[2].getLineNumber());
                Log.e("errorSendRequest", error.toString());
                errorMessage = "error";
                ShowAlert();
            }
        });
    }

    /**
     * Builds RiderRoomPath from the saved rider id, for example rider 42 gives Firebase_DB
     * followed by "riders/42/devices". If no other device is recorded, or the recorded one is this
     * device, it registers the active rider, starts LogoutService and FirebaseService, and moves
     * on to UpdateTokenToServer. Otherwise it asks whether to take over the login. Yes runs the
     * same steps and shows progress again; No only re-enables the buttons.
     */
    public void CheckExistingDeviceId(final String Redirection) {
        RiderRoomPath = Vars.Firebase_DB + "riders/" + Support.GetPref(getApplicationContext(), "Pref_Static_RiderId") + "/devices";
        if (Vars.ExistRiderDevice.equals("") || Vars.ExistRiderDevice.equals(Support.GetDeviceId(this))) {
            WebServices.CreateUpdateActiveRider(this, Vars.FireBaseCurrentActiveRiderRoom + Vars.Static_OBJ.getRiderId(), this);
            startService(new Intent(this, LogoutService.class));
            startService(new Intent(getApplicationContext(), FirebaseService.class));
            UpdateTokenToServer(Redirection);
        } else {
            hideProgressDialog();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(Strlogin_stuck).setCancelable(false).setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    WebServices.CreateUpdateActiveRider(LoginActivity.this, Vars.FireBaseCurrentActiveRiderRoom + Vars.Static_OBJ.getRiderId(), LoginActivity.this);
                    startService(new Intent(LoginActivity.this, LogoutService.class));
                    startService(new Intent(getApplicationContext(), FirebaseService.class));
                    UpdateTokenToServer(Redirection);
                    showProgressDialog();
                }
            }).setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    btnFacebook.setEnabled(true);
                    btnGoogle.setEnabled(true);
                    btnSignin.setEnabled(true);
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Google results are matched by RC_SIGN_IN. Every other request code goes to the Facebook
     * CallbackManager, which runs the callback registered in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Mirrors the Facebook path: the account email becomes emailTyped, the password is derived
     * with the same suffix, LOGIN_TYPE is set to social, and the login chain starts before the
     * Google client signs out. A success without an account shows Authentication_failure; a failed
     * result re-enables the buttons and asks the user to try again.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                emailTyped = acct.getEmail();
                passwordTyped = acct.getEmail() + "Cdi01";
                Support.SetPref(LoginActivity.this, "Pref_Email_Login", emailTyped);
                Support.SetPref(LoginActivity.this, "Pref_Password", passwordTyped);
                Support.SetPref(LoginActivity.this, "LOGIN_TYPE", "social");
                GetLoginTables();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            } else {
                Toast.makeText(LoginActivity.this, db.GetLabel("Authentication_failure"), Toast.LENGTH_SHORT).show();
            }
        } else {
            btnSignin.setEnabled(true);
            btnGoogle.setEnabled(true);
            btnFacebook.setEnabled(true);
            Toast.makeText(LoginActivity.this, "Please Try Again", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Reloads the device-conflict prompt in the current language each time the screen
            // comes back, using whatever labels the table holds then.
            if (!db.IsLanguageTableEmpty()) {
                Strlogin_stuck = db.GetLabel("login_stuck");
            }
        }
        catch (Exception ex) {
            Support.SendErrorLogToServer(this, "android/rider/LoginActivity", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    public String getClassName() {
        // Returns the fully qualified name, com.dalletix.rider.activity.LoginActivity.
        return LoginActivity.class.getCanonicalName();
    }
}
