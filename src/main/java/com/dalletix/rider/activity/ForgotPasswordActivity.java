/*
 * Sends a password-reset email request for the address the rider types in. A tap on the send
 * button checks for an empty field and for connectivity, then posts to the sendemailrider endpoint
 * with the URL-encoded email in the query string and an empty body. The plain-text reply is judged
 * by whether it contains "Key". Every response and error outcome ends in ShowAlert, which hides
 * the progress dialog first. All messages on this screen are fixed English strings rather than
 * database labels.
 */
package com.dalletix.rider.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonParseException;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private ProgressDialog pDialog;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    private Button btnSend;

    private boolean resultRequest = true;
    /**
     * Set by the error paths, but ShowAlert takes its text from a parameter of the same name, so
     * this field is not what the alert displays.
     */
    private String errorMessage = "Internet is not working";
    protected EditText txtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Vars.Static_OBJ = (AppController) getApplicationContext();

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertBuilder = new AlertDialog.Builder(this);
        // Tapping the main container hides the soft keyboard.
        findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.hideKeyboard(ForgotPasswordActivity.this);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void showProgressDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            // An empty field only marks the EditText with an error, and no request is made.
            if (txtEmail.getText().toString().equals(""))
                txtEmail.setError("Please Enter the Email");
            else {
                if (Support.IsNetworkNotConnected(ForgotPasswordActivity.this))
                    return;

                showProgressDialog();
                String email;
                try {
                    email = URLEncoder.encode(txtEmail.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    email = txtEmail.getText().toString();
                }
                // option=1 and rideid=0 are sent as fixed query values alongside the email.
                final StringRequest forgotPasswordRequest = new StringRequest(Request.Method.POST, Support.GetPref(getApplicationContext(), "AccessURL") + "/api/account/sendemailrider?email=" + email + "&option=1&rideid=0",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // A reply without "Key" counts as sent and shows the reset
                                    // instructions; a reply that contains "Key" anywhere is read
                                    // as an unknown user.
                                    if (!(response.contains("Key"))) {

                                        resultRequest = false;
                                        errorMessage = "Please Check your email for instruction to reset your password.";
                                        hideProgressDialog();
                                        ShowAlert(errorMessage);
                                    } else {
                                        errorMessage = "User not registered.";
                                        hideProgressDialog();
                                        ShowAlert(errorMessage);
                                    }


                                } catch (JsonParseException e) {
                                    Support.SendErrorLogToServer(ForgotPasswordActivity.this, "android/rider/ForgotPass/" + "sendemailrider?email=" + txtEmail.getText() + "&option=1&rideid=", e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    Log.e("errorForgPassword", e.toString());
                                    ShowAlert(e.getMessage());
                                    hideProgressDialog();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Support.ResetSSLException(getApplicationContext(), error);
                        // Non-timeout errors are logged to the server with the request URL. The
                        // alert shows the error message, which parseNetworkError sets to the
                        // server's reply body when one exists. A timeout shows a retry prompt
                        // instead.
                        if (!(error instanceof TimeoutError)) {
                            Support.SendErrorLogToServer(ForgotPasswordActivity.this, "android/rider/ForgotPass/ URL : /api/account/sendemailrider?email=" + txtEmail.getText() + "&option=1&rideid=0", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            ShowAlert(error.getMessage());
                        } else {
                            ShowAlert("Please Try Again!");
                        }
                    }
                }) {
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // The map is empty, so the loop never runs and the body is zero bytes; all
                        // data travels in the query string.
                        Map<String, String> params = new HashMap<String, String>();
                        StringBuilder encodedParams = new StringBuilder();
                        try {
                            for (Map.Entry<String, String> entry : params.entrySet()) {
                                encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                                encodedParams.append('=');
                                encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                                encodedParams.append('&');
                            }
                            return encodedParams.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException uee) {
                            errorMessage = "Internal error";
                            resultRequest = false;
                            Log.e("errorLogingetBody", uee.getMessage());
                            throw new RuntimeException("Encoding not supported: " + "UTF-8", uee);
                        }
                    }

                    @Override
                    protected VolleyError parseNetworkError(VolleyError volleyError) {
                        // Errors that carry no HTTP response or body pass through unchanged.
                        if (volleyError.networkResponse == null || volleyError.networkResponse.data == null)
                            return volleyError;

                        String responseString;
                        try {
                            // The error body is decoded with the charset from the response headers
                            // and becomes the message of a new VolleyError; for example, a 400
                            // reply with the body "Invalid email" shows "Invalid email" in the
                            // alert.
                            responseString = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                        } catch (UnsupportedEncodingException e) {
                            errorMessage = "Email or password is invalid";
                            resultRequest = false;
                            return new VolleyError(e.getMessage());
                        }

                        errorMessage = "Email or password is invalid";
                        resultRequest = false;
                        return new VolleyError(responseString);
                    }
                };
                // Uses Vars.NetworkTimeout with zero retries and no caching, so one tap sends at
                // most one request.
                forgotPasswordRequest.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, 1.0f));
                forgotPasswordRequest.setShouldCache(false);

                AppController.getInstance().addToRequestQueueHigh(forgotPasswordRequest);
            }
        }
    }

    /**
     * The parameter shadows the errorMessage field, so the text shown is the argument. The
     * progress dialog is hidden first, and resultRequest is reset to true after the dialog is
     * shown.
     */
    public void ShowAlert(String errorMessage) {
        hideProgressDialog();
        alertBuilder.setTitle("Alert");
        alertBuilder.setMessage(errorMessage);
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
        resultRequest = true;
    }

}
