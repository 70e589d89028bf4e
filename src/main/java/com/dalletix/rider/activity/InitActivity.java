/*
 * Runs the app's launch screen: it shows a splash animation while it downloads enterprise
 * settings, picks the server address to use, loads language labels, and then shows the sign-in and
 * sign-up buttons. onCreate prepares the database and picks the host, then starts two things at
 * once: a timer that ends the splash, and an OkHttp request that reads the enterprise settings.
 * Because either one can finish first, the response handlers check the buttons and cover image for
 * null, and the splash end handler loads whatever the response has already stored. The buttons
 * load the settings again when no AccessURL is stored, and otherwise open the login or sign-up
 * screens. A RESULT_OK from those screens restarts this activity.
 */
package com.dalletix.rider.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Enterprise2;
import com.dalletix.rider.model.LabelPojo;
import com.dalletix.rider.service.FirebaseService;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.SplashView;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitActivity extends AppCompatActivity {


    Intent Typeintent = null;
    /**
     * Notification type read from the launch extras in GetBundleDatas; it stays "0" when the
     * activity was not opened with a "Type" extra.
     */
    String Type = "0";
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;

    /**
     * Full-screen loading dialog built by CreateLoader; showProgressDialog and hideProgressDialog
     * use it without a null check, so CreateLoader must run first.
     */
    private Dialog pDialog;

    Button btnSignup, btnSignin;
    String errorMessage;
    DBAdapter db;
    Intent intent;
    ImageLoader imageLoader;

    /**
     * Subdomain placed before ".service.example" to build the server address. It is static, so a
     * host chosen by the Testing preference or by a failed request stays in effect for every
     * instance of this activity until the process ends.
     */
    public static String MainUrl = "api2";       //PRODUCTION HOST

    String emailTyped, passwordTyped;

    /**
     * 0 makes a successful settings load click sign-in, 1 clicks sign-up, and 2 (used at startup)
     * clicks neither.
     */
    int loginType = 0;


    ImageView imageCover, imgLogo;
    /**
     * Cover image address from the enterprise settings; it stays empty until a response arrives,
     * and onEnd only loads an image when it is not empty.
     */
    String imageUrl = "";

    private SplashView mSplashView;
    private ViewGroup mMainView;
    private Handler mHandler = new Handler();

    /**
     * Request code for every activity started for a result here; onActivityResult does not compare
     * it and reacts only to the result code.
     */
    private static final int REFRESH_VIEW = 68;
    /**
     * Lets the production-host failure path in InitLoadingAppData retry once per activity
     * instance; nothing sets it back to true.
     */
    boolean isFirstError = true;
    ArrayList<View> AnimateViewList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Facebook SDK and Crashlytics are started before the layout is set, so later code can
        // use them.
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_screen);
        mMainView = (ViewGroup) findViewById(R.id.main_view);
        mSplashView = (SplashView) findViewById(R.id.splash_view);
        imageLoader = AppController.getInstance().getImageLoader();
        // Stores the application object in a static field; GetBundleDatas reads rider id, email
        // and ride id from it.
        Vars.Static_OBJ = (AppController) this.getApplicationContext();
        alertBuilder = new AlertDialog.Builder(InitActivity.this);

        // A database setup failure is only reported to the server; the activity goes on, and later
        // db calls need this object.
        try {
            db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception ex) {

            Support.SendErrorLogToServer(InitActivity.this, "android/rider/InitActivity", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());

        }

        if (!Support.GetPref(getApplicationContext(), "Testing").isEmpty()) {
            if (Support.GetPref(getApplicationContext(), "Testing").equals("api")) {
                MainUrl = Support.GetPref(getApplicationContext(), "Testing");
            } else if (Support.GetPref(getApplicationContext(), "Testing").equals("apih")) {
                MainUrl = Support.GetPref(getApplicationContext(), "Testing");
            } else if (Support.GetPref(getApplicationContext(), "Testing").equals("api2")) {
                MainUrl = Support.GetPref(getApplicationContext(), "Testing");
            } else if (Support.GetPref(getApplicationContext(), "Testing").equals("removed")) {
                MainUrl = "api2";
            }
        }


        // The chosen host is saved as the Firebase path before UpdateFirebasePath runs, so the
        // update reads the new value.
        Support.SetPref(this, "FIREBASE_DB_PATH", MainUrl);
        Support.UpdateFirebasePath(InitActivity.this);

        // The loader must exist before InitLoadingAppData can ask to show or hide it.
        CreateLoader();

        // Starts the random splash timer. The settings request below runs at the same time, so
        // either one may finish first.
        startLoadingData();
        emailTyped = Support.GetPref(InitActivity.this, "Pref_Email_Login");
        passwordTyped = Support.GetPref(InitActivity.this, "Pref_Password");
        // Type 2 loads settings and labels without the click that follows a user's tap, and false
        // keeps the loader hidden behind the splash.
        loginType = 2;
        InitLoadingAppData(false, loginType);

    }

    /**
     * Volley form of the settings load: it sends the same enterprise request and applies the same
     * settings as InitLoadingAppData. When the device is offline it does nothing and does not
     * report this.
     */
    private void InitLoadingData(final boolean showProgress, final int type) {

        if (Support.IsNetworkNotConnected(InitActivity.this)) {

        } else {
            String sUrlFirst = Vars.ServerUrl != null ? Vars.ServerUrl : "https://" + MainUrl + ".service.example";
            if (showProgress)
                showProgressDialog();
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrlFirst + "/api/enterprise?id=1", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            // The response is mapped onto Enterprise2 with Gson; a missing
                            // ProductionFlag would make the trim call below throw.
                            Gson gson = new Gson();
                            Type enterpriseType = new TypeToken<Enterprise2>() {
                            }.getType();
                            Enterprise2 enterprise2 = gson.fromJson(response.toString(), enterpriseType);

                            // The server's flag picks the saved AccessURL: "h" saves the
                            // homologation URL, "p" the production URL, and any other value the
                            // development URL.
                            switch (enterprise2.ProductionFlag.trim()) {

                                case "h":
                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.HomologationUrl);
                                    break;

                                case "p":
                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.ProductionUrl);
                                    break;

                                default:
                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.DevelopmentUrl);
                            }

                            // A Testing preference overrides the server's choice and shows a toast
                            // naming the environment. "removed" only clears the preference, so the
                            // server's choice stays and the next launch uses the default host.
                            if (!Support.GetPref(getApplicationContext(), "Testing").isEmpty()) {
                                if (Support.GetPref(getApplicationContext(), "Testing").equals("api")) {
                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.DevelopmentUrl);

                                    Toast.makeText(getApplication(), "*** Testing in DEVELOPMENT ***", Toast.LENGTH_LONG).show();

                                } else if (Support.GetPref(getApplicationContext(), "Testing").equals("apih")) {
                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.HomologationUrl);

                                    Toast.makeText(getApplication(), "*** Testing in HOMOLOGATION ***", Toast.LENGTH_LONG).show();

                                } else if (Support.GetPref(getApplicationContext(), "Testing").equals("api2")) {
                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.ProductionUrl);

                                    Toast.makeText(getApplication(), "*** Testing in PRODUCTION ***", Toast.LENGTH_LONG).show();
                                } else if (Support.GetPref(getApplicationContext(), "Testing").equals("removed")) {
                                    Toast.makeText(getApplication(), "*** Testing has REMOVED ***", Toast.LENGTH_LONG).show();
                                    Support.SetPref(getApplicationContext(), "Testing", "");
                                }
                            }


                            // An empty label table means first run. The language is set to id
                            // "1"/English, and the labels are downloaded before the buttons get
                            // their text.
                            if (db.IsLanguageTableEmpty()) {
                                Support.SetPref(getApplicationContext(), "CurrentLanguageId", "1");
                                Support.SetPref(getApplicationContext(), "CurrentLanguageName", "English");

                                WebServices.FetchLanguageLabels(Support.GetPref(getApplicationContext(), "CurrentLanguageId"), InitActivity.this, new AppController.JSONArrayCallback() {
                                    @Override
                                    public void onSuccess(JSONArray result) {
                                        try {
                                            Gson gson = new Gson();
                                            Type labelType = new TypeToken<ArrayList<LabelPojo>>() {
                                            }.getType();
                                            ArrayList<LabelPojo> labelPojos = gson.fromJson(result.toString(), labelType);
                                            // Each downloaded label is inserted one by one; the
                                            // button texts are read back from the database only
                                            // after all of them are stored.
                                            for (int i = 0; i < labelPojos.size(); i++) {
                                                LabelPojo labelPojo = labelPojos.get(i);
                                                db.Insert_Language(labelPojo);
                                            }
                                            hideProgressDialog();
                                            // The buttons exist only once the splash has ended, so
                                            // a response that arrives earlier skips this step, and
                                            // onEnd sets the labels itself.
                                            if (btnSignin != null && btnSignup != null) {
                                                btnSignin.setText(db.GetLabel("Signin"));
                                                btnSignup.setText(db.GetLabel("Signup"));

                                                // Type 0 or 1 repeats the tap that started this
                                                // load. AccessURL is now stored, so the click opens
                                                // the next screen instead of loading again.
                                                if (type == 0)
                                                    btnSignin.performClick();
                                                else if (type == 1)
                                                    btnSignup.performClick();
                                            }
                                        } catch (Exception ex) {
                                            // Any failure while storing labels shows the alert,
                                            // and its OK button clears the stored credentials and
                                            // opens the login screen.
                                            ex.printStackTrace();
                                            errorMessage = "Please Try Again!";
                                            ShowAlert();

                                            Support.SendErrorLogToServer(InitActivity.this, "android/rider/InitActivity/FetchLanguageLabels", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());

                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {

                                        // A failed label download only hides the loader and
                                        // reports the error; the buttons keep their layout text.
                                        hideProgressDialog();

                                        Support.SendErrorLogToServer(InitActivity.this, "android/rider/Init", error, Thread.currentThread().getStackTrace()[2].getLineNumber());

                                    }
                                });

                            } else {
                                if (btnSignin != null && btnSignup != null) {
                                    btnSignin.setText(db.GetLabel("Signin"));
                                    btnSignup.setText(db.GetLabel("Signup"));

                                    if (type == 0)
                                        btnSignin.performClick();
                                    else if (type == 1)
                                        btnSignup.performClick();
                                }
                            }


                            // The image address is kept in the field as well, so onEnd can load
                            // the cover if the splash has not finished yet.
                            imageUrl = enterprise2.ImageRiderAPPURL;
                            if (imageCover != null) {
                                imageLoader.get(imageUrl, ImageLoader.getImageListener(imageCover,
                                        R.drawable.abc_btn_default_mtrl_shape, 0), 600, 400);
                            }
                            hideProgressDialog();


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Support.ResetSSLException(getApplicationContext(), error);
                    hideProgressDialog();
                    VolleyLog.e("Error: ", error.getMessage());
                    // A NoConnectionError is logged and dropped. Any other error sets the host
                    // back to "api2" and sends the request again with the same arguments, with no
                    // limit on the number of tries.
                    if (error instanceof NoConnectionError) {

                    } else {

                        if (MainUrl.equals("api2")) {
                            MainUrl = "api2";       //PRODUCTION HOST
                            Support.SetPref(InitActivity.this, "FIREBASE_DB_PATH", MainUrl);
                            Support.UpdateFirebasePath(InitActivity.this);
                            InitLoadingData(showProgress, type);

                        } else {
                            MainUrl = "api2";       // PRODUCTION HOST
                            Support.SetPref(InitActivity.this, "FIREBASE_DB_PATH", MainUrl);
                            Support.UpdateFirebasePath(InitActivity.this);
                            InitLoadingData(showProgress, type);
                        }

                    }

                }
            });


            // Timeout comes from Vars.NetworkTimeout, and the retry count is 0, so Volley itself
            // never resends; any retry comes from the error listener above.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jsonObjectRequest.setShouldCache(true);
            AppController.getInstance().addToRequestQueue(jsonObjectRequest);
        }
    }


    /**
     * OkHttp form of the settings load, used at startup and by both buttons while AccessURL is
     * empty. Its callbacks run off the main thread, so all view and toast work is posted with
     * runOnUiThread. The device must be online for anything to happen.
     */
    void InitLoadingAppData(final boolean showProgress, final int type) {

        if (Support.IsNetworkNotConnected(InitActivity.this)) {

        } else {

            if (showProgress) {
                showProgressDialog();
            }

            String sUrl = (Vars.ServerUrl != null ? Vars.ServerUrl : "https://" + MainUrl + ".service.example") + "/api/enterprise?id=1";

            OkHttpClient client = new OkHttpClient();
            // The builder makes a client with a connect timeout in milliseconds and with retry
            // after connection failures turned on.
            client = client.newBuilder()
                    .connectTimeout(Vars.NetworkTimeout, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
            Request request = new Request.Builder()
                    .url(sUrl)
                    .build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                                                @Override
                                                public void onFailure(Call call, IOException e) {

                                                    // Any IOException, including a timeout, resets the
                                                    // host to "api2" and calls again with the same
                                                    // progress flag and type. The production host is
                                                    // retried only once; after that the loader is hidden.
                                                    if (MainUrl.equals("api2")) {
                                                        MainUrl = "api2";       //PRODUCTION HOST
                                                        Support.SetPref(InitActivity.this, "FIREBASE_DB_PATH", MainUrl);
                                                        Support.UpdateFirebasePath(InitActivity.this);
                                                        if (isFirstError) {
                                                            isFirstError = false;
                                                            InitLoadingAppData(showProgress, type);
                                                        } else {
                                                            InitActivity.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    hideProgressDialog();
                                                                }
                                                            });
                                                        }

                                                    } else {
                                                        // A failure on any other host switches to "api2" and
                                                        // retries at once, so the next failure goes through
                                                        // the isFirstError branch above.
                                                        MainUrl = "api2";       // PRODUCTION HOST
                                                        Support.SetPref(InitActivity.this, "FIREBASE_DB_PATH", MainUrl);
                                                        Support.UpdateFirebasePath(InitActivity.this);
                                                        InitLoadingAppData(showProgress, type);
                                                    }

                                                }

                                                @Override
                                                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                                                    // The body is read here on OkHttp's thread, before
                                                    // posting, so no network reading happens on the main
                                                    // thread; only the text is handed over.
                                                    final String res = response.body().string();
                                                    InitActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            // Everything below runs on the main thread because
                                                            // it changes views and shows toasts. Any exception,
                                                            // such as a response without ProductionFlag, only
                                                            // prints the error and hides the loader.
                                                            try {
                                                            Gson gson = new Gson();
                                                            Type Enterprisetype = new TypeToken<Enterprise2>() {
                                                            }.getType();
                                                            Enterprise2 enterprise2 = gson.fromJson(res, Enterprisetype);
                                                            switch (enterprise2.ProductionFlag.trim()) {

                                                                case "h":
                                                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.HomologationUrl);
                                                                    break;

                                                                case "p":
                                                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.ProductionUrl);
                                                                    break;

                                                                default:
                                                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.DevelopmentUrl);
                                                            }

                                                            if (!Support.GetPref(getApplicationContext(), "Testing").isEmpty()) {
                                                                if (Support.GetPref(getApplicationContext(), "Testing").equals("api")) {
                                                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.DevelopmentUrl);

                                                                    Toast.makeText(getApplication(), "*** Testing in DEVELOPMENT ***", Toast.LENGTH_LONG).show();

                                                                } else if (Support.GetPref(getApplicationContext(), "Testing").equals("apih")) {
                                                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.HomologationUrl);

                                                                    Toast.makeText(getApplication(), "*** Testing in HOMOLOGATION ***", Toast.LENGTH_LONG).show();

                                                                } else if (Support.GetPref(getApplicationContext(), "Testing").equals("api2")) {
                                                                    Support.SetPref(getApplication(), "AccessURL", enterprise2.ProductionUrl);

                                                                    Toast.makeText(getApplication(), "*** Testing in PRODUCTION ***", Toast.LENGTH_LONG).show();
                                                                } else if (Support.GetPref(getApplicationContext(), "Testing").equals("removed")) {
                                                                    Toast.makeText(getApplication(), "*** Testing has REMOVED ***", Toast.LENGTH_LONG).show();
                                                                    Support.SetPref(getApplicationContext(), "Testing", "");
                                                                }
                                                            }
                                                            // First-run path: it sets language "1"/English,
                                                            // downloads the labels, stores them, and then labels
                                                            // and clicks the buttons, as in the Volley form.
                                                            if (db.IsLanguageTableEmpty()) {
                                                                Support.SetPref(getApplicationContext(), "CurrentLanguageId", "1");
                                                                Support.SetPref(getApplicationContext(), "CurrentLanguageName", "English");

                                                                WebServices.FetchLanguageLabels(Support.GetPref(getApplicationContext(), "CurrentLanguageId"), InitActivity.this, new AppController.JSONArrayCallback() {
                                                                    @Override
                                                                    public void onSuccess(JSONArray result) {
                                                                        try {
                                                                            Gson gson = new Gson();
                                                                            Type labelType = new TypeToken<ArrayList<LabelPojo>>() {
                                                                            }.getType();
                                                                            ArrayList<LabelPojo> labelPojos = gson.fromJson(result.toString(), labelType);
                                                                            for (int i = 0; i < labelPojos.size(); i++) {
                                                                                LabelPojo labelPojo = labelPojos.get(i);
                                                                                db.Insert_Language(labelPojo);
                                                                            }
                                                                            hideProgressDialog();
                                                                            if (btnSignin != null && btnSignup != null) {
                                                                                btnSignin.setText(db.GetLabel("Signin"));
                                                                                btnSignup.setText(db.GetLabel("Signup"));

                                                                                if (type == 0)
                                                                                    btnSignin.performClick();
                                                                                else if (type == 1)
                                                                                    btnSignup.performClick();
                                                                            }
                                                                        } catch (Exception ex) {
                                                                            ex.printStackTrace();
                                                                            errorMessage = "Please Try Again!";
                                                                            ShowAlert();

                                                                            Support.SendErrorLogToServer(InitActivity.this, "android/rider/InitActivity/FetchLanguageLabels", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());

                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(VolleyError error) {

                                                                        hideProgressDialog();

                                                                        Support.SendErrorLogToServer(InitActivity.this, "android/rider/Init", error, Thread.currentThread().getStackTrace()[2].getLineNumber());

                                                                    }
                                                                });

                                                            } else {
                                                                // The labels are already stored, so the buttons, if
                                                                // they exist yet, get their text now and take the
                                                                // click that type asks for.
                                                                if (btnSignin != null && btnSignup != null) {
                                                                    btnSignin.setText(db.GetLabel("Signin"));
                                                                    btnSignup.setText(db.GetLabel("Signup"));

                                                                    if (type == 0)
                                                                        btnSignin.performClick();
                                                                    else if (type == 1)
                                                                        btnSignup.performClick();
                                                                }
                                                            }


                                                            // The address is saved for onEnd. The image is
                                                            // loaded now only if the cover view already exists,
                                                            // at a size of 600 by 400.
                                                            imageUrl = enterprise2.ImageRiderAPPURL;
                                                            if (imageCover != null) {
                                                                imageLoader.get(imageUrl, ImageLoader.getImageListener(imageCover,
                                                                        R.drawable.abc_btn_default_mtrl_shape, 0), 600, 400);
                                                            }
                                                            hideProgressDialog();
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                                hideProgressDialog();
                                                            }


                                                        }
                                                    });


                                                }
                                            }

            );


        }
    }

    /**
     * The delay is 1000 plus a random value from 0 to 1999, so the splash ends 1000 to 2999 ms
     * after onCreate. onDestroy removes the pending callback.
     */
    private void startLoadingData() {
        Random random = new Random();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoadingDataEnded();
            }
        }, 1000 + random.nextInt(2000));
    }

    private void onLoadingDataEnded() {
        final LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The main layout is added at index 0, so it is drawn beneath the splash view while the
        // splash disappears.
        View historyPanel = layoutInflater.inflate(R.layout.activity_init, mMainView, false);
        mMainView.addView(historyPanel, 0);
        mSplashView.splashAndDisappear(new SplashView.ISplashListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onUpdate(float percent) {
            }

            @Override
            public void onEnd() {
                // After the splash animation ends, the real screen is set up, in an order that
                // matters.
                mSplashView = null;
                imageCover = (ImageView) mMainView.findViewById(R.id.imgCover);
                imgLogo = (ImageView) mMainView.findViewById(R.id.imgLogo);

                // Sets "US" as the country code only when none is stored, so a saved choice is
                // kept.
                if (Support.GetPref(getApplicationContext(), Vars.CountryCode).isEmpty()) {
                    Support.SetPref(getApplicationContext(), Vars.CountryCode, "US");
                }

                // Loads the cover when the settings response arrived before the splash ended; if
                // it arrives later, the response handler loads it.
                if (!imageUrl.isEmpty()) {
                    imageLoader.get(imageUrl, ImageLoader.getImageListener(imageCover,
                            R.drawable.abc_btn_default_mtrl_shape, 0), 600, 400);
                }

                // Must run before the button code below, because this is where btnSignin and
                // btnSignup are first assigned.
                ContinueToInitDatas();


                // Hide sign-up when login credentials are already stored
                if (!emailTyped.isEmpty() && !passwordTyped.isEmpty()) {
                    btnSignup.setVisibility(View.GONE);

                } else {
                    btnSignup.setVisibility(View.VISIBLE);
                }

                // The labels are set only when the table already has rows; on first run the label
                // download sets them when it finishes.
                if (!db.IsLanguageTableEmpty()) {

                    btnSignin.setText(db.GetLabel("Signin"));
                    btnSignup.setText(db.GetLabel("Signup"));
                }


                // The views are handed to AnimateView in this order: logo, cover, sign-in,
                // sign-up.
                AnimateViewList = new ArrayList<View>();
                AnimateViewList.add(imgLogo);
                AnimateViewList.add(imageCover);
                AnimateViewList.add(btnSignin);
                AnimateViewList.add(btnSignup);

                Support.AnimateView(InitActivity.this, AnimateViewList);

                // When the device clock is not set automatically, an alert screen opens with the
                // device_time message, but this screen still finishes its setup.
                if (!Support.isTimeAutomatic(getApplicationContext())) {
                    Intent intent = new Intent(InitActivity.this, com.dalletix.rider.activity.ShowAlertActivity.class);
                    intent.putExtra("message", getResources().getString(R.string.device_time));
                    startActivity(intent);
                }

                // Launch extras are handled after the buttons exist, because some notification
                // paths open the login screen right away.
                GetBundleDatas();

                // A stored "hasRide" value of "true" taps sign-in by itself, sending the rider
                // straight on to the login flow.
                if (Support.GetPref(getApplicationContext(), "hasRide").equals("true")) {
                    btnSignin.performClick();
                }

            }
        });
    }


    /**
     * Finds the two buttons and wires them. An empty AccessURL means the settings have not loaded
     * yet, so a tap first loads them with the loader showing. When that load succeeds, it taps the
     * same button again.
     */
    private void ContinueToInitDatas() {


        btnSignup = (Button) mMainView.findViewById(R.id.btnSignup);
        btnSignin = (Button) mMainView.findViewById(R.id.btnSignin);

        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Support.GetPref(getApplicationContext(), "AccessURL").isEmpty()) {
                    if (Support.IsNetworkNotConnected(InitActivity.this)) {

                    } else {
                        // Type 0 makes the successful load tap sign-in again; AccessURL is then
                        // stored, so the second tap opens LoginActivity.
                        loginType = 0;
                        InitLoadingAppData(true, loginType);
                    }
                } else {
                    intent = new Intent(InitActivity.this,
                            LoginActivity.class);
                    // The result is checked in onActivityResult; RESULT_OK restarts this activity.
                    startActivityForResult(intent, REFRESH_VIEW);

                }

            }
        });

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Support.GetPref(getApplicationContext(), "AccessURL").isEmpty()) {
                    if (Support.IsNetworkNotConnected(InitActivity.this)) {

                    } else {

                        // Type 1 makes the successful load tap sign-up again, this time opening
                        // SignupActivity.
                        loginType = 1;
                        InitLoadingAppData(true, loginType);
                    }
                } else {
                    intent = new Intent(InitActivity.this,
                            SignupActivity.class);
                    // Sign-up is started without asking for a result, so finishing it never
                    // restarts this screen.
                    startActivity(intent);
                }
            }
        });

        // Both dialog fields are replaced here; ShowAlert and ShowAlertRegister later reuse
        // alertBuilder and replace alertDialog.
        alertDialog = new AlertDialog.Builder(
                InitActivity.this).create();
        alertDialog.setTitle("Alert");
        alertBuilder = new AlertDialog.Builder(InitActivity.this);

    }


    /**
     * Reads the extras this activity was launched with, such as those from a notification. "Type"
     * values 7, 9 and 11 open LoginActivity with ride and schedule ids; 8 and 12 store the ride id
     * and open LoginActivity; a "warning" extra shows a message.
     */
    private void GetBundleDatas() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("Type")) {
                // A single login intent is shared by both type branches; only the 7/9/11 branch
                // adds extras to it.
                Intent intent = new Intent(InitActivity.this, LoginActivity.class);

                Type = extras.getString("Type");
                if (Type.equals("7") || Type.equals("9") || Type.equals("11")) {

                    // RiderId and DriverId are read here, but only RideId and ScheduleId are
                    // placed in the intent, with "from" set to "Notification".
                    String ScheduleId = extras.getString("ScheduleId");
                    String RiderId = extras.getString("RiderId");
                    String RideId = extras.getString("RideId");
                    String DriverId = extras.getString("DriverId");
                    intent.putExtra("rideid", RideId);
                    intent.putExtra("scheduleid", ScheduleId);
                    intent.putExtra("from", "Notification");
                    intent.putExtra("type", Type);

                    if (Type != null && (Type.equals("7") || Type.equals("9") || Type.equals("11")))
                    {
                        startActivityForResult(intent, REFRESH_VIEW);
                    }


                }

                // Types 8 and 12 open LoginActivity with no extras; the ride id is passed through
                // the application object instead. Type 8 also reports occurrence 37 with the
                // rider's id and email.
                if (Type.equals("8") || Type.equals("12")) {
                    if (Type.equals("8")) {
                        Support.SendOccurrenceToServer(InitActivity.this, 37, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                    }
                    String RideId = extras.getString("RideId");
                    // StringToLong turns the ride id text into a long before it is stored on the
                    // shared application object.
                    Vars.Static_OBJ.setRideId(Support.StringToLong(RideId));
                    startActivityForResult(intent, REFRESH_VIEW);
                }

            }

            // The warning is shown only while the activity is not finishing. FirebaseService is
            // stopped first, and the dialog text comes from the extra, with an "Ok" label from the
            // database.
            if (extras.containsKey("warning") && !isFinishing()) {

                String warningText = extras.getString("warning");
                stopService(new Intent(getApplicationContext(), FirebaseService.class));
                AlertDialog alertDialog = new AlertDialog.Builder(
                        InitActivity.this).create();
                alertDialog.setTitle(db.GetLabel("Alert"));
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        InitActivity.this);
                builder.setMessage(warningText);
                builder.setPositiveButton(db.GetLabel("Ok"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();

            }

        }


    }


    /**
     * Builds the loader dialog once: no title bar, transparent style, pop_progress layout, and not
     * cancelable, so the back button cannot close it while a request runs.
     */
    public void CreateLoader() {
        pDialog = new Dialog(InitActivity.this, R.style.Transparentprogress);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setCancelable(false);
        pDialog.setContentView(R.layout.pop_progress);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * The isShowing check means repeated calls show the dialog once; any exception is printed
     * instead of thrown.
     */
    private void showProgressDialog() {
        try {
            if (!pDialog.isShowing())
                pDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only dismisses a dialog that is showing, so extra calls from several response paths do
     * nothing.
     */
    private void hideProgressDialog() {
        try {
            if (pDialog.isShowing())
                pDialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending splash runnable stops onLoadingDataEnded from running after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }


    /**
     * Shows errorMessage in a dialog. Its OK button clears the stored email and password, shows a
     * toast and opens LoginActivity for a result. errorMessage is cleared after the dialog is
     * built, so it is empty before the next use. Any exception, including buttons that are still
     * null, is ignored.
     */
    public void ShowAlert() {
        try {
            hideProgressDialog();
            alertBuilder.setTitle("Alert");
            alertBuilder.setMessage(errorMessage);
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Support.SetPref(InitActivity.this, "Pref_Email_Login", "");
                    Support.SetPref(InitActivity.this, "Pref_Password", "");
                    Toast.makeText(getApplicationContext(), "Please Login Again", Toast.LENGTH_LONG).show();
                    intent = new Intent(InitActivity.this,
                            LoginActivity.class);
                    startActivityForResult(intent, REFRESH_VIEW);

                }
            });
            alertDialog = alertBuilder.create();
            alertDialog.show();
            errorMessage = "";
            btnSignin.setVisibility(View.VISIBLE);
            btnSignup.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    /**
     * Same as ShowAlert except that OK opens SignupActivity without waiting for a result and shows
     * no toast. Nothing catches exceptions here, so the buttons must already exist.
     */
    public void ShowAlertRegister() {
        hideProgressDialog();
        alertBuilder.setTitle("Alert");
        alertBuilder.setMessage(errorMessage);
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Support.SetPref(InitActivity.this, "Pref_Email_Login", "");
                Support.SetPref(InitActivity.this, "Pref_Password", "");
                intent = new Intent(InitActivity.this,
                        SignupActivity.class);
                startActivity(intent);

            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
        errorMessage = "";
        btnSignin.setVisibility(View.VISIBLE);
        btnSignup.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so RESULT_OK from any activity started for a result
        // finishes this screen. It is then started again with the same intent, which reruns
        // onCreate, the splash and the settings load.
        if (resultCode == RESULT_OK)
        {

            Intent intent1 = getIntent();
            finish();
            startActivity(intent1);
        }
    }
}
