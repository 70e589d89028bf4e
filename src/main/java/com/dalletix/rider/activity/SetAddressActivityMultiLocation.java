/*
 * Lets the rider enter one address (pickup, destination or any other stop type) and sends it back
 * to the calling activity. Typing in the address field shows Google Places autocomplete
 * suggestions. Pressing define checks the form, geocodes the typed text through
 * WebServices.GetLatLongFromAddress, and returns the coordinates with the entered fields. The
 * "type" and "position" extras decide which fields are shown and are echoed back so the caller can
 * match the result to its entry. A shared-preference listener is active only between onResume and
 * onPause, and it shows a schedule alert when the trigger key changes.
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
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.model.Ride2;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.PlaceAutocompleteAdapter;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.util.ArrayList;

import ru.kolotnev.formattedittext.MaskedEditText;

/**
 * Handles clicks for both buttons itself, and receives connection failures from the auto-managed
 * Places client.
 */
public class SetAddressActivityMultiLocation extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    protected GoogleApiClient mGoogleApiClient;
    PlaceAutocompleteAdapter mAdapter;
    TextView txtPhoneNumber;
    Toolbar toolbar;
    private AutoCompleteTextView txtAddressPickup;

    private EditText txtReferencePickup;

    private EditText edtContactName, edtInstructions;
    MaskedEditText edtPhoneNumber;
    private ProgressDialog pDialog;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;

    // "pickup", "destination" or a stop
    String type = "pickup";
    /**
     * Index taken from the "position" extra, defaulting to 0, and put unchanged into both result
     * intents.
     */
    int position = 0;
    /**
     * Holds the text sent for geocoding; it is set just before the request.
     */
    String address;
    ArrayList<Ride2> AllRides;

    /**
     * Picking a suggestion starts a place lookup by its id, and the result is delivered to
     * mUpdatePlaceDetailsCallback; a null item starts no lookup.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final AutocompletePrediction item = mAdapter.getItem(position);

            if (item != null) {
                final String placeId = item.getPlaceId();
                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                        .getPlaceById(mGoogleApiClient, placeId);

                placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
            }


        }
    };

    /**
     * Only the lookup status is checked. The buffer is released in both branches because a
     * PlaceBuffer holds its data until release is called.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(@NonNull PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            } else {
                // After a successful lookup, focus moves to the reference field so the rider can
                // add notes next.
                txtReferencePickup.requestFocus();
                places.release();
            }
        }
    };
    SharedPreferences sharedpreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_address_multi_location);

        Vars.Static_OBJ = (AppController) getApplicationContext();
        Support.GetStaticValues(this);
        // Preferences named "EasyRider" with mode 0 (private); the listener below is registered on
        // this same instance.
        sharedpreferences = getSharedPreferences("EasyRider", 0);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_Title);
        ImageView img_Notification = (ImageView) toolbar.findViewById(R.id.img_Notification);
        img_Notification.setVisibility(View.GONE);
        TextView TxtUnReadNotificationCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
        TxtUnReadNotificationCount.setVisibility(View.GONE);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow behaves like back, so leaving this way gives RESULT_CANCELED unless Clear
        // has already set result code 1.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        txtAddressPickup = (AutoCompleteTextView) findViewById(R.id.txtAddressPickup);
        txtPhoneNumber = (TextView) findViewById(R.id.txtPhoneNumber);
        edtInstructions = (EditText) findViewById(R.id.edtInstructions);
        edtContactName = (EditText) findViewById(R.id.edtContactName);
        edtPhoneNumber = (MaskedEditText) findViewById(R.id.edtPhoneNumber);
        txtReferencePickup = (EditText) findViewById(R.id.txtReferencePickup);

        Button btnDefineAddress = (Button) findViewById(R.id.btnDefineAddress);
        btnDefineAddress.setOnClickListener(this);
        Button btnClearAddress = (Button) findViewById(R.id.btnClearAddress);
        btnClearAddress.setOnClickListener(this);

        findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.hideKeyboard(SetAddressActivityMultiLocation.this);
            }
        });

        // enableAutoManage ties the client's connection to this activity's lifecycle with client
        // id 0, and reports failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .build();

        // The hint is shown only while the field has focus.
        txtAddressPickup.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    txtAddressPickup.setHint("Type Address or Place");
                } else {
                    txtAddressPickup.setHint("");
                }
            }
        });
        txtAddressPickup.setOnItemClickListener(mAutocompleteClickListener);

        // The adapter requests predictions through the same client that the place lookups use.
        mAdapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient, null);
        txtAddressPickup.setAdapter(mAdapter);
        Bundle extras = getIntent().getExtras();
        // Without extras, type stays "pickup", position stays 0, and the fields keep the
        // visibility set in the layout.
        if (extras != null) {
            if (extras.containsKey("type")) {
                String RideType = extras.getString("type");
                type = RideType;
                // A pickup, destination or null type hides the contact fields. Any other value
                // shows the phone, contact name and instructions fields.
                if (RideType == null || RideType.equals("pickup") || RideType.equals("destination")) {
                    // With the later fields hidden, the keyboard shows Done on the reference
                    // field.
                    txtReferencePickup.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    txtPhoneNumber.setVisibility(View.GONE);
                    edtPhoneNumber.setVisibility(View.GONE);
                    edtInstructions.setVisibility(View.GONE);
                    edtContactName.setVisibility(View.GONE);
                } else {
                    txtPhoneNumber.setVisibility(View.VISIBLE);
                    edtPhoneNumber.setVisibility(View.VISIBLE);
                    edtInstructions.setVisibility(View.VISIBLE);
                    edtContactName.setVisibility(View.VISIBLE);
                }
            }
            if (extras.containsKey("position")) {
                position = extras.getInt("position");
            }
            if (extras.containsKey("notes")) {
                txtReferencePickup.setText(extras.getString("notes"));
            }
            if (extras.containsKey("Address")) {
                txtAddressPickup.setText(extras.getString("Address"));
            }
            if (extras.containsKey("contact_name")) {
                edtContactName.setText(extras.getString("contact_name"));
            }
            if (extras.containsKey("contact_phone")) {
                edtPhoneNumber.setText(extras.getString("contact_phone"));
            }
            if (extras.containsKey("instructions")) {
                edtInstructions.setText(extras.getString("instructions"));
            }

        }

        // String.valueOf turns a null type into "null", so the switch does not throw; a null type
        // gets the "Add Stop" title through default.
        switch (String.valueOf(type)) {
            case "pickup":
                txtTitle.setText("Pickup Address");
                break;
            case "destination":
                txtTitle.setText("Destination Address");
                break;
            default:
                txtTitle.setText("Add Stop");
                break;
        }

        this.pDialog = new ProgressDialog(this);
        this.pDialog.setMessage("Loading...");
        this.pDialog.setCancelable(false);
        // This dialog is replaced by a new one on each ShowAlert call.
        this.alertDialog = new AlertDialog.Builder(this).create();
        this.alertDialog.setTitle("Alert");
        this.alertBuilder = new AlertDialog.Builder(this);
        // Keeps the keyboard closed when the screen opens, even if a field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // Built here, but it is only registered between onResume and onPause, so alerts appear
        // only while this screen is in front.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals("Pref_Trigger_Schedule_Time")) {
                    String message = Support.GetPref(getApplicationContext(), "Pref_Trigger_Schedule_Message");
                    // This local type is the alert type read from preferences; it shadows the
                    // field and leaves it unchanged.
                    String type = Support.GetPref(getApplicationContext(), "Pref_Trigger_Schedule_Type");
                    Support.AlertNotification(SetAddressActivityMultiLocation.this, message, type);
                }
            }
        };
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
     * unreferenced listener could be collected.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    private boolean resultRequest = true;

    @Override
    public void onResume() {
        super.onResume();
        Support.GetStaticValues(this);
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The isShowing guard makes repeated show calls harmless.
     */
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
        switch (v.getId()) {
            // Clear empties the address and reference fields and sets result code 1 with only type
            // and position. It does not finish the activity, and the contact fields are left as
            // they are.
            case R.id.btnClearAddress:
                txtAddressPickup.setText("");
                txtReferencePickup.setText("");
                Intent i = new Intent();
                i.putExtra("type", type);
                i.putExtra("position", position);
                setResult(1, i);
                break;
            case R.id.btnDefineAddress:
                // Closes the keyboard before validation so an alert is not covered by it.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                // An empty address blocks the search; text made only of spaces passes this check.
                if (txtAddressPickup.getText().length() == 0) {
                    ShowAlert("At least Address and City must be informed for initial searching");
                } else if (!edtPhoneNumber.getText(true).toString().isEmpty() && edtPhoneNumber.getText(true).toString().length() != 10) {
                    ShowAlert("Please Enter Valid Phone Number");
                } else {
                    showProgressDialog();
                    address = txtAddressPickup.getText().toString();


                    // The request is asynchronous. The non-cancelable progress dialog stays up
                    // until onSuccess hides it, or until ShowAlert hides it in onError.
                    WebServices.GetLatLongFromAddress(this, address, new AppController.StringRequestCallback() {
                        @Override
                        public void onSuccess(String output) {
                            Intent i = new Intent();
                            i.putExtra("type", type);
                            i.putExtra("position", position);
                            // The response is parsed twice by Support.GetLatLng, once for each
                            // coordinate.
                            i.putExtra("Latitude", Support.GetLatLng(output).latitude);
                            i.putExtra("Longitude", Support.GetLatLng(output).longitude);
                            // The place text is read again from the field rather than taken from
                            // address.
                            i.putExtra("place", txtAddressPickup.getText().toString());
                            i.putExtra("notes", txtReferencePickup.getText().toString());
                            i.putExtra("contact_name", edtContactName.getText().toString());
                            // Stores the same getText(true) form that the length check validated.
                            i.putExtra("contact_phone", edtPhoneNumber.getText(true).toString());
                            i.putExtra("instructions", edtInstructions.getText().toString());
                            hideProgressDialog();
                            // RESULT_OK carries every field, and finish returns control to the
                            // caller.
                            setResult(RESULT_OK, i);
                            finish();
                        }

                        @Override
                        public void onError(VolleyError e) {
                            // The activity stays open after the alert, so the rider can edit the
                            // address and try again.
                            ShowAlert("Address and City were not found, please check and try again");
                            Support.SendErrorLogToServer(SetAddressActivityMultiLocation.this, "android/rider/GetLatLongFromAddress", e, Thread.currentThread().getStackTrace()[2].getLineNumber());

                        }
                    });
                }
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before destruction so its window is not left attached
        // to the finished activity; any exception is only printed.
        try {
            if (pDialog != null) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume.
        sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        return true;
    }

    /**
     * Hides the progress dialog first so the alert is not stacked under it. The shared builder is
     * reused, and a new dialog is created and shown on every call.
     */
    public void ShowAlert(String message) {
        hideProgressDialog();
        this.alertBuilder.setTitle("Alert");
        this.alertBuilder.setMessage(message);
        this.alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        this.alertDialog = this.alertBuilder.create();
        this.alertDialog.show();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


}
