/*
 * Lets a signed-in rider change the account password: onCreate fills labels from the local
 * DBAdapter, wires the toolbar and notification badge, and validates the three password fields
 * when the change button is tapped. A valid form is posted as JSON to the account changepassword
 * endpoint on the stored AccessURL, with a bearer token header. A custom parser turns the
 * plain-text reply into a small JSON object that onResponse checks. Validation failures,
 * rejections and most network errors go through ShowAlert, which reads the shared errorMessage
 * field, so that field must be set first. A preference listener, registered in onResume and
 * removed in onPause, shows scheduled alerts while the screen is in front.
 */
package com.dalletix.rider.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Non-cancelable progress dialog shown while the request is in flight and hidden before any
     * result, alert or finish is shown.
     */
    private ProgressDialog pDialog;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    Button btnChange;
    Toolbar toolbar;
    SharedPreferences sharedpreferences;
    private boolean resultRequest = true;
    /**
     * Text shown by ShowAlert; each caller overwrites it just before calling, and "Internet is not
     * working" is also what non-timeout network errors show.
     */
    private String errorMessage = "Internet is not working";
    /**
     * Bound to the same view as txtCurrentPassword, since both come from R.id.txtCurrentPassword;
     * this reference is used only to toggle visibility.
     */
    EditText textCurrentPassword;

    private EditText txtCurrentPassword;
    private EditText txtNewPassword;
    private EditText txtConfirmationPassword;
    CircleImageView circleImageView;
    /**
     * Snapshot of the new and confirmation fields, taken at each tap of the change button and used
     * for the comparisons.
     */
    String newPassword, confirmationPassword;
    DBAdapter db;
    /**
     * Kept in a field so onPause can unregister the same instance that onResume registered.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView TxtPageTitle = (TextView) toolbar.findViewById(R.id.txt_Title);
        ImageView img_Notification = (ImageView) toolbar.findViewById(R.id.img_Notification);

        try {
            // Opens the local label database from the app files directory; every visible string on
            // this screen is then read through db.GetLabel.
            db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception ex) {
            Support.SendErrorLogToServer(getApplicationContext(), "android/rider/Disputeactivity", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        TxtPageTitle.setText(db.GetLabel("Change_Password"));

        TextView TxtUnreadCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
        // The badge reflects the global unread count at creation time: 0 hides it, while 3 shows
        // "3".
        if (Vars.NotificationUnreadCount == 0)
            TxtUnreadCount.setVisibility(View.GONE);
        else {
            TxtUnreadCount.setVisibility(View.VISIBLE);
            TxtUnreadCount.setText(Vars.NotificationUnreadCount + "");
        }

        img_Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vars.Static_OBJ.setLastActivity("Notification");
                Support.RedirectIntoNotification(ChangePasswordActivity.this);
            }
        });
        // Installing the toolbar as the action bar enables the up arrow, whose tap the navigation
        // listener routes to onBackPressed.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        sharedpreferences = getSharedPreferences("EasyRider", Context.MODE_PRIVATE);
        // The application object is cached in the static holder before GetStaticValues runs and
        // before the provider, email and token reads below use it.
        Vars.Static_OBJ = (AppController) getApplicationContext();
        Support.GetStaticValues(ChangePasswordActivity.this);
        btnChange = (Button) findViewById(R.id.btnChange);
        textCurrentPassword = (EditText) findViewById(R.id.txtCurrentPassword);
        circleImageView = (CircleImageView) findViewById(R.id.RiderImage);
        RelativeLayout Container = (RelativeLayout) findViewById(R.id.Container);
        txtCurrentPassword = (EditText) findViewById(R.id.txtCurrentPassword);
        txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
        txtConfirmationPassword = (EditText) findViewById(R.id.txtConfirmationPassword);

        // The dialogs are created once here; alertBuilder is reused by ShowAlert for every later
        // message.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(db.GetLabel("Loading") + "...");
        pDialog.setCancelable(false);
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(db.GetLabel("Alert"));
        alertBuilder = new AlertDialog.Builder(this);

        txtCurrentPassword.setHint(db.GetLabel("Current_Password"));
        txtNewPassword.setHint(db.GetLabel("New_Password"));
        txtConfirmationPassword.setHint(db.GetLabel("Confirmation_Password"));
        btnChange.setText(db.GetLabel("Change"));

        // An empty provider shows the current-password field; any other provider hides it and
        // fills it from the stored email plus a fixed suffix, so the empty-field check passes and
        // that value is sent as OldPassword.
        if (Vars.Static_OBJ.getProvider().equals(""))
            textCurrentPassword.setVisibility(View.VISIBLE);
        else {
            textCurrentPassword.setVisibility(View.GONE);
            txtCurrentPassword.setText(Vars.Static_OBJ.getEmail() + "Cdi01");
        }
        // The rider photo is loaded only when a RiderImage preference is stored; otherwise the
        // layout's own image stays in place.
        if (!(Support.GetPref(getApplicationContext(), "RiderImage").isEmpty())) {
            Picasso.with(getApplicationContext())
                    .load(Support.GetPref(getApplicationContext(), "RiderImage"))
                    .placeholder(getResources().getDrawable(R.drawable.dummy_user))
                    .into(circleImageView);
        }
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure: empty current password,
                // empty new or confirmation, new differing from confirmation, then new equal to
                // current. For example, current "abc" with new "xyz" and confirmation "xyz" passes
                // all four and goes on to the network.
                newPassword = txtNewPassword.getText().toString();
                confirmationPassword = txtConfirmationPassword.getText().toString();
                alertDialog = new AlertDialog.Builder(ChangePasswordActivity.this).create();
                alertDialog.setTitle(db.GetLabel("Alert"));

                if (txtCurrentPassword.getText().length() == 0) {
                    resultRequest = false;
                    errorMessage = db.GetLabel("Enter_current_password");
                    ShowAlert();
                } else if (txtNewPassword.getText().length() == 0 || txtConfirmationPassword.getText().length() == 0) {
                    resultRequest = false;
                    errorMessage = db.GetLabel("Enter_new_password");
                    ShowAlert();
                } else if (!newPassword.equals(confirmationPassword)) {
                    resultRequest = false;
                    errorMessage = db.GetLabel("Passwords_not_match");
                    ShowAlert();
                } else if (newPassword.equals(txtCurrentPassword.getText().toString())) {
                    errorMessage = db.GetLabel("Passwords_match");
                    ShowAlert();
                } else {
                    // Returns before the progress dialog is shown, so nothing is left spinning
                    // when the device is offline.
                    if (Support.IsNetworkNotConnected(ChangePasswordActivity.this))
                        return;

                    showProgressDialog();
                    // The passwords travel in the JSON body under the keys OldPassword,
                    // NewPassword and ConfirmPassword.
                    Map<String, String> params = new HashMap<>();
                    params.put("OldPassword", txtCurrentPassword.getText().toString());
                    params.put("NewPassword", txtNewPassword.getText().toString());
                    params.put("ConfirmPassword", txtConfirmationPassword.getText().toString());
                    JsonObjectRequest trackRequest = new JsonObjectRequest
                            (Request.Method.POST, Support.GetPref(getApplicationContext(), "AccessURL") + "/api/account/changepassword", new JSONObject(params), new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        hideProgressDialog();
                                        // The parser below always yields a result of 1 or 0, and
                                        // getString reads the number 1 as "1". On success the
                                        // fields are cleared before finish closes the screen.
                                        if (response.getString("result").equals("1")) {
                                            txtCurrentPassword.setText("");
                                            txtConfirmationPassword.setText("");
                                            txtNewPassword.setText("");
                                            Toast.makeText(ChangePasswordActivity.this, db.GetLabel("Password_changed"), Toast.LENGTH_SHORT).show();
                                            finish();
                                        } else {
                                            errorMessage = db.GetLabel("Invalid_Password");
                                            ShowAlert();
                                        }
                                    } catch (Exception e) {
                                        // Any failure while reading the response is logged to the
                                        // server with no alert; the progress dialog was already
                                        // hidden at the top of the try block.
                                        e.printStackTrace();
                                        Support.SendErrorLogToServer(ChangePasswordActivity.this, "android/rider/ChangePasswordActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Runs for every error type, before the timeout check.
                                    Support.ResetSSLException(getApplicationContext(), error);
                                    // A timeout shows its own alert through Support and hides the
                                    // dialog here, while other errors rely on ShowAlert to hide
                                    // it.
                                    if (error instanceof TimeoutError) {
                                        Support.ShowAlert(ChangePasswordActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                        hideProgressDialog();
                                    } else {
                                        // The request parameters hold passwords and are kept out of the log
                                        Support.SendErrorLogToServer(ChangePasswordActivity.this, "android/rider/changepassword", "URL : /api/account/changepassword || Error: " + Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                        Log.e("onErrorResponse", error.toString());
                                        errorMessage = "Internet is not working";
                                        ShowAlert();
                                    }
                                }
                            }) {
                                @Override
                                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                                    // The server replies with plain text, not JSON. A body of
                                    // exactly "1" becomes {"result":1}, and any other body, such
                                    // as "0" or an error page, becomes {"result":0}. Only a
                                    // charset or JSON failure reaches the error listener.
                                    JSONObject obj = null;
                                    try {
                                        String responsestring = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                        String responce = responsestring.equals("1") ? "{\"result\":1}" : "{\"result\":0}";
                                        obj = responce != null && responce.length() > 0 ? new JSONObject(responce) : null;
                                    } catch (UnsupportedEncodingException e) {
                                        return Response.error(new ParseError(e));
                                    } catch (JSONException je) {
                                        return Response.error(new ParseError(je));
                                    }
                                    return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
                                }

                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("Content-Type", "application/json; charset=utf-8");
                                    headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                                    return headers;
                                }
                            };
                    // Uses Vars.NetworkTimeout as the timeout with zero retries, so Volley does
                    // not resend the change after a timeout. Caching is off, so a stored reply is
                    // never reused.
                    trackRequest.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, 1.0f));
                    trackRequest.setShouldCache(false);
                    AppController.getInstance().addToRequestQueue(trackRequest);
                }
            }
        });

        // Tapping the background container hides the soft keyboard.
        Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.hideKeyboard(ChangePasswordActivity.this);
            }
        });

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only the schedule-time key triggers the alert; the message and type are read
                // from their own preference keys at that moment.
                if (key.equals("Pref_Trigger_Schedule_Time")) {
                    String Message = Support.GetPref(getApplicationContext(), "Pref_Trigger_Schedule_Message");
                    String MessageType = Support.GetPref(getApplicationContext(), "Pref_Trigger_Schedule_Type");
                    Support.AlertNotification(ChangePasswordActivity.this, Message, MessageType);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static values are reloaded on every resume, not only in onCreate, so they are current
        // after returning from another screen.
        Support.GetStaticValues(ChangePasswordActivity.this);
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so scheduled alerts are not shown over a paused
        // screen.
        sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }


    /**
     * The isShowing guard means repeated calls neither stack dialogs nor act on one already shown;
     * hideProgressDialog uses the same guard for dismissal.
     */
    private void showProgressDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Hides the progress dialog, then builds a new dialog from the shared builder with the current
     * errorMessage and an OK button that only dismisses it, so the screen stays open.
     */
    public void ShowAlert() {
        hideProgressDialog();
        alertBuilder.setTitle(db.GetLabel("Alert"));
        alertBuilder.setMessage(errorMessage);
        alertBuilder.setPositiveButton(db.GetLabel("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Only delegates to the default handling; no layout or state is rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
