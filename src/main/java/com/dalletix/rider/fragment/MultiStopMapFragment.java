package com.dalletix.rider.fragment;
import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.android.volley.VolleyError;
import com.braintreepayments.api.BraintreeFragment;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.joanfuentes.hintcase.HintCase;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.RecurrenceScheduleActivity;
import com.dalletix.rider.activity.ShowDemoActivity;
import com.dalletix.rider.adapter.Adapter_Prev_RideImage;
import com.dalletix.rider.adapter.Location_List_Adapter;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.model.VehicleClass;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.TouchableMapFragment;
import com.dalletix.rider.util.Vars;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import org.json.JSONObject;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.widget.Toast;
import com.android.volley.TimeoutError;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import com.google.gson.JsonParseException;
import com.dalletix.rider.activity.PaymentMethodActivity;
import com.dalletix.rider.activity.UpdateCardActivity;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.models.PayPalRequest;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalletix.rider.model.FavRide;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.dalletix.rider.loc_pojos.MarkerData;
import com.dalletix.rider.loc_pojos.Pojo_Location_Data;
import com.dalletix.rider.loc_pojos.Pojo_Nearest_Drivers;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Request;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Step;
import com.dalletix.rider.service.FirebaseService;
import java.util.GregorianCalendar;
import java.util.TimerTask;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.annotation.SuppressLint;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import com.dalletix.rider.activity.AddRideImageActivity;
import com.dalletix.rider.activity.SetAddressActivityMultiLocation;
import com.dalletix.rider.chat_module.ChatRoom;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import android.app.TimePickerDialog;
import android.support.annotation.IdRes;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import com.easyandroidanimations.library.BounceAnimation;
import android.location.Address;
import android.location.Geocoder;
import java.util.List;
import org.json.JSONArray;
import android.widget.TableRow;
import com.dalletix.rider.chat_module.Pojo_Typing;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Information;
import com.dalletix.rider.model.SaveSchedule;
import java.text.DecimalFormat;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalletix.rider.model.ScheduleRecurrence;
import com.dalletix.rider.service.ResponseListener;
import com.dalletix.rider.service.UploadRideImageService;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.dalletix.rider.activity.ScheduleActivity;
import com.dalletix.rider.model.Pojo_PushNotification;
import com.dalletix.rider.model.CouponCode;
import java.util.Collections;
import java.util.Comparator;
import android.provider.Settings;
import com.dalletix.rider.adapter.Adapter_Vehicle_Class;
import android.os.AsyncTask;
import com.google.android.gms.maps.model.PolylineOptions;
import com.joanfuentes.hintcase.RectangularShape;
import com.joanfuentes.hintcase.ShapeAnimator;
import com.joanfuentes.hintcaseassets.contentholderanimators.FadeInContentHolderAnimator;
import com.joanfuentes.hintcaseassets.contentholderanimators.FadeOutContentHolderAnimator;
import com.joanfuentes.hintcaseassets.extracontentholders.SimpleButtonContentHolder;
import com.joanfuentes.hintcaseassets.hintcontentholders.SimpleHintContentHolder;
import com.joanfuentes.hintcaseassets.shapeanimators.RevealRectangularShapeAnimator;
import com.dalletix.rider.util.DataParser;
import com.squareup.picasso.Picasso;

/**
 * Multi-stop booking screen. It handles map long-clicks, map readiness, view clicks, location
 * updates and Google API client connection callbacks for one fragment instance.
 */
@SuppressWarnings({"ConstantConditions", "MissingPermission", "ResultOfMethodCallIgnored", "unused"})
public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener, OnMapReadyCallback, View.OnClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * These static fields belong to the class, not the instance, so they outlive a recreated
     * fragment and are shared by every instance.
     */
    static CountDownTimer RideRequestCountDownTimer;
    private static final int REFRESH_IMAGES = 76;
    public static Timer myTimer;
    public static Timer runningPolyLineTimer;
    /**
     * Request codes. Each must stay distinct from the others, so a returned result maps to one
     * caller.
     */
    public static int REFRESH = 65, PAYMENT_METHOD_CHANGE_RESULT = 734, PAYMENT_METHOD_CHANGE_RESULT_TIP = 735;
    // Check Braintree Call
    public static boolean IsBraintreeCalled;
    /**
     * Static, so every instance of this fragment shares it. The first SendRequestToDriver sets it
     * to false, so the status-9 update is not sent again by later retries.
     */
    static boolean UpdateFirebaseRequestSentRoom = true;
    public final static int PERMISSION_LOCATION = 2711;
    /**
     * Location update intervals in milliseconds: 1000 * 10 = 10000 ms (10 s) normally, and no
     * faster than 8000 ms.
     */
    private static final long INTERVAL = 1000 * 10;
    private static final long FASTEST_INTERVAL = 1000 * 8;
    private ImageButton imgbMenuDrawer;
    TextView BtnApplyPromoCode;
    ImageView ImgPromoCode;
    EditText EdtPromoCode;
    EditText edt_Fav_Name, edt_Tip_Other;
    Button btnPickupAddress, btnDestinyAddress, btnChooseVehicle, btnRide, btnRideLater, btnAddStop, btnReset, btn_Add_Images, btn_Cancel, btn_Before_Cancel;
    TextView txt_Unread_Count;
    RatingBar ratting_Driver_Rate;
    RecyclerView recycler_Images, recycler_Waiting_Images;
    ArrayList<Polyline> polylines;
    ArrayList<RideImage> imageURLList, rideImages;

    // STOP Points
    ArrayList<LocationPojo> locationPojos;
    ArrayList<Marker> markerStops;
    LatLng finalLatLng, initLatLng;
    String StrTipPayment, TipRideId;
    ArrayList<LatLng> allLatLongs;

    //UI
    RelativeLayout btn_Chat;
    ImageView img_Notification, img_Driver_Image, img_Vehicle_Image, img_push_warning;
    NestedScrollView nestedScroll;
    boolean isAllStepsCompleted;
    LinearLayout linear_Ride_Now, linear_Waiting_Location, linear_Other_Tip;
    Location_List_Adapter location_list_adapter;
    Dialog Progress_Dialog;
    RecyclerView recyclerLocations;
    DBAdapter db;
    long RetryDiff;
    String RideDate;
    String RideHour;
    ArrayList<VehicleClass> VehiclePojo;
    TextView txtPickupAddress, txt_Driver_Waiting, txt_10_Doller, txt_5_Doller, txt_2_Doller, txt_No_Tip, txt_Tip_Other;
    TextView txtDestinyAddress, TxtPromoCode;
    RelativeLayout relativeMap, relativeDestination, relative_Accepted, relative_Waiting, relative_Create;
    TextView txt_Driver_Distance, txtChooseVehicle, txt_Driver_Name, txt_Waiting_Pickup, txt_Waiting_Destiny, txt_Waiting_Vehicle, txt_Waiting_Description;
    CheckBox checkbox_Show_Wating_Details;
    private GoogleMap mGoogleMap;
    CameraUpdate cameraUpdate;
    private Marker markerCurrent, markerPickup, markerDrivers, markerDestination;
    private LatLng latLng;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    TouchableMapFragment touchableMapFragment;
    BraintreeFragment mBraintreeFragment;
    String googleApiKey;
    private String urlDistanteTime = "";
    /**
     * 1-based position of the active stop in locationPojos, or -2 once every step is done; -1
     * until a step is matched.
     */
    private int currentStep = -1;
    private String currentStepStatus = "";
    private String currentStepId = "";
    private boolean isNoDriverAccepted;
    private ArrayList<Marker> markers;
    Rider rider;
    private Ride ride;
    // Counts consecutive route fetches that parsed but returned no route.
    int retryPolyLineCount = 0;
    boolean RequestingDriver = false;

    /**
     * Cleared while this class moves the camera itself, and set back to true 500 ms after a
     * RESULT_OK picker result.
     */
    boolean IsLocationUpdateEnabled = true;
    String CDriver_ID = "0";
    boolean Init = true;
    /**
     * Base map zoom. onCreateView replaces it with twice the stored "ZoomLevel" preference when
     * that preference is set.
     */
    float defaultZoom = 14;

    //Schedule Booking Date
    String SelectedScheduleDate = "";
    boolean IsScheduleRunning, IsScheduleCalendarEnabled = false;
    boolean ShowFinalCancel = false;
    double TollPrise = 0;
    String location_type = "";
    String str_pickup_notes = "", str_destination_notes = "", ScheduleDescription = "";
    String PaypalChargePrice = "", PaypalChargeType = "Charge";
    boolean IsMobVerified = false;
    DatePickerDialog scheduleDatePickerDialog;
    Calendar calendarSchedule;
    EditText edt_Delivery_Description;
    String Current_Ride_Id = "";
    int position = 0;
    HintCase hintCase;
    PowerManager powerManager;
    String AddressNotes = "", RoomPath = "";
    boolean IsMove = false;
    TextView txtContinue;
    TextView txtConfirm;
    SharedPreferences sharedpreferences;
    Dialog driver_info_dialog, rating_Dialog, verification_dialog, schedule_Recurrence_Dialog, ride_cancelled_by_driver_dialog, pick_location_dialog, confirmation_dialog;
    Dialog dialogVehicleList;
    AlertDialog final_alert;
    String strCurrentDate;
    Intent intent;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
    String StrRideType = "now";
    Handler SendRequestHandler;
    Dialog vehicle_list_dialog;
    int SelectedVehicleId = 0;
    int RequestCount = 0;
    double Vehicle_Fare = 0;
    boolean CalculateDriver = false;
    float mile = 0.0f;
    long minuteDuration = 0;
    Activity activity;
    private int month;
    private AlertDialog.Builder alertBuilder;
    Runnable RequestRunnable;
    private String cardNumber;
    // Holds the single running-route line. It is removed and replaced on every running update,
    // while polylines collects one line per stop segment.
    Polyline RunningPolyline;
    private double mileFare = 0, timeFare = 0, Estimated_Fare = 0, AdjustedAmount = 0;
    int TipType = 0;
    /**
     * Running totals over all legs. Nothing in this class resets them.
     */
    long distance_in_meters,time_in_secs;
    LocationManager locationManager;
    PowerManager.WakeLock wakeLock;
    String State_id = "";
    private ProgressDialog pDialog;
    private String cvv;
    private String LastCard = "";
    private int year;
    private String CalenderEventId = "";
    private AlertDialog alertDialog;

    /**
     * Kept so the listener can be detached from RoomPath before RoomPath points at another ride.
     */
    ChildEventListener RideStatusListener;
    Adapter_Prev_RideImage img_Adapter;
    PinEntryEditText pinEntry;
    private String Schedule_ID = "";
    double currentLatitude = 0, currentLongitude = 0;
    boolean IsAutoMoveActived = false, isAutoMoveEnabled = true;
    Location prevLoc;
    int RecSMSCode = 0;
    String StrTypedPin = "", recurrence_date = "";
    String strUserLoading = "";
    float RattingValue = 0.0f;
    ImageView imgPin;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Builds the view tree and wires it up. The order of the steps below matters, because
        // later steps read fields set by earlier ones.
        View rootView = inflater.inflate(R.layout.fragment_map_multistop, container, false);

        // Must come first: the image adapter and the description watcher both read
        // Vars.Static_OBJ.
        Vars.Static_OBJ = (AppController) getActivity().getApplicationContext();
        Support.GetStaticValues(getActivity());
        try {
            // The database must be ready before initViews, because button captions and hints come
            // from db.GetLabel.
            db = new DBAdapter(getActivity(), getActivity().getFilesDir().getAbsolutePath());
            // Check database
            db.prepareDatabase();
        } catch (Exception e) {
            Support.SendErrorLogToServer(activity, "android/rider/mapmultistop", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        sharedpreferences = getActivity().getSharedPreferences("EasyRider", Context.MODE_PRIVATE);
        // Assigns every view field. The visibility changes and all prepare* calls below depend on
        // those fields.
        initViews(rootView);
        Create_Pop_Loading();
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(db.GetLabel("Alert"));
        alertBuilder = new AlertDialog.Builder(getActivity());
        // Init the Progress Dialog
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(db.GetLabel("Loading") + "...");
        // Back presses cannot dismiss the loading dialog.
        pDialog.setCancelable(false);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here; nothing in this method acquires it.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        sharedpreferences = getActivity().getSharedPreferences("EasyRider", Context.MODE_PRIVATE);
        // The permission result comes back tagged with PERMISSION_LOCATION, so that code must stay
        // unique among this fragment's requests.
        super.requestAppPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_LOCATION);
        // These lists must exist before getLocationPojos and the recycler setup run.
        SendRequestHandler = new Handler();
        markers = new ArrayList<>();
        polylines = new ArrayList<>();
        imageURLList = new ArrayList<>();
        locationPojos = new ArrayList<>();

        markerStops = new ArrayList<>();
        VehiclePojo = new ArrayList<>();

        // Initial layout: only the vehicle chooser is shown. Pickup, destination and add-stop
        // controls stay hidden.
        btnPickupAddress.setVisibility(View.GONE);
        btnChooseVehicle.setVisibility(View.VISIBLE);
        btnDestinyAddress.setVisibility(View.GONE);
        txtPickupAddress.setVisibility(View.GONE);
        txtDestinyAddress.setVisibility(View.GONE);
        btnAddStop.setVisibility(View.GONE);
        prepareLocationRecyclerView();
        prepareImageRecyclerView();
        prepareListeners();

        getLocationPojos();

        // The tutorial opens only when both stored strings match exactly. A missing or differently
        // spelled value skips it.
        if (Support.GetPref(activity, "ShowTutorialAndroidRider").equals("true")) {
            if (Support.GetPref(activity, "StopShowingTutorial").equals("false")) {
                startActivity(new Intent(activity, ShowDemoActivity.class));
            }
        }
        // The stored value is doubled, so "7" gives the default 14. A value that is not numeric
        // makes Float.parseFloat throw a NumberFormatException.
        if (!Support.GetPref(activity, "ZoomLevel").isEmpty())
            defaultZoom = (Float.parseFloat(Support.GetPref(activity, "ZoomLevel"))) * 2;

        // Update last sate if required
        UpdateLastState(true, true);
        checkFirebaseTokenValid();
        return rootView;
    }

    /**
     * Shows the push warning icon when the server reports the current Firebase token as failing.
     * Does nothing when offline.
     */
    private void checkFirebaseTokenValid() {
        if (Support.IsNetworkNotConnected(activity))
            return;
        WebServices.checkFirebaseTokenValid(activity, FirebaseInstanceId.getInstance().getToken(), new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Any "failure" value other than "0" counts as a failure. If the reply has no
                    // such field, the warning is hidden. A network error leaves the icon
                    // unchanged.
                    if (!result.getString("failure").equals("0")) {
                        img_push_warning.setVisibility(View.VISIBLE);
                    } else {
                        img_push_warning.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    img_push_warning.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }


    /**
     * Routes all main buttons to this fragment's onClick, which tells them apart by view. Also
     * sets up the description watcher, the preference listener and the waiting-details checkbox.
     */
    private void prepareListeners() {

        txtPickupAddress.setOnClickListener(this);
        btnPickupAddress.setOnClickListener(this);
        btnDestinyAddress.setOnClickListener(this);
        imgbMenuDrawer.setOnClickListener(this);
        btnAddStop.setOnClickListener(this);
        btnChooseVehicle.setOnClickListener(this);
        txtChooseVehicle.setOnClickListener(this);
        btn_Add_Images.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        txtDestinyAddress.setOnClickListener(this);
        btnRide.setOnClickListener(this);
        btnRideLater.setOnClickListener(this);
        img_push_warning.setOnClickListener(this);
        txtConfirm.setOnClickListener(this);
        txtContinue.setOnClickListener(this);

        btn_Cancel.setOnClickListener(this);

        btn_Chat.setOnClickListener(this);
        btn_Before_Cancel.setOnClickListener(this);
        edt_Delivery_Description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the full text on every edit, so the shared app object always holds the
                // latest description.
                Vars.Static_OBJ.setDeliveryDescription(s.toString());
            }
        });

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {


            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

                // Only this key triggers an alert. The message and type are read from two separate
                // preference keys at that moment, so they must be written before this key changes.
                if (s.equals("Pref_Trigger_Schedule_Time")) {

                    String scheduleTime = Support.GetPref(activity, "Pref_Trigger_Schedule_Message");
                    String scheduleType = Support.GetPref(activity, "Pref_Trigger_Schedule_Type");
                    Support.AlertNotification(activity, scheduleTime, scheduleType);
                }


            }
        };

        checkbox_Show_Wating_Details.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean IsCheck) {

                if (IsCheck) {
                    linear_Waiting_Location.setVisibility(View.VISIBLE);
                } else {
                    linear_Waiting_Location.setVisibility(View.GONE);
                }
            }
        });
        // This runs after the listener is attached, so clearing a checked box hides the
        // waiting-location panel. On a box that is already unchecked, no callback fires.
        checkbox_Show_Wating_Details.setChecked(false);

    }

    /**
     * Opens RecurrenceScheduleActivity when the database has a recurrence schedule for today. A
     * non-empty result is enough to open it.
     */
    private void checkScheduleRecurrence() {

        Calendar calendar = Calendar.getInstance();
        // Locale.US keeps the day-month-year digits in ASCII on every device locale, so the key
        // matches what the database lookup expects.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        String curDate = sdf.format(calendar.getTime());

        ArrayList<ScheduleRecurrence> arr = db.AccessRecurrenceSchedule(curDate);

        if (!arr.isEmpty()) {

            Intent intent = new Intent(getActivity(), RecurrenceScheduleActivity.class);
            // The activity gets the same formatted date string that was used for the lookup.
            intent.putExtra("date", curDate);
            startActivity(intent);
        }
    }

    /**
     * Creates a new image list and binds it to a horizontal recycler. This replaces the list
     * created in onCreateView.
     */
    private void prepareImageRecyclerView() {
        imageURLList = new ArrayList<>();
        // The adapter is given the ride status at creation time.
        img_Adapter = new Adapter_Prev_RideImage(imageURLList, getActivity(), this, Vars.Static_OBJ.getRideStatus());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recycler_Images.setLayoutManager(mLayoutManager);
        recycler_Images.setItemAnimator(new DefaultItemAnimator());
        recycler_Images.setAdapter(img_Adapter);
    }

    /**
     * Looks up all views from the inflated layout and sets localized captions. db must already be
     * initialized.
     */
    private void initViews(View view) {

        // The host activity's layout must contain R.id.toolbar, or this call fails. The toolbar is
        // hidden while this screen is shown.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        img_Notification = (ImageView) view.findViewById(R.id.img_Notification);
        TextView TxtUnReadNotificationCount = (TextView) view.findViewById(R.id.TxtUnReadNotificationCount);
        // The badge is hidden for a count of zero.
        if (Vars.NotificationUnreadCount == 0) {
            TxtUnReadNotificationCount.setVisibility(View.GONE);
        } else {
            TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
            // The count is concatenated into a String. Passing the int directly to setText would
            // treat it as a resource id.
            TxtUnReadNotificationCount.setText("" + Vars.NotificationUnreadCount);
        }
        img_Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last-activity marker is recorded before the redirect starts.
                Vars.Static_OBJ.setLastActivity("Notification");
                Support.RedirectIntoNotification(getActivity());
            }
        });
        txt_Driver_Distance = (TextView) view.findViewById(R.id.txt_Driver_Distance);
        btn_Before_Cancel = (Button) view.findViewById(R.id.btn_Before_Cancel);
        txt_Waiting_Pickup = (TextView) view.findViewById(R.id.txt_Waiting_Pickup);
        txt_Waiting_Destiny = (TextView) view.findViewById(R.id.txt_Waiting_Destiny);
        txt_Waiting_Vehicle = (TextView) view.findViewById(R.id.txt_Waiting_Vehicle);
        txt_Waiting_Description = (TextView) view.findViewById(R.id.txt_Waiting_Description);
        txtConfirm = (TextView) view.findViewById(R.id.txtConfirm);
        txtContinue = (TextView) view.findViewById(R.id.txtContinue);
        txt_Unread_Count = (TextView) view.findViewById(R.id.txt_Unread_Count);
        img_push_warning = (ImageView) view.findViewById(R.id.img_push_warning);
        txt_Driver_Waiting = (TextView) view.findViewById(R.id.txt_Driver_Waiting);
        linear_Waiting_Location = (LinearLayout) view.findViewById(R.id.linear_Waiting_Location);
        ratting_Driver_Rate = (RatingBar) view.findViewById(R.id.ratting_Driver_Rate);
        img_Driver_Image = (ImageView) view.findViewById(R.id.img_Driver_Image);
        img_Vehicle_Image = (ImageView) view.findViewById(R.id.img_Vehicle_Image);
        txt_Driver_Name = (TextView) view.findViewById(R.id.txt_Driver_Name);
        relative_Waiting = (RelativeLayout) view.findViewById(R.id.relative_Waiting);
        relative_Accepted = (RelativeLayout) view.findViewById(R.id.relative_Accepted);
        checkbox_Show_Wating_Details = (CheckBox) view.findViewById(R.id.checkbox_Show_Wating_Details);
        recyclerLocations = (RecyclerView) view.findViewById(R.id.recyclerLocations);
        imgPin = (ImageView) view.findViewById(R.id.imgPin);

        nestedScroll = (NestedScrollView) view.findViewById(R.id.nestedScroll);
        relative_Create = (RelativeLayout) view.findViewById(R.id.relative_Create);
        txtPickupAddress = (TextView) view.findViewById(R.id.txtPickupAddress);
        txtChooseVehicle = (TextView) view.findViewById(R.id.txtChooseVehicle);
        relativeMap = (RelativeLayout) view.findViewById(R.id.relativeMap);
        relativeDestination = (RelativeLayout) view.findViewById(R.id.relativeDestination);
        txtDestinyAddress = (TextView) view.findViewById(R.id.txtDestinyAddress);
        btnDestinyAddress = (Button) view.findViewById(R.id.btnDestinyAddress);
        btnDestinyAddress.setText(db.GetLabel("Set_Destination_Location"));
        btnAddStop = (Button) view.findViewById(R.id.btnAddStop);
        btn_Cancel = (Button) view.findViewById(R.id.btn_Cancel);
        btn_Chat = (RelativeLayout) view.findViewById(R.id.btn_Chat);
        view.findViewById(R.id.relative_Driver_Info).setOnClickListener(this);
        view.findViewById(R.id.btn_Call).setOnClickListener(this);

        recycler_Images = (RecyclerView) view.findViewById(R.id.recycler_Images);
        recycler_Waiting_Images = (RecyclerView) view.findViewById(R.id.recycler_Waiting_Images);
        btn_Add_Images = (Button) view.findViewById(R.id.btn_Add_Images);
        btn_Add_Images.setText(db.GetLabel("Add_Images"));
        btnPickupAddress = (Button) view.findViewById(R.id.btnPickupAddress);
        btnPickupAddress.setText(db.GetLabel("Set_Pickup_Location"));

        btnRide = (Button) view.findViewById(R.id.btnRide);
        btnRide.setText(db.GetLabel("Ride_now"));
        btnRideLater = (Button) view.findViewById(R.id.btnRideLater);
        btnRideLater.setText(db.GetLabel("Ride_Later"));
        btnReset = (Button) view.findViewById(R.id.btnReset);
        btnReset.setText(db.GetLabel("Reset"));
        btnChooseVehicle = (Button) view.findViewById(R.id.btnChooseVehicle);
        btnChooseVehicle.setText(db.GetLabel("Choose_Vehicle"));
        edt_Delivery_Description = (EditText) view.findViewById(R.id.edt_Delivery_Description);
        edt_Delivery_Description.setHint(db.GetLabel("Tell_us_what_moving"));

        linear_Ride_Now = (LinearLayout) view.findViewById(R.id.linear_Ride_Now);
        imgbMenuDrawer = (ImageButton) view.findViewById(R.id.imgbMenuDrawer);
        // Zero height with weight 5 lets the map take its weighted share of the parent
        // LinearLayout's remaining height. These params only apply if the parent is a
        // LinearLayout.
        relativeMap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 5.0f));
        googleApiKey = getResources().getString(R.string.api_key);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map arrives later through onMapReady. Until then mGoogleMap is null, which is why
        // the preference listener checks it.
        touchableMapFragment = (TouchableMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        touchableMapFragment.getMapAsync(this);
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        // Only the request made with code 2711 is acted on. If GPS is off, the rider is prompted
        // instead of the location button being enabled.
        if (requestCode == 2711) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();

            } else {
                EnableMyLocationButton();
            }
        }
    }

    private void prepareLocationRecyclerView() {

        recyclerLocations.setLayoutManager(new LinearLayoutManager(activity));
        recyclerLocations.setItemAnimator(new DefaultItemAnimator());
        location_list_adapter = new Location_List_Adapter(activity, locationPojos, MultiStopMapFragment.this);
        recyclerLocations.setAdapter(location_list_adapter);
        attachTouchHelper(recyclerLocations);

    }

    private void attachTouchHelper(RecyclerView recyclerViewWeight) {
        // Drag flags are 0, so stops cannot be reordered. A swipe either left or right removes the
        // stop at that adapter position.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                onLocationDismiss(position);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerViewWeight);
    }

    private boolean IsLocationPermissionGranted() {
        // Either fine or coarse location permission counts as granted.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Updates are requested every 10 s but accepted as often as every 8 s. High accuracy lets
        // the GPS provider be used.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(8000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void ConnectGoogleApiClient() {
        // Connecting is asynchronous, and results come through the connection callbacks on this
        // fragment. onResume builds mLocationRequest before connecting, so it already exists when
        // the callback arrives.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration of listener in onResume.
        sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Other code can read Vars.CurrentActivity to tell that the map screen is in front.
        Vars.CurrentActivity = "Map";
        Support.GetStaticValues(activity);
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);


        wakeLock.acquire();

        // Location updates start here only when permission is granted and GPS is on. A later grant
        // is handled in onPermissionsGranted.
        if (IsLocationPermissionGranted()) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                createLocationRequest();
                ConnectGoogleApiClient();
                EnableMyLocationButton();
            }
        }


        // Reset on Resume
        ShowFinalCancel = false;


        onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only position keys redraw the marker. Updating latitude and longitude together
                // redraws it twice. The null checks skip redraws while detached or before the map
                // is ready.
                switch (key) {
                    case "CurrentLatitude":
                    case "CurrentLongitude":
                        try {
                            if (activity != null && mGoogleMap != null) {
                                ShowCurrentLocationMarker();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            }
        };
        sharedpreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        // The static flag is cleared before use, so each return from the payment screen sends the
        // nonce at most once.
        if (IsBraintreeCalled) {
            IsBraintreeCalled = false;
            // The nonce is read 2000 ms after resuming. An empty nonce means no payment was
            // completed, and the rider sees an error toast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Vars.BraintreeNonce.isEmpty()) {
                        WebServices.SendNonceToServer(activity, Vars.BraintreeNonce, PaypalChargePrice, new AppController.JSONObjectCallback() {
                            @Override
                            public void onSuccess(JSONObject object) {
                                try {
                                    Log.e("onSuccess: ", object.toString());
                                    // Nothing further happens unless the reply carries a non-empty
                                    // Transaction_id.
                                    if (object.has("Transaction_id")) {
                                        if (!object.getString("Transaction_id").isEmpty()) {
                                            String Transaction_Id = object.getString("Transaction_id");
                                            // "Tip" reloads the ride, attaches the transaction id
                                            // and tip amount, and saves them with "chargetip".
                                            // "Charge" marks the ride payment status "1". Any
                                            // other type does nothing.
                                            if (PaypalChargeType.equals("Tip")) {

                                                // Save Tip Transaction in Server
                                                WebServices.AccessRide(activity, TipRideId, new AppController.JSONObjectCallback() {
                                                    @Override
                                                    public void onSuccess(JSONObject object) {
                                                        pDialog.setMessage("Saving");
                                                        Gson gson = new Gson();
                                                        Type type = new TypeToken<Ride>() {
                                                        }.getType();
                                                        ride = gson.fromJson(object.toString(), type);
                                                        ride.TipChargeCode = Transaction_Id;
                                                        ride.TipValue = Support.StringToDouble(StrTipPayment);
                                                        // When offline at this point, the tip is not saved
                                                        // and the dialog stays as it is.
                                                        if (Support.IsNetworkNotConnected(activity)) {
                                                            return;
                                                        }

                                                        WebServices.RideUpdateFinal(activity, ride,
                                                                ride.RideId + "", Transaction_Id, "chargetip", new AppController.JSONObjectCallback() {
                                                                    @Override
                                                                    public void onSuccess(JSONObject object) {
                                                                        Log.e("onSuccess: ", object.toString());
                                                                        // The nonce is cleared only after the server
                                                                        // confirms the tip, so a failed save keeps it.
                                                                        Vars.BraintreeNonce = "";
                                                                        Toast.makeText(activity, db.GetLabel("Your_payment_has_successful"), Toast.LENGTH_LONG).show();
                                                                        Toast.makeText(activity, db.GetLabel("Thank_you_so_much"), Toast.LENGTH_LONG).show();
                                                                        UpdateLastState(true, false);
                                                                    }

                                                                    @Override
                                                                    public void onError(VolleyError error) {
                                                                        Support.ResetSSLException(activity, error);
                                                                        hideDialog();
                                                                        ShowAlert(Support.CatchVolleyError(error));
                                                                        Log.e("onError: ", Support.CatchVolleyError(error));
                                                                    }
                                                                });
                                                    }

                                                    @Override
                                                    public void onError(VolleyError error) {
                                                        Support.ResetSSLException(activity, error);
                                                        if (error instanceof TimeoutError) {
                                                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                                            hideDialog();
                                                        } else {
                                                            Log.e("errorGetRide", error.toString());
                                                            String message = Support.CatchVolleyError(error);
                                                            ShowAlert(message);
                                                        }
                                                    }
                                                });
                                            } else if (PaypalChargeType.equals("Charge")) {
                                                UpdateRidePaymentStatus(Transaction_Id, "1");
                                            }

                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Index 2 of the current thread's stack trace is taken as the
                                    // calling frame whose line number is reported.
                                    Support.SendErrorLogToServer(activity, "android/rider/map SendNonceToServer", e, Thread.currentThread().getStackTrace()[2]
                                            .getLineNumber());
                                }


                            }

                            @Override
                            public void onError(VolleyError error) {
                                Support.ResetSSLException(activity, error);
                                Log.e("onError: ", error.toString());
                                hideDialog();
                            }
                        });
                    } else {
                        hideDialog();
                        Toast.makeText(activity, db.GetLabel("Payment_error") + "! " + db.GetLabel("Please_Try_again"), Toast.LENGTH_LONG).show();
                    }
                }
            }, 2000);
        }

        startFirebaseService();
    }

    private void startPolylineService(int lineType, LatLng startPoint, LatLng endPoint, int position) {
        // A route request is sent only when both endpoints are known.
        if (startPoint != null) {
            if (endPoint != null) {

                //Use Google Direction API to get the route between these Locations
                String directionApiPath = Vars.GoogleApiUrl + "/maps/api/directions/json?";
                String str_origin = "origin=" + startPoint.latitude + "," + startPoint.longitude;
                String str_dest = "destination=" + endPoint.latitude + "," + endPoint.longitude;
                // For start (12.5, 77.25) and end (12.75, 77.5) this gives
                // "origin=12.5,77.25&destination=12.75,77.5&sensor=false", followed by "&key=" and
                // googleApiKey.
                String parameters = str_origin + "&" + str_dest + "&sensor=false";
                String url = directionApiPath + parameters + "&key=" + googleApiKey;

                new FetchUrlService(lineType, Color.BLUE, startPoint, endPoint, position).execute(url);
            }
        }
    }

    /**
     * Builds a Directions URL without an API key. It returns "" when either point is null.
     */
    private String getUrl(LatLng origin, LatLng dest) {

        String url = "";

        if (origin != null) {
            if (dest != null) {
                String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
                String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
                String sensor = "sensor=false";
                String parameters = str_origin + "&" + str_dest + "&" + sensor;
                String output = "json";
                url = Vars.GoogleApiUrl + "/maps/api/directions/" + output + "?" + parameters;
            }
        }
        return url;
    }

    /**
     * Returns the whole response body with line breaks removed, because readLine drops terminators
     * and the lines are joined without separators. Any failure is logged and yields "". Only
     * closing the stream in finally can throw IOException. Running this on the main thread fails
     * with NetworkOnMainThreadException, which also yields "".
     */
    private String downloadUrl(String strUrl) throws IOException {

        String data = "";

        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            urlConnection.setReadTimeout(15000);
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();

        } catch (Exception e) {
            Log.d("Exception", e.toString());
            Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2]
                    .getLineNumber());
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return data;
    }

    /**
     * Reloads the rider's current state from the server. pd shows a progress dialog, and
     * IsFirsttime allows the delayed schedule check. When offline it returns before showing any
     * dialog.
     */
    public void UpdateLastState(final boolean pd, final boolean IsFirsttime) {
        if (Support.IsNetworkNotConnected(activity)) {
            return;
        }
        if (pd)
            showDialog();
        // Vehicle classes must be loaded before the ride is restored. When the list is empty,
        // loading goes through getListClass with the same flags.
        if (VehiclePojo.isEmpty()) {
            getListClass(false, pd, IsFirsttime);
        } else {
            if (activity != null) {
                // The previously stored ride id is read before the fetch so it can be compared
                // with the server's answer.
                Current_Ride_Id = Support.GetPref(activity, "Pref_Ride_Id");
                WebServices.FetchLastRide(activity, new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        try {
                            hideDialog();
                            if (response.has("RideId")) {
                                Vars.Static_OBJ.setRideId(response.getInt("RideId"));

                                WebServices.GetRideSteps(activity, Vars.Static_OBJ.getRideId() + "", new AppController.StringRequestCallback() {
                                    @Override
                                    public void onSuccess(String stringResponse) {
                                        try {
                                            Gson gson = new Gson();
                                            Type type = new TypeToken<ArrayList<LocationPojo>>() {
                                            }.getType();
                                            locationPojos = gson.fromJson(stringResponse, type);

                                            String path = Vars.Firebase_DB + "/rides/" + response.getInt("RideId");

                                            // GetRideStatus runs only when the ride path changes,
                                            // so repeated refreshes of the same ride do not start
                                            // it again. For RideId 42 the path is Vars.Firebase_DB
                                            // + "/rides/42".
                                            if (!path.equals(RoomPath)) {
                                                // Update Room Path
                                                RoomPath = path;
                                                GetRideStatus();
                                            }

                                            // The stored id is what a later refresh compares
                                            // against to notice that this ride is no longer open.
                                            Support.SetPref(activity, "Pref_Ride_Id", response.getInt("RideId") + "");

                                            int StatusId = response.getInt("StatusRideId");

                                            Vars.Static_OBJ.setRideStatus(response.getInt("StatusRideId"));
                                            Vars.Static_OBJ.setOpenRideId(response.getInt("RideId"));
                                            Vars.Static_OBJ.setRiderId(response.getInt("RiderId"));
                                            //Set Pickup Location
                                            setPickupLatLong(new LatLng(response.getDouble("InitialRiderLatitude"),
                                                    response.getDouble("InitialRiderLongitude")));
                                            //Set Destination Location
                                            setDestinationLatLong(new LatLng(response.getDouble("FinalRiderLatitude"),
                                                    response.getDouble("FinalRiderLongitude")));
                                            //Set VehicleId
                                            Vars.Static_OBJ.setVehicleId(Support.StringToInteger(response.getString("VehicleClassId")));
                                            Vars.Static_OBJ.setDeliveryDescription(response.getString("DeliveryDescription"));
                                            Vars.Static_OBJ.setDefinedAddress(true);
                                            Vars.Static_OBJ.setDefinedDestinyAddress(true);
                                            Vars.Static_OBJ.setDefinedVehicle(true);
                                            Vars.Static_OBJ.setAddress(response.getString("PickupAddress"));
                                            Vars.Static_OBJ.setAddress2(response.getString("DestinationAddress"));

                                            Support.SetPref(activity, "hasRide", "true");

                                            //Open corresponding step
                                            refreshCurrentStep(currentStepId);

                                            //Fetch trip details
                                            fetchRideDetails(StatusId, response, IsFirsttime);

                                        } catch (Exception e) {
                                            Support.SendErrorLogToServer(activity, "android/rider/Map/GetRideSteps", e, Thread.currentThread().getStackTrace()[2]
                                                    .getLineNumber());
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {

                                    }
                                });
                            } else {
                                //No Ride Exist
                                Support.SetPref(activity, "hasRide", "false");
                                // A ride id was stored earlier but the server now reports no open
                                // ride, so the earlier ride's status is checked instead of
                                // offering a new booking.
                                if (!Current_Ride_Id.equals("")) {
                                    hideDialog();
                                    CheckPreviousRideStatus();
                                } else {

                                    // With nothing stored, a running schedule clears old ride
                                    // history. Otherwise the vehicle dialog appears only while no
                                    // vehicle has been chosen.
                                    if (IsScheduleRunning) {
                                        ClearLastRideHistory();
                                    } else {
                                        if (!Vars.Static_OBJ.getDefinedVehicle()) {
                                            showVehicleListDialog();
                                        }
                                    }
                                }
                                // With no open ride, only the create panel is visible, whichever
                                // branch ran above.
                                relative_Create.setVisibility(View.VISIBLE);
                                relative_Waiting.setVisibility(View.GONE);
                                relative_Accepted.setVisibility(View.GONE);

                                if (IsFirsttime) {
                                    try {
                                        // After 5000 ms the fragment may already be detached, so
                                        // isAdded() guards the recurrence check.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isAdded()) {
                                                    checkScheduleRecurrence();
                                                }
                                            }
                                        }, 5000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Support.SendErrorLogToServer(activity, "android/rider/Map/FetchLastRide", e, Thread.currentThread().getStackTrace()[2]
                                    .getLineNumber());
                            // The "50-" prefix marks a failure while parsing the last-ride reply.
                            // "51-" below marks a failed request.
                            ShowAlert("50-Json Exception");
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Support.ResetSSLException(activity, error);
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideDialog();
                        } else {
                            hideDialog();
                            ShowAlert("51-" + Support.CatchVolleyError(error));
                        }
                    }
                });
            }
        }
    }

    /**
     * This reads the last ride id from preferences and branches on the ride's status: 7 means
     * completed, 8 means cancelled by the driver, and anything else drops the stored ride.
     */
    public void CheckPreviousRideStatus()
    {
        ClearLastRideHistory();
        Current_Ride_Id = Support.GetPref(activity , "Pref_Ride_Id");
        WebServices.AccessRide(activity, "" + Current_Ride_Id,
                new AppController.JSONObjectCallback()
                {

                    @Override
                    public void onSuccess(JSONObject response) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<Ride>() {}.getType();
                        ride = gson.fromJson(response.toString(), type);
                        // Status 7 starts the rating flow. The ride id is stored on
                        // Vars.Static_OBJ before the card is fetched, so the rating that follows
                        // applies to this ride.
                        if (ride.StatusRideId == 7) {
                            Support.SendOccurrenceToServer(activity, 28, Vars.Static_OBJ.getRiderId() , Vars.Static_OBJ.getEmail());
                            Vars.Static_OBJ.setRideId(Support.StringToLong
                                    (Current_Ride_Id));
                            AccessRiderCardForRatting();
                        } // Ride Completed
                        else if (ride.StatusRideId == 8)
                        {
                            // Ride cancelled by driver
                            showDriverCancelledAlert(response);
                        }
                        else {
                            // For any status other than 7 or 8, the stored ride id is cleared so
                            // the next check does not look up the same ride again.
                            Support.SetPref(activity, "Pref_Ride_Id", "");
                            Current_Ride_Id = "";
                            // The vehicle list opens only when no vehicle has been chosen yet.
                            if (!Vars.Static_OBJ.getDefinedVehicle()) {
                                showVehicleListDialog();
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Support.ResetSSLException(activity, error);
                        // After a timeout the progress dialog is hidden. Other errors go to
                        // ShowAlert with a "52-" prefix.
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideDialog();
                        } else {
                            ShowAlert("52-" + Support.CatchVolleyError(error));
                        }
                    }
                });
    }

    /********************************** MULTISTOP  *******************************************/
    private void showDriverCancelledAlert(final JSONObject response)
    {
        // The dialog is rebuilt on every call rather than reused, because its three click
        // listeners capture the response they were built with; reusing an old dialog would retry
        // or restore state from an earlier response. When a dialog already exists, it is set to
        // null and the method calls itself once, which then takes this first branch.
        if(ride_cancelled_by_driver_dialog == null) {
            ride_cancelled_by_driver_dialog = new Dialog(activity);
            ride_cancelled_by_driver_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (ride_cancelled_by_driver_dialog.getWindow() != null) {
                ride_cancelled_by_driver_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // The dialog is not cancelable, so the user has to pick retry, change vehicle or
            // close.
            ride_cancelled_by_driver_dialog.setCancelable(false);
            ride_cancelled_by_driver_dialog.setContentView(R.layout.pop_ride_cancel_by_driver);

            TextView txtTitle = (TextView) ride_cancelled_by_driver_dialog.findViewById(R.id.txt_Title);
            TextView txtContent = (TextView) ride_cancelled_by_driver_dialog.findViewById(R.id.txt_Content);
            final TextView txtRetryRequest = (TextView) ride_cancelled_by_driver_dialog.findViewById(R.id.txt_Retry_Request);
            final TextView txtChangeVehicle = (TextView) ride_cancelled_by_driver_dialog.findViewById(R.id.txt_Change_Vehicle_Class);
            TextView txtCloseRequest = (TextView) ride_cancelled_by_driver_dialog.findViewById(R.id.txt_Close_Request);

            txtRetryRequest.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ride_cancelled_by_driver_dialog.dismiss();
                    RetryOrChangeVehicle(response, true);
                }
            });

            txtChangeVehicle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ride_cancelled_by_driver_dialog.dismiss();
                    RetryOrChangeVehicle(response, false);
                }
            });

            txtCloseRequest.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ride_cancelled_by_driver_dialog.dismiss();
                    // Closing clears the stored ride id so the driver-cancelled alert is not shown
                    // again on the next status check. The ride buttons are hidden before the last
                    // state is updated.
                    Support.SetPref(activity, "Pref_Ride_Id", "");
                    btnRide.setVisibility(View.GONE);
                    btnRideLater.setVisibility(View.GONE);
                    btnReset.setVisibility(View.GONE);
                    UpdateLastState(true, false);
                }
            });
            ride_cancelled_by_driver_dialog.show();
        }
        else if (ride_cancelled_by_driver_dialog.isShowing())
        {
            ride_cancelled_by_driver_dialog.dismiss();
            ride_cancelled_by_driver_dialog = null;
            showDriverCancelledAlert(response);
        }
        else
        {
            ride_cancelled_by_driver_dialog = null;
            showDriverCancelledAlert(response);
        }
    }

    //Method to Retry or Change Vehicle on been Canceled by Driver
    private void RetryOrChangeVehicle(final JSONObject response, final boolean IsRetry)
    {
        showDialog();
        WebServices.GetRideSteps(
                activity,
                "" +Current_Ride_Id,
                new AppController.StringRequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            Gson gson = new Gson();
                            Type type = new TypeToken<ArrayList<LocationPojo>>() {
                            }.getType();
                            locationPojos = gson.fromJson(result, type);


                            // The ride id from the cancelled ride's response becomes the stored
                            // ride id, so later status checks follow this ride.
                            Support.SetPref(activity, "Pref_Ride_Id", "" + response.getInt("RideId"));
                            Vars.Static_OBJ.setRiderId(response.getInt("RiderId"));

                            setPickupLatLong(new LatLng(response.getDouble("InitialRiderLatitude"),
                                    response.getDouble("InitialRiderLongitude")));

                            setDestinationLatLong(new LatLng(response.getDouble("FinalRiderLatitude"),
                                    response.getDouble("FinalRiderLongitude")));

                            Vars.Static_OBJ.setVehicleId(Support.StringToInteger(response.getString("VehicleClassId")));
                            Vars.Static_OBJ.setDeliveryDescription(response.getString("DeliveryDescription"));
                            // The address and vehicle flags are set to true so the restored ride
                            // counts as fully defined.
                            Vars.Static_OBJ.setDefinedAddress(true);
                            Vars.Static_OBJ.setDefinedDestinyAddress(true);

                            Vars.Static_OBJ.setDefinedVehicle(true);
                            Vars.Static_OBJ.setAddress(response.getString("PickupAddress"));
                            Vars.Static_OBJ.setAddress2(response.getString("DestinationAddress"));
                            AccessImageUrlsForFirebase(false, IsRetry);

                        } catch (Exception exception) {
                            Support.SendErrorLogToServer(activity, "android/rider/Map/GetRideSteps", exception, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
    }



    /**
     * This needs showRatting to have run first, because the tip views are assigned there. The
     * isAdded check is needed because getResources throws while the fragment is detached.
     */
    public void clearTip() {

        if(activity!=null && isAdded())
        {
            Support.hideKeyboard(activity);
            txt_No_Tip.setBackground(getResources().getDrawable(R.drawable.tip_start_empty));
            txt_2_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_empty));
            txt_5_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_empty));
            txt_10_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_empty));
            txt_Tip_Other.setBackground(getResources().getDrawable(R.drawable.tip_end_empty));
            txt_Tip_Other.setVisibility(View.VISIBLE);
            linear_Other_Tip.setVisibility(View.GONE);
        }
    }

    /**
     * This fetches the rider's card so the rating dialog can show its last four digits and card
     * type. The progress dialog is hidden before the rating dialog appears.
     */
    public void AccessRiderCardForRatting()
    {

        WebServices.AccessRider(activity, new AppController.JSONObjectCallback()
        {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<Rider>(){}.getType();
                    rider = gson.fromJson(response.toString(), type);
                    // When the rider has no card number, the card fields keep their earlier
                    // values. LastCard is empty until a card is loaded.
                    if(rider.CardNumber!=null) {
                        LastCard = rider.CardNumber;
                        cardNumber = rider.CardNumber;
                        month = rider.ExpirationMonth;
                        year = rider.ExpirationYear;
                        cvv = String.valueOf(rider.CVV);
                    }
                    hideDialog();
                    // The response can arrive after the fragment is detached, so the rating dialog
                    // is only shown while it is still added.
                    if(isAdded())
                        showRatting();

                }
                catch  (JsonParseException e)
                {
                    Log.e("errorGetCardType", e.toString());
                    Support.SendErrorLogToServer(activity,"android/rider/Payment/AccessRider",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {
                Support.ResetSSLException(activity, error);
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    ShowAlert(Support.CatchVolleyError(error));
                }
            }
        });
    }

    public void showRatting()
    {
        // Any earlier rating dialog is dismissed first so only one is on screen. The tip view
        // fields below are then rebound to this new dialog's views.
        dismissRating();
        rating_Dialog = new Dialog(activity);
        rating_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(rating_Dialog.getWindow() != null){
            rating_Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
        }
        rating_Dialog.setCancelable(false);
        rating_Dialog.setContentView(R.layout.pop_ratting);

        LinearLayout linearFeedback  = (LinearLayout) rating_Dialog.findViewById(R.id.linear_Feedback);
        final TextInputLayout text_Fav_Name  = (TextInputLayout) rating_Dialog.findViewById(R.id.text_Fav_Name);
        edt_Fav_Name  = (EditText) rating_Dialog.findViewById(R.id.edt_Fav_Name);
        edt_Fav_Name.setHint(db.GetLabel("Favorite_Ride_Name"));
        RatingBar bar =(RatingBar) rating_Dialog.findViewById(R.id.rbarEvaluation);
        final EditText Feedback = (EditText) rating_Dialog.findViewById(R.id.txt_Description);
        Feedback.setHint(db.GetLabel("Type_here_your_considerations"));

        // multi-line input with a done button
        Feedback.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Feedback.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Feedback.setHorizontallyScrolling(false);

        final CheckBox check_Fav_Ride  = (CheckBox)rating_Dialog.findViewById(R.id.check_Fav_Ride);
        check_Fav_Ride.setText(db.GetLabel("Mark_as_favorite_ride"));

        Button btnSubmit = (Button)rating_Dialog.findViewById(R.id.btn_Submit);
        btnSubmit.setText(db.GetLabel("Submit"));
        Button btnCancel = (Button)rating_Dialog.findViewById(R.id.btn_Cancel);
        btnCancel.setText(db.GetLabel("Cancel"));

        final RelativeLayout relative_Tip_Payment = (RelativeLayout)rating_Dialog.findViewById(R.id.relative_Tip_Payment);
        TextView txtCurrentCard = (TextView)rating_Dialog.findViewById(R.id.txt_Current_Card);
        txtCurrentCard.setText(db.GetLabel("Current_Card")+" # ");
        TextView payPalButton = (TextView)rating_Dialog.findViewById(R.id.BtnPayPal);
        TextView txtCardChange = (TextView)rating_Dialog.findViewById(R.id.txt_Card_Change);
        txtCardChange.setText(" " + db.GetLabel("Change") +" ");
        final ImageView imgCardType = (ImageView)rating_Dialog.findViewById(R.id.img_Card_Type);

        TextView txt_one = (TextView)rating_Dialog.findViewById(R.id.welcome);
        txt_one.setText(db.GetLabel("Thank_you"));
        TextView txt_two = (TextView)rating_Dialog.findViewById(R.id.evaluation);
        txt_two.setText(db.GetLabel("Please_evaluate_our_service"));
        // When PayPal is turned off, the card row is always shown whatever the stored payment
        // option is. Note that "null" here is compared as text.
        if(Support.GetPrefBoolean(activity, "IsPayPalEnabled")) {
            //If it is NULL or blank or 0 then load Credit Card
            if (Support.GetPref(activity, "CurrentPaymentOption").equals("null") ||
                    Support.GetPref(activity, "CurrentPaymentOption").isEmpty() ||
                    Support.GetPref(activity, "CurrentPaymentOption").equals("0")) {
                txtCurrentCard.setVisibility(View.VISIBLE);
                imgCardType.setVisibility(View.VISIBLE);
                payPalButton.setVisibility(View.GONE);
            } else {
                imgCardType.setVisibility(View.GONE);
                txtCurrentCard.setVisibility(View.GONE);
                payPalButton.setVisibility(View.VISIBLE);
            }
        }else {
            txtCurrentCard.setVisibility(View.VISIBLE);
            imgCardType.setVisibility(View.VISIBLE);
            payPalButton.setVisibility(View.GONE);
        }
        Spanned result;
        String change = " <B><U>"+db.GetLabel("Change")+"</U></B> ";
        result = Html.fromHtml(change);
        // This replaces the plain label set earlier with a bold, underlined version of the same
        // word.
        txtCardChange.setText(result);

        // This keeps the last four characters, so "123456789" shows "6789". A card shorter than
        // four characters is shown whole, and an empty LastCard shows just "**** ".
        int length = LastCard.length();
        // last four digits of the card
        String lastFour = length >= 4 ? LastCard.substring(length-4) : LastCard;
        txtCurrentCard.setText(db.GetLabel("Current_Card")+" # **** " + lastFour + "   ");
        ArrayList<String> list = Support.listOfPattern();
        // Each pattern index is matched to the image at the same index in Vars.imageArray, so that
        // array needs at least as many entries as the pattern list. If several patterns match, the
        // last one wins. If none matches, the image from the layout stays.
        for(int i = 0 ; i<list.size(); i++)
        {
            if(LastCard.matches(list.get(i)))
            {
                imgCardType.setImageResource(Vars.imageArray[i]);
            }
        }

        txtCardChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating dialog is closed before leaving for the payment screen. Only the card
                // update screen gets the IsRefresh extra.
                dismissRating();

                if(Support.GetPrefBoolean(activity,"IsPayPalEnabled")){
                    Intent intent = new Intent(activity, PaymentMethodActivity.class);
                    // Both payment screens return under the same request code, so a result handler
                    // cannot tell from the code alone which screen was opened.
                    startActivityForResult(intent, PAYMENT_METHOD_CHANGE_RESULT_TIP);
                }else {
                    Intent intent = new Intent(activity, UpdateCardActivity.class);
                    intent.putExtra("IsRefresh", true);
                    startActivityForResult(intent, PAYMENT_METHOD_CHANGE_RESULT_TIP);
                }
            }
        });

        bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // RattingValue is not reset when a new dialog is built. If the user never touches
                // the bar, the value from a previous dialog, or 0 at start, is the one kept.
                RattingValue = rating;
            }
        });

        // The favorite-name field starts hidden and appears only while the favorite checkbox is
        // checked.
        text_Fav_Name.setVisibility(View.GONE);

        txt_No_Tip =  (TextView)rating_Dialog.findViewById(R.id.txt_No_Tip);
        txt_No_Tip.setText(db.GetLabel("No_Tip"));
        txt_2_Doller =  (TextView)rating_Dialog.findViewById(R.id.txt_2_Doller);
        txt_5_Doller =  (TextView)rating_Dialog.findViewById(R.id.txt_5_Doller);
        txt_10_Doller =  (TextView)rating_Dialog.findViewById(R.id.txt_10_Doller);
        txt_Tip_Other =  (TextView)rating_Dialog.findViewById(R.id.txt_Tip_Other);
        edt_Tip_Other =  (EditText) rating_Dialog.findViewById(R.id.edt_Tip_Other);
        txt_Tip_Other.setText(db.GetLabel("Other"));
        edt_Tip_Other.setHint(db.GetLabel("Other"));
        linear_Other_Tip =  (LinearLayout) rating_Dialog.findViewById(R.id.linear_Other_Tip);
        // All five tip options send the clicked view to CalculateTip. The isAdded check skips
        // clicks that arrive once the fragment is detached.
        txt_No_Tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    CalculateTip(v, relative_Tip_Payment);
                }
            }
        });
        txt_2_Doller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    CalculateTip(v, relative_Tip_Payment);
                }
            }
        });
        txt_5_Doller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    CalculateTip(v, relative_Tip_Payment);
                }
            }
        });
        txt_10_Doller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    CalculateTip(v, relative_Tip_Payment);
                }
            }
        });
        txt_Tip_Other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    CalculateTip(v, relative_Tip_Payment);
                }
            }
        });

        check_Fav_Ride.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    text_Fav_Name.setVisibility(View.VISIBLE);
                }
                else
                {
                    text_Fav_Name.setVisibility(View.GONE);
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When TipType is 5, an empty other-tip box blocks submission until an amount is
                // typed or No Tip is chosen.
                if (TipType == 5) {
                    if (edt_Tip_Other.getText().toString().equals("")) {
                        ShowAlert(db.GetLabel("Please_enter_tip_amount_or_choose_No_Tip"));
                        return;
                    }
                }
                // Marking the ride as a favorite requires a name.
                if(check_Fav_Ride.isChecked() && edt_Fav_Name.getText().toString().equals(""))
                {
                    ShowAlert(db.GetLabel("Please_enter_the_favorite_ride_name"));
                    return;
                }
                // The checkbox state and feedback text are read before the dialog is dismissed.
                // After that the vehicle list follows.
                SubmitRatting(check_Fav_Ride, Feedback.getText().toString());
                dismissRating();
                showVehicleListDialog();
            }
        });

        edt_Tip_Other.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals("")) {
                    // This caps the other-tip amount at 100, so typing 250 becomes 100. The
                    // setText call fires this watcher again with "100", which is not above 100, so
                    // the loop stops after one extra pass.
                    if (Integer.parseInt(s.toString()) > 100) {
                        edt_Tip_Other.setText("100");
                    }
                }
            }
        });


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, db.GetLabel("Thank_you_so_much"),Toast.LENGTH_LONG).show();
                dismissRating();
                // Cancel submits nothing. It clears the ride id in memory and in preferences so
                // this ride is not offered for rating again.
                Vars.Static_OBJ.setRideId(0L);
                Support.SetPref(activity, "Pref_Ride_Id", "");
                showVehicleListDialog();

            }
        });

        rating_Dialog.show();
    }


	/**
	 * Runs only while the fragment is attached. The reference is cleared so a later call does
	 * nothing.
	 */
	private void dismissRating() {
		if(isAdded()){
			if(rating_Dialog!=null && rating_Dialog .isShowing()){
				rating_Dialog .dismiss();
					rating_Dialog =null;
			}
		}
	}

	/**
	 * Tapping the selected option again resets TipType to 0 without refilling it. Only a fresh
	 * selection gets the filled background after clearTip runs.
	 */
	public void CalculateTip(View view, RelativeLayout relative_Tip_Other) {
		clearTip();
		switch (view.getId()) {
			case R.id.txt_No_Tip:
				// No Tip hides the custom amount panel; every amount option shows it.
				relative_Tip_Other.setVisibility(View.GONE);
				if(TipType==1){
					TipType=0;
				}else{
					TipType=1;
					txt_No_Tip.setBackground(getResources().getDrawable(R.drawable.tip_start_fill));
				}
				break;
			case R.id.txt_2_Doller:
				if(TipType==2){
					relative_Tip_Other.setVisibility(View.GONE);
					TipType=0;
				}else{
					relative_Tip_Other.setVisibility(View.VISIBLE);
					TipType=2;
					txt_2_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_fill));
				}
				break;
			case R.id.txt_5_Doller:
				if(TipType==3){
					relative_Tip_Other.setVisibility(View.GONE);
					TipType=0;
				}else{
					relative_Tip_Other.setVisibility(View.VISIBLE);
					TipType=3;
					txt_5_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_fill));
				}
				break;
			case R.id.txt_10_Doller:
				if(TipType==4){
					relative_Tip_Other.setVisibility(View.GONE);
					TipType=0;
				}else{
					relative_Tip_Other.setVisibility(View.VISIBLE);
					TipType=4;
					txt_10_Doller.setBackground(getResources().getDrawable(R.drawable.tip_middle_fill));
				}
				break;
			case R.id.txt_Tip_Other:
				if(TipType==5){
					relative_Tip_Other.setVisibility(View.GONE);
					TipType=0;
				}else{
					relative_Tip_Other.setVisibility(View.VISIBLE);
					TipType=5;
					// Other swaps its label for the input field and focuses it so the amount can
					// be typed at once.
					txt_Tip_Other.setVisibility(View.GONE);
					linear_Other_Tip.setVisibility(View.VISIBLE);
					edt_Tip_Other.requestFocus();
				}
				break;
		}
	}

	/**
	 * Preset options map to fixed amounts 2, 5 and 10; Other parses the typed text; TipType 0 and
	 * 1 leave the tip at 0.
	 */
	public void ForwardToTipPayment() {
		double TipValue=0;
		if (TipType==2) TipValue =2;
		else if (TipType==3) TipValue =5;
		else if (TipType==4) TipValue =10;
		else if (TipType==5) TipValue = Support.StringToDouble(edt_Tip_Other.getText().toString());

		// The stored ride id is cleared before payment starts, so a tip flow leaves no pending
		// ride behind even if the payment fails.
		Support.SetPref(activity,"Pref_Ride_Id","");

		TipRideId = Current_Ride_Id ;
		// The tip goes out as a double's string form, so TipType 3 sends "5.0". The payment amount
		// below is set after this call starts, not after it completes.
		confirmTipPayment(TipRideId, TipValue+"");
		Vars.Static_OBJ.setPaymentAmount(TipValue);
	}

	public void TerminateRoom() {
		// An empty path means no listener is attached. Clearing the path makes a second call do
		// nothing.
		if(!RoomPath.equals("")){
			AppController.getFirebaseRef().child(RoomPath).removeEventListener(RideStatusListener);

			RoomPath = "";
		}
	}

	public void SubmitRatting(final CheckBox check_Fav_Ride, final String feedback) {
		// When offline the rating is dropped silently, with no alert.
		if(Support.IsNetworkNotConnected(activity))return ;
		Vars.Static_OBJ.setRideId(Support.StringToLong(Current_Ride_Id));

		WebServices.AccessRide(activity, "" + Vars.Static_OBJ.getRideId(), new AppController.JSONObjectCallback() {
			@Override
			public void onSuccess(JSONObject RideOBJ) {
				Gson gson = new Gson();
				Type type = new TypeToken<Ride>() {
				}.getType();
				ride = gson.fromJson(RideOBJ.toString(), type);
				// Stars is a short, so the float rating is truncated rather than rounded: 4.5
				// stars is saved as 4.
				ride.Stars = (short) (int) RattingValue;
				ride.EvaluationDescription = feedback;

				WebServices.UpdateRide(activity, ride, new AppController.JSONObjectCallback() {
					@Override
					public void onSuccess(JSONObject RideOBJ2) {

						// A response without "RideId" counts as a failed update, even though the
						// request itself succeeded.
						if (RideOBJ2.has("RideId")) {

							// A favourite save takes over the rest of the flow. MarkFavRide makes
							// the same no-tip-or-tip decision only after the favourite is stored.
							if (check_Fav_Ride.isChecked()) {
								MarkFavRide(ride, ride.InitialRiderLatitude, ride.InitialRiderLongitude,ride.FinalRiderLatitude, ride.FinalRiderLongitude);
							} else if (TipType==0 || TipType==1) {
								Support.SetPref(activity,"Pref_Ride_Id","");
								RequestingDriver = false;
								Vars.Static_OBJ.setRideId(0L);
								TerminateRoom();
							} else {
								ForwardToTipPayment();
							}

						} else {
							ShowAlert("54-Internet is not working, try again");
						}
					}

					@Override
					public void onError(VolleyError error) {
						Support.ResetSSLException(activity,error);
						// Only a timeout hides the progress dialog here; other errors just show a
						// numbered alert.
						if (error instanceof TimeoutError) {
							Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
							hideDialog();
						} else {
							ShowAlert("31-" + Support.CatchVolleyError(error));
						}
					}
				});
			}

			@Override
			public void onError(VolleyError error) {
				Support.ResetSSLException(activity,error);
				if (error instanceof TimeoutError) {
					Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
					hideDialog();

				} else {
					ShowAlert("45-" + Support.CatchVolleyError(error));
				}
			}
		});
	}

	public void MarkFavRide(final Ride ride, Double Pickup_Latitude, Double Pickup_Longitude, Double Destiny_Latitude, Double Destiny_Longitude) {

		FavRide ride_fav = new FavRide();
		ride_fav.FavoriteDestinyName = edt_Fav_Name.getText().toString();
		ride_fav.PickupLatitude = Pickup_Latitude;
		ride_fav.PickupLongitude = Pickup_Longitude;
		ride_fav.DestinationLatitude = Destiny_Latitude;
		ride_fav.DestinationLongitude = Destiny_Longitude;
		ride_fav.RiderId = Vars.Static_OBJ.getRiderId();

		WebServices.AddFavorite(activity ,ride_fav, new AppController.JSONObjectCallback() {
			@Override
			public void onSuccess(JSONObject result) {

				// The room ends as soon as the favourite is stored, before any tip payment.
				TerminateRoom();
				Toast.makeText(activity , db.GetLabel("Thank_you_so_much"), Toast.LENGTH_LONG).show();
				if (TipType==0 || TipType==1) {
					Support.SetPref(activity,"Pref_Ride_Id","");
					RequestingDriver = false;
					Vars.Static_OBJ.setRideId(0L);
				}else {
					ForwardToTipPayment();
				}

			}

			@Override
			public void onError(VolleyError error) {
				Support.ResetSSLException(activity,error);
				if (error instanceof TimeoutError) {
					Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
					hideDialog();
				} else {
					hideDialog();

					Log.e("errorIncludeRider", error.toString());
				}
			}
		});
	}

	public void confirmTipPayment(final String RideId,final String TipPayment) {
		StrTipPayment =TipPayment;
		// Preference "0" selects the card path through Stripe; any other value, including an unset
		// one, goes to PayPal through Braintree.
		if (Support.GetPref(activity, "CurrentPaymentOption").equals("0")) {

			Card card = new Card(cardNumber, Integer.valueOf(month), Integer.valueOf(year), cvv);

			// Checks run in order number, CVC, whole card, and only the first failure is reported.
			boolean validation = card.validateNumber();
			if (!validation) {
				ShowAlert(db.GetLabel("Card_number_invalid"));
			} else {
				validation = card.validateCVC();
				if (!validation) {
					ShowAlert(db.GetLabel("Cvc_invalid"));
				} else {
					validation = card.validateCard();
					if (!validation) {
						ShowAlert(db.GetLabel("Payment_invalid"));
					} else {

						try {
							pDialog.setMessage(db.GetLabel("Loading"));
							showDialog();

							Stripe stripe = new Stripe(activity, Vars.Static_OBJ.getPublishKeyStripe());
							stripe.createToken(card, new TokenCallback() {
								@Override
								public void onSuccess(Token token) {
									final String chargecode = token.getId();

									WebServices.AccessRide(activity, RideId, new AppController.JSONObjectCallback() {
										@Override
										public void onSuccess(JSONObject RideOBJ) {

											pDialog.setMessage(db.GetLabel("Saving"));

											Gson gson = new Gson();
											Type type = new TypeToken<Ride>() {}.getType();
											ride = gson.fromJson(RideOBJ.toString(), type);

											// The tip string is parsed back to a double, so "5.0"
											// becomes 5.0 on the ride.
											ride.TipValue = Support.StringToDouble(TipPayment);
											ride.TipChargeCode = chargecode;
											ride.ExpirationMonth = (short) (month);
											ride.ExpirationYear = year;
											if(Support.IsNetworkNotConnected(activity))return ;
											WebServices.RideUpdateFinal(activity, ride, "" + ride.RideId, chargecode, "chargetip", new AppController.JSONObjectCallback() {
												@Override
												public void onSuccess(JSONObject result) {
													hideDialog();

													Toast.makeText(activity, db.GetLabel("Your_payment_has_successful"), Toast.LENGTH_LONG).show();
													Toast.makeText(activity, db.GetLabel("Thank_you_so_much"), Toast.LENGTH_LONG).show();
													UpdateLastState(false, false);

												}

												@Override
												public void onError(VolleyError error) {
													Support.ResetSSLException(activity,error);
													hideDialog();
													ShowAlert(Support.CatchVolleyError(error));
													Log.e("onError: ", Support.CatchVolleyError(error));
												}
											});
										}

										@Override
										public void onError(VolleyError error) {
											Support.ResetSSLException(activity,error);
											if (error instanceof TimeoutError) {
												Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
												hideDialog();
											} else {
												Log.e("errorGetRide", error.toString());
												String errorMsg = Support.CatchVolleyError(error);
												ShowAlert(errorMsg);
											}
										}
									});
								}

								@Override
								public void onError(Exception error) {
									String ErrorMessage = db.GetLabel("Invalid_Card");
									try {
										// The exception is serialised with Gson to read
										// Throwable's "detailMessage" field. The Invalid_Card
										// label is shown when the field is absent or parsing
										// fails.
										JSONObject jsonObject = new JSONObject(new Gson().toJson(error));
										if (jsonObject.has("detailMessage")) {
											ErrorMessage = jsonObject.getString("detailMessage");
										}
										ShowAlert(ErrorMessage);
									} catch (Exception e) {
										// Element 2 of the current stack trace is used for the
										// logged line number.
										Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
										ShowAlert(ErrorMessage);
									}
								}
							});
						} catch (AuthenticationException e) {
							ShowAlert(e.getMessage());

							Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
						}
					}
				}
			}
		}else{

			// Type and price are recorded before the client token request, so they describe this
			// tip when the PayPal result arrives.
			PaypalChargeType = "Tip";
			PaypalChargePrice = StrTipPayment ;

			WebServices.GetClientToken(activity, new AppController.JSONObjectCallback() {
				@Override
				public void onSuccess(JSONObject result) {
					try {
						// The flag is static, so it is shared by every instance of this fragment.
						IsBraintreeCalled = true;
						mBraintreeFragment = BraintreeFragment.newInstance(activity, result.getString("Token"));
						// The amount string is passed unchanged, for example "5.0", and is charged
						// in USD.
						PayPalRequest request = new PayPalRequest(StrTipPayment).billingAgreementDescription("sample description").currencyCode("USD");
						PayPal.requestOneTimePayment(mBraintreeFragment, request);

					} catch (Exception e) {
						e.printStackTrace();

						Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
					}
				}

				@Override
				public void onError(VolleyError error) {
					Support.ResetSSLException(activity,error);
				}
			});
		}
	}

	/**
	 * Status 2 and 9 show the waiting panel, 10 and 4 show the accepted panel, and any other value
	 * resets to the create panel and clears the stored ride. Any exception, for example a missing
	 * "DriverId" at status 10 or 4, is swallowed and also skips the map and scroll steps below.
	 */
	private void fetchRideDetails(final int RideStatus, final JSONObject RideReceived, final boolean IsActiveRide) {
		try {
			if (RideStatus == 2) {
				Support.SetPref(activity,"hasRide","true");
				relative_Create.setVisibility(View.GONE);
				relative_Waiting.setVisibility(View.VISIBLE);
				relative_Accepted.setVisibility(View.GONE);
				if (!RequestingDriver) {
					SendRequestToDriver();
				}
			} else if (RideStatus == 9) {
				Support.SetPref(activity,"hasRide","true");
				// The waiting location details follow the checkbox each time status 9 is handled.
				if(checkbox_Show_Wating_Details.isChecked()){
					linear_Waiting_Location.setVisibility(View.VISIBLE);
				}else{
					linear_Waiting_Location.setVisibility(View.GONE);
				}

				relative_Create.setVisibility(View.GONE);
				relative_Waiting.setVisibility(View.VISIBLE);
				relative_Accepted.setVisibility(View.GONE);

				// With no images the list is hidden; otherwise it is refreshed.
				if(imageURLList.isEmpty()){
					recycler_Waiting_Images.setVisibility(View.GONE);
				}else{
					RefreshServerImages();
				}



				if (!RequestingDriver) {
					SendRequestToDriver();
				}else if (isNoDriverAccepted) {
					relative_Waiting.setVisibility(View.GONE);
					relative_Create.setVisibility(View.VISIBLE);
					ShowNoDriverAccept();
				}

			} else if (RideStatus == 10) {
				Support.SetPref(activity,"hasRide","true");
				Vars.Static_OBJ.setDriverId(RideReceived.getInt("DriverId"));

				relative_Create.setVisibility(View.GONE);
				relative_Waiting.setVisibility(View.GONE);
				relative_Accepted.setVisibility(View.VISIBLE);
				btn_Cancel.setVisibility(View.VISIBLE);

				txt_Driver_Name.setText(Support.GetPref(activity,"Pref_Ride_Driver_Name"));
				ratting_Driver_Rate.setRating(Support.StringToFloat(Support.GetPrefDefault(activity,"Pref_Ride_Ratting","0")));

				download_Image(img_Driver_Image, Support.GetPref(activity,"Pref_Ride_Driver_Image"));
				download_Image(img_Vehicle_Image, Support.GetPref(activity,"Pref_Ride_Vehicle_Photo"));

			} else if (RideStatus == 4) {
				Support.SetPref(activity,"hasRide","true");
				Vars.Static_OBJ.setDriverId(RideReceived.getInt("DriverId"));

				relative_Create.setVisibility(View.GONE);
				relative_Waiting.setVisibility(View.GONE);
				relative_Accepted.setVisibility(View.VISIBLE);
				btn_Cancel.setVisibility(View.GONE);

				ratting_Driver_Rate.setRating(Support.StringToFloat(Support.GetPrefDefault(activity,"Pref_Ride_Ratting","0")));

				txt_Driver_Name.setText(Support.GetPref(activity,"Pref_Ride_Driver_Name"));
				txt_Driver_Distance.setText(db.GetLabel("Currently_Riding"));


				download_Image(img_Driver_Image, Support.GetPref(activity,"Pref_Ride_Driver_Image"));
				download_Image(img_Vehicle_Image, Support.GetPref(activity,"Pref_Ride_Vehicle_Photo"));

			} else {
				Support.SetPref(activity,"hasRide","false");

				relative_Create.setVisibility(View.VISIBLE);
				relative_Waiting.setVisibility(View.GONE);
				relative_Accepted.setVisibility(View.GONE);

				Support.SetPref(activity,"Pref_Ride_Id","");
				ClearLastRideHistory();
			}

			CenterCurrentLocation(false,false);
			prepareRidePolyline(RideStatus);
			SetNestedScrollbarHeight(true);

			// The recurrence check waits 5 seconds and is skipped if the fragment has been
			// detached by then.
			if (IsActiveRide) {
				try {
					Handler handlerx = new Handler();
					handlerx.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isAdded()){
								checkScheduleRecurrence();
							}

						}
					}, 5 * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void UpdatePickupMarker() {

		// Once a pickup address is defined, the pickup marker replaces both markers and Reset is
		// shown. With no address and no destination, only the current position marker is redrawn;
		// otherwise nothing changes.
		if (Vars.Static_OBJ.getDefinedAddress()) {
			if (markerCurrent != null) {
				markerCurrent.remove();
			}

			if (markerPickup != null) {
				markerPickup.remove();
			}

			markerPickup = mGoogleMap.addMarker(new MarkerOptions().position(getPickupLatLong()).snippet("").title(db.GetLabel("Start_Position")));
			markerPickup.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_start_ride));
			markerPickup.setVisible(true);
			btnReset.setVisibility(View.VISIBLE);
		} else if (!Vars.Static_OBJ.getDefinedDestinyAddress()) {

			if (markerCurrent != null) {
				markerCurrent.remove();
			}

			markerCurrent = mGoogleMap.addMarker(new MarkerOptions().position(latLng).snippet(db.GetLabel("Me")).title(db.GetLabel("Current_Position")));
			markerCurrent.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_rider));
		}
	}

    /**
     * Removes the previous destination marker before adding a new one, so only one is drawn.
     * mGoogleMap must already be set.
     */
    void UpdateDestinationMarker() {
        if (Vars.Static_OBJ.getDefinedDestinyAddress()) {
            btnReset.setVisibility(View.VISIBLE);
            if(markerDestination != null)
                markerDestination.remove();
            markerDestination = mGoogleMap.addMarker(new MarkerOptions()
                    .position(getDestinationLatLong())
                    .snippet("")
                    .title(db.GetLabel("End_Position")));

            markerDestination.setVisible(true);
            markerDestination.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_finish_ride));
        }
    }

    /**
     * Input goes step by step: the pickup button appears only once a vehicle is defined, and the
     * destination button only once a pickup is defined. With neither address defined, both
     * destination views are hidden.
     */
    void UpdatePickupDropAddress() {
        if (Vars.Static_OBJ.getDefinedAddress()) {

            //Show Reference
            if (Vars.Static_OBJ.getAddressReference() != null && !Vars.Static_OBJ.getAddressReference().equals("")) {
                txtPickupAddress.setText(Vars.Static_OBJ.getAddress() + " \n" + db.GetLabel("Notes") + ": " + Vars.Static_OBJ.getAddressReference());
                txtPickupAddress.setTextColor(Color.parseColor("#377E27"));
            } else if (!Vars.Static_OBJ.getAddress().equals("")) {
                txtPickupAddress.setText(Vars.Static_OBJ.getAddress());
                txtPickupAddress.setTextColor(Color.parseColor("#377E27"));
            } else {
                txtPickupAddress.setText(db.GetLabel("Address_unavailable"));
                txtPickupAddress.setTextColor(Color.parseColor("#000000"));
            }

            txtPickupAddress.setVisibility(View.VISIBLE);
            btnPickupAddress.setVisibility(View.GONE);
        } else {

            if (Vars.Static_OBJ.getDefinedVehicle()) {
                txtPickupAddress.setVisibility(View.GONE);
                btnPickupAddress.setVisibility(View.VISIBLE);
            }
        }

        if (Vars.Static_OBJ.getDefinedDestinyAddress()) {

            //Show Reference
            if (Vars.Static_OBJ.getAddressReference2() != null && !Vars.Static_OBJ.getAddressReference2().equals("")) {
                txtDestinyAddress.setText(Vars.Static_OBJ.getAddress2() + " \n" + db.GetLabel("Notes") + ": " + Vars.Static_OBJ.getAddressReference2());
                txtDestinyAddress.setTextColor(Color.parseColor("#0004FA"));
            } else {
                if (Vars.Static_OBJ.getAddress2() != null && !Vars.Static_OBJ.getAddress2().equals("")) {
                    txtDestinyAddress.setText(Vars.Static_OBJ.getAddress2());
                    txtDestinyAddress.setTextColor(Color.parseColor("#0004FA"));
                } else {
                    txtDestinyAddress.setText(db.GetLabel("Address_unavailable"));
                    txtDestinyAddress.setTextColor(Color.parseColor("#000000"));
                }
            }

            txtDestinyAddress.setVisibility(View.VISIBLE);
            btnDestinyAddress.setVisibility(View.GONE);
        } else {
            if (Vars.Static_OBJ.getDefinedAddress()) {
                txtDestinyAddress.setVisibility(View.GONE);
                btnDestinyAddress.setVisibility(View.VISIBLE);
            } else {
                txtDestinyAddress.setVisibility(View.GONE);
                btnDestinyAddress.setVisibility(View.GONE);
            }
        }

        // Hides the ride buttons whenever an address is set. CenterCurrentLocation shows them
        // again only when pickup, destination and vehicle are all defined.
        if (Vars.Static_OBJ.getDefinedAddress() || Vars.Static_OBJ.getDefinedDestinyAddress()) {
            linear_Ride_Now.setVisibility(View.VISIBLE);
            btnRide.setVisibility(View.GONE);
            btnRideLater.setVisibility(View.GONE);
            btnReset.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Markers and address texts are refreshed before the waiting panel copies their text below.
     */
    private void CenterCurrentLocation(boolean BtnRide, boolean BtnRideLater) {
        try {
            latLng = new LatLng(currentLatitude, currentLongitude);

            imgPin.setVisibility(View.GONE);

            UpdatePickupMarker();
            UpdateDestinationMarker();

            UpdatePickupDropAddress();
            updateVehicleClass();
            updateCameraPosition(Init);

            if (Vars.Static_OBJ.getDefinedAddress() && Vars.Static_OBJ.getDefinedDestinyAddress() && Vars.Static_OBJ.getDefinedVehicle()) {
                linear_Ride_Now.setVisibility(View.VISIBLE);
                btnReset.setVisibility(View.VISIBLE);
                btnRide.setVisibility(View.VISIBLE);
                btnRideLater.setVisibility(View.VISIBLE);
            }

            if (Vars.Static_OBJ.getDefinedAddress()) {
                // An empty stop list shows the add-stop button. Otherwise the stops list replaces
                // it.
                if (locationPojos.isEmpty()) {
                    btnAddStop.setVisibility(View.VISIBLE);
                } else {
                    btnAddStop.setVisibility(View.GONE);
                    recyclerLocations.setVisibility(View.VISIBLE);
                    prepareLocationRecyclerView();
                }

                if (Vars.Static_OBJ.getDefinedDestinyAddress()) {
                    edt_Delivery_Description.setVisibility(View.VISIBLE);
                    recycler_Images.setVisibility(View.VISIBLE);
                    btn_Add_Images.setVisibility(View.VISIBLE);

                    txtPickupAddress.setVisibility(View.VISIBLE);
                    txtDestinyAddress.setVisibility(View.VISIBLE);
                    relativeDestination.setVisibility(View.VISIBLE);

                    RefreshImages();
                }
            } else {
                edt_Delivery_Description.setVisibility(View.GONE);
                recycler_Images.setVisibility(View.GONE);
                btn_Add_Images.setVisibility(View.GONE);
            }

            if (Vars.Static_OBJ.getDeliveryDescription() != null) {
                edt_Delivery_Description.setText(Vars.Static_OBJ.getDeliveryDescription());
            }

            // Copies the labels just set above, so the waiting panel matches the form.
            txt_Waiting_Pickup.setText(txtPickupAddress.getText().toString());
            txt_Waiting_Destiny.setText(txtDestinyAddress.getText().toString());
            txt_Waiting_Vehicle.setText(txtChooseVehicle.getText().toString());
            txt_Waiting_Description.setText(edt_Delivery_Description.getText().toString());

            //Reset Linear Ride Now
            linear_Ride_Now.setVisibility(View.GONE);
            // Net effect after the reset: the panel shows if any of pickup, destination or vehicle
            // is defined.
            if (Vars.Static_OBJ.getDefinedAddress() || Vars.Static_OBJ.getDefinedDestinyAddress() || Vars.Static_OBJ.getDefinedVehicle()) {
                linear_Ride_Now.setVisibility(View.VISIBLE);
            }

            PrepareRideMarkers();
            // The route line is drawn only when the "hasRide" preference is not "true".
            if (!Support.GetPref(activity, "hasRide").equals("true"))
                prepareRidePolyline(1);

            // Pref_Ride_Id is cleared before a new ride or scheduling flow starts.
            if (BtnRide) {
                Support.SetPref(activity, "Pref_Ride_Id", "");
                btnRide.performClick();
            } else if (BtnRideLater) {
                Support.SetPref(activity, "Pref_Ride_Id", "");
                showVehicleListDialog();
            }

            // Init is true only on the first call, so the camera is centred just once. Later
            // refreshes leave the user's view alone.
            Init = false; //On the first loading it's true

        } catch (Exception ex) {
            ex.printStackTrace();

            if (Progress_Dialog.isShowing())
                hideDialog();
            Support.SendErrorLogToServer(activity, "android/rider/map", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    void updateCameraPosition(boolean initCamera) {
        if (initCamera) {
            latLng = new LatLng(currentLatitude, currentLongitude);
            // A latitude of exactly 0 is taken as "no fix yet", for example before the first
            // location arrives, and the camera is left where it is.
            if (latLng.latitude != 0) {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, defaultZoom);
                mGoogleMap.moveCamera(cameraUpdate);
                mGoogleMap.animateCamera(cameraUpdate);
            }
        }
    }

    public void SendRequestToDriver() {
        RequestingDriver = true;

        Pojo_Ride_Request pojo_ride_request = new Pojo_Ride_Request();
        pojo_ride_request.setDatetime(Support.GetCurrentUTCTimeFormat());
        pojo_ride_request.setRide_id("" + Vars.Static_OBJ.getRideId());
        pojo_ride_request.setRider_id("" + Vars.Static_OBJ.getRiderId());
        pojo_ride_request.setPickup(Vars.Static_OBJ.getAddress());
        pojo_ride_request.setDrop("" + Vars.Static_OBJ.getAddress2());
        pojo_ride_request.setVehicle_class("" + Vars.Static_OBJ.getVehicleId());
        pojo_ride_request.setUser_loading("" + Vars.Static_OBJ.isUserLoading());
        pojo_ride_request.setDescription(Vars.Static_OBJ.getDeliveryDescription());

        // Stops are sent in list order. An empty list sends an empty step list.
        ArrayList<Pojo_Ride_Step> ride_steps = new ArrayList<>();
        for (int i = 0; i < locationPojos.size(); i++) {
            Pojo_Ride_Step pojoRideStep = new Pojo_Ride_Step();
            pojoRideStep.setLatitude("" + locationPojos.get(i).Latitude);
            pojoRideStep.setLongitude("" + locationPojos.get(i).Longitude);
            pojoRideStep.setAddress("" + locationPojos.get(i).Address);
            pojoRideStep.setAddress_notes("" + locationPojos.get(i).AddressNotes);
            pojoRideStep.setContact_name("" + locationPojos.get(i).ContactName);
            pojoRideStep.setContact_phone("" + locationPojos.get(i).ContactPhone);
            pojoRideStep.setInstructions("" + locationPojos.get(i).Instructions);

            ride_steps.add(pojoRideStep);
        }
        pojo_ride_request.setRide_steps(ride_steps);
        pojo_ride_request.setImages(Vars.Static_OBJ.getRideImages());

        // Nearest drivers come from the local database, filtered by the chosen vehicle class
        // around the pickup point.
        ArrayList<Pojo_Nearest_Drivers> pojoNearestDrivers = db.Access_Nearest(getPickupLatLong().latitude, getPickupLatLong().longitude, "" + Vars.Static_OBJ.getVehicleId());

        String str1 = new Gson().toJson(pojoNearestDrivers);
        Log.e("Request Json : ", str1);
        Log.e("Request Size : ", "" + pojoNearestDrivers.size());

        ArrayList<String> RoomIds = new ArrayList<>();
        for (int a = 0; a < pojoNearestDrivers.size(); a++) {
            String DriverId = pojoNearestDrivers.get(a).getDriver_id();
            // Drops repeated driver ids so each driver room gets one request per round.
            if (RoomIds.indexOf(DriverId) < 0) {
                String RoomName = Vars.Firebase_DB + "/drivers/" + DriverId;
                RoomIds.add(DriverId);
                WebServices.RequestRideRoom(activity, RoomName, DriverId, pojo_ride_request);
            }
        }

        // This counts the rows returned, including duplicate driver ids, not the rooms actually
        // notified. It is zero only when no nearby driver was found.
        RequestCount = pojoNearestDrivers.size();
        Vars.RepeatRequest++;

        // Only the first round marks the ride as status 9 on both Firebase and the API. The retry
        // runnable then keeps going only while Vars.Current_Ride_Status is "9".
        if (UpdateFirebaseRequestSentRoom) {
            UpdateFirebaseRequestSentRoom = false;
            WebServices.UpdateFirebaseRideStatus(activity, "" + Vars.Static_OBJ.getOpenRideId(), "9");
            WebServices.UpdateStatusRideApi(activity, Vars.Static_OBJ.getRideId() + "", (short) 9);
        }

        ResendRequest();
    }

    public void ResendRequest() {
        // The setting is in seconds and the handler and timer want milliseconds. For example, 30
        // becomes 30000. The countdown and the next retry use the same value, so they end
        // together.
        RetryDiff = Vars.Static_OBJ.getTimeRiderWaitForRequest() * 1000;
        StartCountDownTimer();

        RequestRunnable = new Runnable() {
            public void run() {
                // Once the status leaves "9" or the ride id is 0, nothing is sent and nothing is
                // rescheduled. This is what ends the retry chain after an accept or a cancel.
                if (Vars.Current_Ride_Status.equals("9") && Vars.Static_OBJ.getRideId() != 0) {
                    // Stops once RepeatRequest reaches MapRequestAmount. For example, with an
                    // amount of 3, the third send raises RepeatRequest to 3, so the next run shows
                    // the no-driver state instead of sending again.
                    if (Vars.RepeatRequest > (Support.GetPrefInt(activity, "MapRequestAmount") - 1)) {

                        showDialog();
                        Log.e("NoDriver && Repeat : ", "" + Vars.RepeatRequest);
                        isNoDriverAccepted = true;

                        UpdateLastState(true, false);
                    } else {
                        if (Vars.RepeatRequest > 0) {
                            Log.e("Repeat : ", "" + Vars.RepeatRequest);
                            Toast.makeText(activity, db.GetLabel("Resend_request_to_drivers_nearby"), Toast.LENGTH_SHORT).show();

                            //If the previous request reached no drivers, move to the next step
                            if (RequestCount == 0) {
                                Vars.StepCount++;
                            }

                            SendRequestToDriver();
                        } else {
                            Log.e("Normal Request : ", "" + Vars.RepeatRequest);
                            SendRequestToDriver();
                        }
                    }
                }
            }
        };

        Log.e("RetryDiff : ", "" + RetryDiff);
        // Each call posts a new runnable and overwrites RequestRunnable. removeCallbacks in
        // ShowNoDriverAccept therefore cancels only the most recent one.
        SendRequestHandler.postDelayed(RequestRunnable, RetryDiff);
    }

    public void ShowNoDriverAccept() {
        SendRequestHandler.removeCallbacks(RequestRunnable);

        if (activity != null) {
            if (Vars.Static_OBJ.getRideId() != 0L) {
                // Keeps the no-driver cancel from running more than once for this fragment.
                if (!ShowFinalCancel) {
                    CancelCurrentRide("NoDriverAccept");
                    ShowFinalCancel = true;
                }
            }
        }
    }

    private void CancelCurrentRide(final String Source) {
        // With no network it returns silently, without a dialog or a message.
        if (Support.IsNetworkNotConnected(activity)) return;

        pDialog.setMessage(db.GetLabel("Loading"));
        showDialog();

        // The ride is read first because RideUpdateFinal needs the full Ride object and its
        // InitialChargeCode.
        WebServices.AccessRide(activity, "" + Vars.Static_OBJ.getRideId(), new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Gson gson = new Gson();
                Type listType = new TypeToken<Ride>() {
                }.getType();
                ride = gson.fromJson(jsonObject.toString(), listType);

                Calendar cal = new GregorianCalendar();
                // Device local time in US format with no time zone suffix.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                strCurrentDate = sdf.format(cal.getTime());

                // Status 3 is set on the local copy. ClearUpdateRide later pushes this same value
                // to Firebase.
                ride.StatusRideId = 3;
                ride.ApprovedDate = strCurrentDate;

                WebServices.RideUpdateFinal(activity, ride, ride.RideId + "", ride.InitialChargeCode, "cancel", new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        hideDialog();

                        // Each source sends its own occurrence code. Any other source sends none.
                        if (Source.equals("NoDriverAccept")) {
                            Support.SendOccurrenceToServer(activity, 27, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                        } else if (Source.equals("CancelBeforeRide") || Source.equals("CancelRideAndClear")) {
                            Support.SendOccurrenceToServer(activity, 29, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                        }

                        Toast.makeText(activity, db.GetLabel("Your_payment_refund_successful"), Toast.LENGTH_LONG).show();

                        ClearUpdateRide(ride, Source);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Support.ResetSSLException(activity, error);
                        hideDialog();

                        ShowAlert(Support.CatchVolleyError(error));
                        Log.e("onError: ", Support.CatchVolleyError(error));
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                Support.ResetSSLException(activity, error);
                hideDialog();

                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                } else {
                    ShowAlert("32-" + Support.CatchVolleyError(error));
                }
            }
        });
    }

    public void ClearUpdateRide(Ride ride, String Source) {
        // The listener lookup uses RoomPath, so it must run before RoomPath is cleared.
        AppController.getFirebaseRef().child(RoomPath).removeEventListener(RideStatusListener);
        RoomPath = "";

        WebServices.UpdateFirebaseRideStatus(activity, "" + Vars.Static_OBJ.getOpenRideId(), "" + (int) ride.StatusRideId);
        // Only the two user-cancel sources clear Pref_Ride_Id and the ride history. NoDriverAccept
        // keeps them and shows the no-driver alert instead.
        if (Source.equals("CancelBeforeRide")) {
            Support.SetPref(activity, "Pref_Ride_Id", "");

            ClearLastRideHistory();
            Toast.makeText(activity, db.GetLabel("Thank_you_hope_you_will_back_other_time"), Toast.LENGTH_LONG).show();
        }

        if (Source.equals("CancelRideAndClear")) {
            Support.SetPref(activity, "Pref_Ride_Id", "");

            ClearLastRideHistory();
        }

        if (Source.equals("NoDriverAccept")) {
            showNoDriverAlert(true, ride);
        }
    }

    public void StartCountDownTimer() {
        // The timer field is static, so the old one is cancelled first. Otherwise two timers would
        // write to the same label.
        StopCountDownTimer();
        RideRequestCountDownTimer = new CountDownTimer(RetryDiff, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds. For example, 29500 ms is shown as 29.
                txt_Driver_Waiting.setText(db.GetLabel("Please_wait_for_driver_approval") + ": " + Vars.RepeatRequest + "° Try " + (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Nulled on finish so StopCountDownTimer skips a timer that has already ended.
                RideRequestCountDownTimer = null;
            }
        }.start();
    }

    public void StopCountDownTimer() {
        if (RideRequestCountDownTimer != null) {
            RideRequestCountDownTimer.cancel();
            RideRequestCountDownTimer = null;
        }
    }

    private void startFirebaseService() {
        try {
            if (!Support.isMyServiceRunning(activity, FirebaseService.class)) {
                activity.startService(new Intent(activity, FirebaseService.class));
            }
            startDriverTimer();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startDriverTimer() {
        // Cancels any previous timer so only one poll loop runs.
        stopDriverTimer();
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs off the UI thread. Marker work is posted to the UI thread, and
                // only while both the map and the activity exist.
                if (mGoogleMap != null && activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GetLocation();
                        }
                    });
                }
            }

        }, 0, 3000);//3 seconds
    }

    private void stopDriverTimer() {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
    }

    public void GetLocation() {
        try {
            for (int i = 0; i < db.Access_Location().size(); i++) {
                Pojo_Location_Data pojoLocation = (Pojo_Location_Data) db.Access_Location().get(i);

                MarkerData markerData = new MarkerData();

                double lat = Support.StringToDouble(pojoLocation.getLatitude());
                double lng = Support.StringToDouble(pojoLocation.getLongitude());

                markerData.setLatitude(lat);
                markerData.setLongitude(lng);
                // RemoveMarker compares marker tags with this "name_id" string, so markers must be
                // tagged with the same text to be found.
                markerData.setTitle(pojoLocation.getDriver_name() + "_" + pojoLocation.getDriver_id());
                markerData.setSnippet(pojoLocation.getVehicle_class_description());

                //Show drivers that are online with a recent location, hide the others
                if (pojoLocation.getStatus().equals("true") && Support.IsDriverLocationDiff(activity, pojoLocation.getDatetime()))
                    AddMarkers(markerData);
                else
                    RemoveMarker(markerData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only hides matching markers. They stay in the markers list.
     */
    private void RemoveMarker(MarkerData markerData) {
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).getTag() != null && markers.get(i).getTag().equals(markerData.getTitle()))
                markers.get(i).setVisible(false);
        }
    }

    /**
     * Driver markers are matched by tag, which holds the item's title. A match is shown, moved and
     * retitled with the snippet; otherwise a new marker is added and remembered. An item with a
     * null title never matches, so each such call adds another marker. Requires markers to be
     * initialised and mGoogleMap to be set by onMapReady.
     */
    private  void  AddMarkers(MarkerData item){

        double latitude = item.getLatitude();
        double longitude = item.getLongitude();
        LatLng latLng = new LatLng(latitude, longitude);
        boolean isPresent = false ;
        for(int i = 0 ;i< markers.size(); i++){
            if(markers.get(i).getTag()!=null && item.getTitle()!=null){
                if(markers.get(i).getTag().equals(item.getTitle())){
                    markers.get(i).setVisible(true);
                    markers.get(i).setPosition(latLng);
                    markers.get(i).setTitle(item.getSnippet());
                    isPresent = true ;
                }
            }
        }

        if(!isPresent) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng).title(item.getSnippet())
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_driver));
            markerDrivers = mGoogleMap.addMarker(markerOptions);
            markerDrivers.setTag(item.getTitle());
            markers.add(markerDrivers);
        }
    }

    /**
     * Location updates are removed only when the client is connected. Otherwise no request is
     * active on it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        wakeLock.release();
        hideDialog();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                    this);
        }
    }


    @Override
    public void onMapLongClick(LatLng latLng) {

        // Both preferences must be exactly "true". Otherwise the else branch handles the first
        // missing one, checking payment before mobile verification.
        if(Support.GetPref(activity,"IsPaymentConfigured").equals("true") && Support.GetPref(activity,"IsMobileVerified").equals("true")){
            IsAutoMoveActived = false ;
            imgPin.setVisibility(View.GONE);
            // No new pickup, stop or destination can be chosen while a ride is still open.
            if(Vars.Static_OBJ.getOpenRideId()> 0){ ShowAlert(db.GetLabel("You_have_a_request_in_progress")) ; return;}
            // A latitude of exactly 0 is treated as no position and ignored.
            if(latLng.latitude!=0) {
                showDialog();
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(40); //only 40 millisecond the Vibrator turnoff
                // Keeps the user's current zoom so later camera moves don't reset it.
                defaultZoom = mGoogleMap.getCameraPosition().zoom;
                // The first long press sets the pickup. Once a pickup is defined, further presses
                // offer a stop or destination instead.
                if(!Vars.Static_OBJ.getDefinedAddress()) {
                    if (!Support.IsNetworkNotConnected(activity)) {
                        WebServices.GetAddressFromLatLong(activity, latLng, new AppController.StringRequestCallback() {
                            @Override
                            public void onSuccess(String response) {
                                hideDialog();
                                Vars.Static_OBJ.setDefinedAddress(true);
                                Vars.Static_OBJ.setAddressReference("");
                                setPickupLatLong(latLng);
                                Vars.Static_OBJ.setAddress(response);
                                CenterCurrentLocation(false, false);
                                txtConfirm.setVisibility(View.GONE);
                                imgPin.setVisibility(View.GONE);
                                IsAutoMoveActived = false ;

                            }

                            @Override
                            public void onError(VolleyError error) {
                                hideDialog();
                                // On failure the pickup address is cleared, and the pickup point
                                // is left as it was.
                                Vars.Static_OBJ.setAddress("");
                            }
                        });
                    }
                }else{
                    if (!Support.IsNetworkNotConnected(activity)) {
                        WebServices.GetAddressFromLatLong(activity, latLng, new AppController.StringRequestCallback() {
                            @Override
                            public void onSuccess(String response) {
                                hideDialog();
                                popPickAddress(latLng,response);
                            }

                            @Override
                            public void onError(VolleyError error) {
                                hideDialog();
                                // The dialog still opens without an address, so the point can be
                                // added anyway.
                                popPickAddress(latLng,"");
                            }
                        });
                    }
                }

            }
        }else{
            if(!Support.GetPref(activity,"IsPaymentConfigured").equals("true")){
                Toast.makeText(activity ,db.GetLabel("Please_configure_payment_method"),Toast.LENGTH_SHORT).show();
                PaymentFragment fragment = new PaymentFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame , fragment);
                transaction.commit();

            }
            else if(!Support.GetPref(activity,"IsMobileVerified").equals("true")){
                SendSMSCode(Vars.Static_OBJ.getCellPhone()+"" , false);
            }
        }

    }

    /**
     * The dialog is rebuilt on every call so that its click listeners capture the current latLng
     * and address. An existing dialog is dismissed or dropped, and the method calls itself once
     * more to build a fresh one.
     */
    private void popPickAddress(final LatLng latLng,final String address) {

        if (pick_location_dialog == null) {
            pick_location_dialog = new Dialog(activity);
            pick_location_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pick_location_dialog.setCancelable(true);


            if (pick_location_dialog.getWindow() != null)
                pick_location_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            pick_location_dialog.setContentView(R.layout.pop_add_address);


            TextView txtAddress = (TextView) pick_location_dialog.findViewById(R.id.txtAddress);
            TextView txtStop = (TextView) pick_location_dialog.findViewById(R.id.txtStop);
            TextView txtDestination = (TextView) pick_location_dialog.findViewById(R.id.txtDestination);

            txtAddress.setText("Add this ,\n \""+address+"\" \nas?");
            txtStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocationPojo locationPojo = new LocationPojo();

                    locationPojo.Latitude = latLng.latitude;
                    locationPojo.Longitude = latLng.longitude;
                    locationPojo.Address = address;
                    locationPojos.add(locationPojo);
                    setLocationPojos(locationPojos);

                    // The first stop creates the adapter and list. Later stops only refresh the
                    // existing adapter.
                    if (locationPojos.size() == 1)
                        prepareLocationRecyclerView();
                    else
                        location_list_adapter.notifyDataSetChanged();

                    btnAddStop.setVisibility(View.GONE);
                    recyclerLocations.setVisibility(View.VISIBLE);
                    PrepareRideMarkers();
                    if (markerPickup != null)
                        markerPickup.setVisible(true);
                    if (markerDestination != null)
                        markerDestination.setVisible(true);
                    txtConfirm.setVisibility(View.GONE);
                    imgPin.setVisibility(View.GONE);
                    IsAutoMoveActived = false;
                    pick_location_dialog.dismiss();
                    // The route is redrawn after the dialog closes, so it includes the newly added
                    // stop.
                    prepareRidePolyline(1);
                }
            });
            txtDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Vars.Static_OBJ.setDefinedDestinyAddress(true);
                    Vars.Static_OBJ.setAddressReference2("");
                    setDestinationLatLong(latLng);
                    Vars.Static_OBJ.setAddress2(address);
                    CenterCurrentLocation(false, false);
                    txtConfirm.setVisibility(View.GONE);
                    imgPin.setVisibility(View.GONE);
                    IsAutoMoveActived = false;
                    SetNestedScrollbarHeight(false);
                    linear_Ride_Now.setVisibility(View.VISIBLE);
                    if (pick_location_dialog.isShowing())
                        pick_location_dialog.dismiss();
                    prepareRidePolyline(1);
                }
            });

            // Once a destination exists, a long press replaces it directly instead of asking. This
            // simulates a tap on the destination option.
            if (!Vars.Static_OBJ.getDefinedDestinyAddress()) {
                pick_location_dialog.show();
            }else
                txtDestination.performClick();
        }else {

            if (pick_location_dialog.isShowing()) {
                pick_location_dialog.dismiss();
                popPickAddress(latLng,address);
            } else {
                pick_location_dialog = null;
                popPickAddress(latLng,address);
            }

        }

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap ;
        EnableMyLocationButton();
        // The current-location marker is drawn only when a position has already been saved in
        // preferences.
        if(!Support.GetPref(activity,"CurrentLatitude").isEmpty()) {
            ShowCurrentLocationMarker();
        }
        mGoogleMap.setOnMapLongClickListener(this);

        mGoogleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                IsMove = true;
            }
        });
        // Idle events only update the address while the create panel is visible and auto-move is
        // on. When IsLocationUpdateEnabled is false, one idle event is skipped and the flag is
        // re-armed for the next one.
        mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                IsMove = false;
                if (relative_Create.getVisibility() == View.VISIBLE && IsAutoMoveActived) {
                    if (IsLocationUpdateEnabled) {
                        UpdateLocation(mGoogleMap.getCameraPosition().target);
                    } else
                        IsLocationUpdateEnabled = true;
                }
            }
        });


        // Touching the map during a ride stops the camera from following automatically and offers
        // the continue button instead.
        touchableMapFragment.setOnTouchListener(new TouchableMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                if(Support.GetPref(activity,"hasRide").equals("true")) {
                    isAutoMoveEnabled = false;
                    txtContinue.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Resolves the camera target to an address and applies it according to location_type. Types
     * not listed below are ignored. An empty type only changes the pickup text, not the stored
     * pickup coordinates.
     */
    private void UpdateLocation(final LatLng target)
    {
        WebServices.GetAddressFromLatLong(activity, target, new AppController.StringRequestCallback() {
            @Override
            public void onSuccess(String response) {
                switch (location_type){
                    case "pickup":
                        setPickupLatLong(target);
                        txtPickupAddress.setText(response);
                        break;
                    case "destination":
                        setDestinationLatLong(target);
                        txtDestinyAddress.setText(response);
                        btnDestinyAddress.setVisibility(View.GONE);
                        txtDestinyAddress.setVisibility(View.VISIBLE);
                        txtPickupAddress.setVisibility(View.VISIBLE);
                        relativeDestination.setVisibility(View.VISIBLE);
                        recyclerLocations.setVisibility(View.VISIBLE);
                        SetNestedScrollbarHeight(false);
                        edt_Delivery_Description.setVisibility(View.VISIBLE);
                        btn_Add_Images.setVisibility(View.VISIBLE);
                        linear_Ride_Now.setVisibility(View.VISIBLE);
                        break;
                    case "":
                        txtPickupAddress.setText(response);
                        break;
                    case "stop":
                    case "update stop":
                    case "new stop":
                        // Replaces the entry at position with a new object for the new coordinates
                        // and address. Notes, contact name, phone and instructions are carried
                        // over when non-null. A position outside the list is ignored.
                        if(!locationPojos.isEmpty() && (locationPojos.size() > position)) {
                            LocationPojo locationPojo = new LocationPojo();
                            locationPojo.Address = response;
                            locationPojo.Latitude = target.latitude;
                            locationPojo.Longitude = target.longitude;
                            if (locationPojos.get(position).AddressNotes != null)
                                locationPojo.AddressNotes = locationPojos.get(position).AddressNotes;
                            if (locationPojos.get(position).ContactName != null)
                                locationPojo.ContactName = locationPojos.get(position).ContactName;
                            if (locationPojos.get(position).ContactPhone != null)
                                locationPojo.ContactPhone = locationPojos.get(position).ContactPhone;
                            if (locationPojos.get(position).Instructions != null)
                                locationPojo.Instructions = locationPojos.get(position).Instructions;

                            // Only this row is redrawn, so the list size never changes here.
                            locationPojos.set(position, locationPojo);
                            location_list_adapter.notifyItemChanged(position);
                        }
                        break;
                }

            }

            @Override
            public void onError(VolleyError error) {
                // Stack index 2 is taken as the caller's frame, so the logged line number refers
                // to the code that made the call.
                Support.SendErrorLogToServer(activity, "android/rider/map/GetAddressFromLatLong", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        });
    }



// Permission 허용 팝업



    @Override
    public void onPermissionsDenied(int requestCode) {
        // Only the location request with code 2711 is handled. The retry uses the same code, so
        // another denial brings this dialog back.
        if (requestCode == 2711) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(db.GetLabel("Alert"));
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage("You need to allow some permissions to use our app");
            dialog.setPositiveButton("Setup", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    MultiStopMapFragment.super.requestAppPermissions(new String[]{
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION
                            }, 2711
                    );
                }
            });



            final AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * The suppression covers Gravity.LEFT, used below to open the drawer from the left edge
     * whatever the layout direction.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public void onClick(View v) {
        // All clickable views of this screen are routed through this one switch by view id.
        switch (v.getId()) {


            case R.id.img_addLocation:
            case R.id.btnAddStop:
                /*Add Stop Point*/

                if (locationPojos.isEmpty()) {
                    position = 0;
                    intent = new Intent(activity, SetAddressActivityMultiLocation.class);
                    intent.putExtra("type", "stop");
                    // REFRESH is the request code for every address screen; the "type" extra
                    // (stop, pickup or destination) tells the result apart.
                    startActivityForResult(intent, REFRESH);
                }


                break;

            case R.id.btnRide:


                /*a cada mudanca de status apaga a variavel*/
                currentStep = -1;
                currentStepId = "";
                currentStepStatus = "";
                /*--------------------------------------------------------------*/

                time_in_secs = distance_in_meters = 0;
                IsAutoMoveActived = false;
                IsLocationUpdateEnabled = false;
                RequestingDriver = false;
                isNoDriverAccepted = false;
                txtContinue.setVisibility(View.GONE);
                StrRideType = "now";
                Vars.Current_Ride_Status = "";
                RequestCount = 0;
                Vars.StepCount=0;
                CalculateDriver=false;
                Vars.Static_OBJ.setDiscount(0);
                Vars.Static_OBJ.setDriverId(0);
                Vars.Static_OBJ.setRideId(0);
                // FIREBASE
                UpdateFirebaseRequestSentRoom = true;
                Vars.Static_OBJ.setPromoCodeApplied(false);
                Vars.Static_OBJ.setCreditAmount(0);

                // This reset runs before validation, so a request that fails a check below still
                // leaves the previous ride state cleared. Checks run in order and only the first
                // failing one is reported.
                if (!Vars.Static_OBJ.getDefinedAddress()) {
                    ShowAlert(db.GetLabel("Please_Select_Pickup_Address"));

                } else if (!Vars.Static_OBJ.getDefinedDestinyAddress()) {
                    ShowAlert(db.GetLabel("Please_Select_Destination_Address"));

                } else if (!Vars.Static_OBJ.getDefinedVehicle()) {
                    ShowAlert(db.GetLabel("Please_Select_Vehicle_Class"));

                } else if (edt_Delivery_Description.getText().toString().isEmpty()) {

                    // A missing description is flagged on the field itself instead of an alert.
                    edt_Delivery_Description.setError(db.GetLabel("Please_inform_what_moving"));

                } else if (imageURLList.isEmpty()) {
                    ShowAlert(db.GetLabel("Please_Upload_Images_of_Moving_Items"));

                } else {
                    // Occurrence 21 is sent for an immediate ride; the scheduled path sends 23.
                    Support.SendOccurrenceToServer(activity, 21, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                    Vars.RepeatRequest = 0;
                    Vars.Static_OBJ.setDeliveryDescription(edt_Delivery_Description.getText().toString());
                    // With no nearest driver in the local database for this pickup and vehicle,
                    // the no-driver alert replaces the estimate. The vehicle id is passed as a
                    // string.
                    if (db.Access_Nearest(getPickupLatLong().latitude,
                            getPickupLatLong().longitude, Vars.Static_OBJ.getVehicleId() + "").isEmpty()) {
                        showNoDriverAlert(false, null);
                    } else {
                        // The route line is drawn before the estimate is requested.
                        prepareRidePolyline(1);
                        EstimateRide();
                    }

                }
                break;

            case R.id.btnRideLater:
                /*a cada mudanca de status apaga a variavel*/
                isNoDriverAccepted = false;

                txtContinue.setVisibility(View.GONE);
                // Unlike btnRide, this keeps the step, request count, promo and credit values and
                // only clears the ride id.
                StrRideType = "later";
                Vars.Static_OBJ.setRideId(0);
                IsAutoMoveActived = false;
                IsLocationUpdateEnabled = false;
                if (!Vars.Static_OBJ.getDefinedAddress()) {
                    ShowAlert(db.GetLabel("Please_Select_Pickup_Address"));

                } else if (!Vars.Static_OBJ.getDefinedDestinyAddress()) {
                    ShowAlert(db.GetLabel("Please_Select_Destination_Address"));

                } else if (!Vars.Static_OBJ.getDefinedVehicle()) {
                    ShowAlert(db.GetLabel("Please_Select_Vehicle_Class"));

                } else if (edt_Delivery_Description.getText().toString().isEmpty()) {
                    edt_Delivery_Description.setError(db.GetLabel("Please_inform_what_moving"));


                } else if (imageURLList.isEmpty()) {
                    ShowAlert(db.GetLabel("Please_Upload_Images_of_Moving_Items"));

                } else {
                    Support.SendOccurrenceToServer(activity, 23, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());

                    Vars.Static_OBJ.setDeliveryDescription(edt_Delivery_Description.getText().toString());
                    // Kept separately so the schedule dialog can use the description after the
                    // field changes.
                    ScheduleDescription = edt_Delivery_Description.getText().toString();
                    showScheduleDateTimeDialog();
                }
                break;

            case R.id.txtContinue:
                isAutoMoveEnabled = true;
                txtContinue.setVisibility(View.GONE);
                break;
            case R.id.btn_Chat: {
                // This OPEN RIDE
                Vars.ChatRoomName = Vars.Firebase_DB+"rides/"+Vars.Static_OBJ.getOpenRideId()+"/messages/";
                Vars.ChatTypeName = Vars.Firebase_DB+"rides/"+Vars.Static_OBJ.getOpenRideId()+"/typing/";
                Support.SetPref(activity,"CurrentRidePath",Vars.Firebase_DB+"rides/"+Vars.Static_OBJ.getOpenRideId()+"/information/");
                Intent intent = new Intent(activity, ChatRoom.class);
                intent.putExtra("req_chat",true);
                startActivity(intent);
                break;
            }
            case R.id.btn_Call:
                // Used only when no translated label is stored.
                String ShowMSG = "Our Calling function will be working soon, please use our Chat";
                if(!db.GetLabel("Calling_function_not_available").isEmpty()){
                    ShowMSG = db.GetLabel("Calling_function_not_available");
                }
                Toast.makeText(activity, ShowMSG, Toast.LENGTH_SHORT).show();
                break;

            case R.id.btnChooseVehicle:
            case R.id.txtChooseVehicle:

                showVehicleListDialog();
                break;


            case R.id.btnPickupAddress:
            case R.id.txtPickupAddress:

                // Payment setup is required first, then mobile verification, and only then is the
                // pickup screen opened. Any stored value other than "true" counts as not done.
                if(!Support.GetPref(activity, "IsPaymentConfigured").equals("true")){
                    hideDialog();
                    Toast.makeText(activity, db.GetLabel("Please_configure_payment_method"), Toast.LENGTH_SHORT).show();
                    PaymentFragment fragment = new PaymentFragment();
                    final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // The payment screen is added over the frame, not replacing this fragment, and
                    // is not put on the back stack.
                    transaction.add(R.id.frame, fragment);
                    transaction.commit();

                } else if(!Support.GetPref(activity, "IsMobileVerified").equals("true")){
                    hideDialog();
                    SendSMSCode(Vars.Static_OBJ.getCellPhone()+"", false);

                } else {

                    // A typed pickup is reused; otherwise the current coordinates are
                    // reverse-geocoded. These stay 0.00 until a location update arrives.
                    if (!txtPickupAddress.getText().toString().isEmpty()) {
                        intent = new Intent(activity, SetAddressActivityMultiLocation.class);
                        intent.putExtra("Address", txtPickupAddress.getText().toString());
                        intent.putExtra("type", "pickup");
                        intent.putExtra("notes", str_pickup_notes);
                        startActivityForResult(intent, REFRESH);


                    } else {

                        if(Support.IsNetworkNotConnected(activity)){

                        } else {
                            showDialog();
                            WebServices.GetAddressFromLatLong(activity, new LatLng(currentLatitude, currentLongitude),
                                    new AppController.StringRequestCallback() {
                                        @Override
                                        public void onSuccess(String address) {
                                            hideDialog();

                                            intent = new Intent(activity, SetAddressActivityMultiLocation.class);
                                            intent.putExtra("Address", address);
                                            intent.putExtra("type", "pickup");
                                            intent.putExtra("notes", str_pickup_notes);
                                            startActivityForResult(intent, REFRESH);


                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            // On failure only the progress dialog is hidden; the
                                            // address screen is not opened.
                                            Support.ResetSSLException(activity, error);
                                            hideDialog();
                                        }
                                    });
                        }
                    }
                }
                break;


            case R.id.btnDestinyAddress:
            case R.id.txtDestinyAddress:
                intent = new Intent(activity, SetAddressActivityMultiLocation.class);
                intent.putExtra("Address", txtDestinyAddress.getText().toString());
                intent.putExtra("type", "destination");
                intent.putExtra("notes", str_destination_notes);
                startActivityForResult(intent, REFRESH);

                break;


            case R.id.btn_Add_Images:
                /*Add Image Request*/
                if (imageURLList.size() < 5) {
                    Intent intent = new Intent(activity, AddRideImageActivity.class);
                    intent.putExtra("images", imageURLList);
                    startActivityForResult(intent, 76);
                } else {
                    ShowAlert(db.GetLabel("Exceed_limit"));
                }



                break;

            case R.id.btn_Before_Cancel:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The progress dialog is hidden before asking, so the confirmation is not hidden
                // behind it.
                hideDialog();
                builder.setMessage(db.GetLabel("Are_you_sure_you_want_to_cancel_the_ride"))
                        .setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                CancelCurrentRide("CancelBeforeRide");
                            }
                        })
                        .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();



                break;


            case R.id.btn_Cancel:
                CancelAfterDriverAccept();


                break;


            case R.id.txtConfirm:
                // Confirming the pin hides it and stops auto-move so the map stays on the drawn
                // markers and route.
                txtConfirm.setVisibility(View.GONE);
                imgPin.setVisibility(View.GONE);
                IsAutoMoveActived= false;
                PrepareRideMarkers();
                prepareRidePolyline(1);

                break;

            case R.id.btnReset:
                Vars.Current_Ride_Status = "";
                // Clearing the status first lets the history reset start from no active ride.
                ClearLastRideHistory();

                break;

            case R.id.img_push_warning:
                Toast.makeText(activity, "Push notification is not working right now, you'll be able to receive such messages in this session! possible solutions: close the app and sign in again or reinstall the app again or ask help by email or chat in our website!", Toast.LENGTH_LONG).show();
                break;

            case R.id.relative_Driver_Info:

                showDriverInfo();
                break;

            case R.id.imgbMenuDrawer:
                DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer);
                drawerLayout.openDrawer(Gravity.LEFT);

                break;
        }

    }

    /**
     * The first call builds and shows the dialog. Any later call rebuilds it: a visible dialog is
     * dismissed, the recursive call then finds it hidden, nulls it and builds a new one. Details
     * are re-read from preferences each time, so the latest driver data is shown.
     */
    public void showDriverInfo(){

        if(driver_info_dialog == null) {
            driver_info_dialog = new Dialog(activity);
            driver_info_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            driver_info_dialog.setCancelable(true);
            // The window can be null, so the transparent background is only set when it exists.
            if(driver_info_dialog.getWindow() != null){
                driver_info_dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            driver_info_dialog.setContentView(R.layout.pop_driver_info);
            ImageView img_Driver_Image = (ImageView) driver_info_dialog.findViewById(R.id.img_Driver_Image);
            ImageView img_Vehicle_Image = (ImageView) driver_info_dialog.findViewById(R.id.img_Vehicle_Image);
            RatingBar ratting_Driver_Ratting= (RatingBar) driver_info_dialog.findViewById(R.id.ratting_Driver_Ratting);

            TextView label1 = (TextView) driver_info_dialog.findViewById(R.id.VehicleName);
            label1.setText(db.GetLabel("Vehicle_Name"));
            TextView label2 = (TextView) driver_info_dialog.findViewById(R.id.VehicleMake);
            label2.setText(db.GetLabel("Vehicle_Make"));
            TextView label3 = (TextView) driver_info_dialog.findViewById(R.id.VehicleNumber);
            label3.setText(db.GetLabel("Vehicle_Number"));

            TextView txt_Driver_Name = (TextView) driver_info_dialog.findViewById(R.id.txt_Driver_Name);
            TextView txt_Vehicle_Name = (TextView) driver_info_dialog.findViewById(R.id.txt_Vehicle_Name);
            TextView txt_Vehicle_Make = (TextView) driver_info_dialog.findViewById(R.id.txt_Vehicle_Make);
            TextView txt_Vehicle_Number = (TextView) driver_info_dialog.findViewById(R.id.txt_Vehicle_Number);

            // The rating is stored as a string preference and converted to a float here.
            ratting_Driver_Ratting.setRating(Support.StringToFloat(Support.GetPref(activity, "Pref_Ride_Ratting")));
            txt_Driver_Name.setText(Support.GetPref(activity, "Pref_Ride_Driver_Name"));
            txt_Vehicle_Name.setText(Support.GetPref(activity, "Pref_Ride_Vehicle_Name"));
            txt_Vehicle_Make.setText(Support.GetPref(activity, "Pref_Ride_Vehicle_Make"));
            txt_Vehicle_Number.setText(Support.GetPref(activity, "Pref_Ride_Vehicle_No"));

            download_Image(img_Driver_Image, Support.GetPref(activity, "Pref_Ride_Driver_Image"));
            download_Image(img_Vehicle_Image, Support.GetPref(activity, "Pref_Ride_Vehicle_Photo"));

            driver_info_dialog.show();

        } else {
            if(driver_info_dialog.isShowing()){
                driver_info_dialog.dismiss();
                showDriverInfo();
            } else {
                driver_info_dialog = null;
                showDriverInfo();
            }
        }
    }

    public void CancelAfterDriverAccept() {


        if (Support.IsNetworkNotConnected(activity)) {
            return;
        }

        showDialog();

        WebServices.AccessRide(activity, Vars.Static_OBJ.getRideId() + "", new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                try {

                    Gson gson = new Gson();

                    Type listType = new TypeToken<Ride>() {
                    }.getType();

                    ride = gson.fromJson(response.toString(), listType);

                    Calendar calendar = new GregorianCalendar();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

                    Date dt1, dt2 = calendar.getTime();

                    dt1 = new Date();

                    try {
                        dt1 = dateFormat.parse(ride.InitialDate);
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                        Support.SendErrorLogToServer(activity, "android/rider/map", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }

                    strCurrentDate = dateFormat.format(calendar.getTime());

                    long diff = dt2.getTime() - dt1.getTime();

                    long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(db.GetLabel("Warning"));

                    String warning;

                    hideDialog();

                    if (diffSeconds <= Vars.Static_OBJ.getCancelTimeSeconds() && !IsScheduleRunning) {
                        warning = db.GetLabel("Are_you_sure_you_want_to_cancel_the_ride");

                        hideDialog();

                        builder.setMessage(warning);

                        builder.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                CancelCurrentRide("CancelRideAndClear");

                                String ScheduleID = Support.GetPref(activity,
                                        "Pref_Ride_Schedule_ID");

                                if (!ScheduleID.isEmpty() && !ScheduleID.equals("0")) {
                                    cancelSchedule(ScheduleID);
                                }

                            }
                        }).setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        int ftime = (int) (Vars.Static_OBJ.getCancelTimeSeconds() / 60L);
                        warning = db.GetLabel("After") + " " + ftime + " " + db.GetLabel("minutes_there_is_a") + " $ " + Vars.Static_OBJ.getCancelFee() + " " + db.GetLabel("of_cancellation_fee") + " " + db.GetLabel("Are_you_sure_you_want_to_cancel_the_ride");

                        if (IsScheduleRunning) {
                            warning = db.GetLabel("There_is_a") + " $ " + Vars.Static_OBJ.getCancelFee() + " " + db.GetLabel("of_cancellation_fee") + " " + db.GetLabel("Are_you_sure_you_want_to_cancel_the_ride");
                        }

                        hideDialog();
                        builder.setMessage(warning);
                        builder.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();

                                ride.StatusRideId = 3;

                                ride.FinalRideFare = Vars.Static_OBJ.getCancelFee();
                                ride.DriverCommissionPercent = 50;

                                final String PaymentOption = Support.GetPref(activity, "CurrentPaymentOption");

                                if (PaymentOption.equals("0")) {

                                    Card card = new Card(ride.CardNumber + "", Integer.parseInt((int) ride.ExpirationMonth + ""), ride.ExpirationYear, String.valueOf(ride.CVV));

                                    cvv = String.valueOf(ride.CVV);

                                    if (!card.validateNumber()) {
                                        ShowAlert(db.GetLabel("Card_number_invalid"));
                                        return;
                                    } else if (!card.validateCVC()) {
                                        ShowAlert(db.GetLabel("Cvc_invalid"));
                                        return;
                                    } else if (!card.validateCard()) {
                                        ShowAlert(db.GetLabel("Payment_invalid"));
                                        return;
                                    }

                                    try {

                                        pDialog.setMessage(db.GetLabel("Loading"));
                                        showDialog();

                                        Stripe stripe = new Stripe(activity, Vars.Static_OBJ.getPublishKeyStripe());

                                        stripe.createToken(card, new TokenCallback() {
                                            public void onSuccess(Token token) {

                                                String tokenID = token.getId();

                                                WebServices.RideUpdateFinal(activity, ride, "" + ride.RideId, tokenID, "cancelfine", new AppController.JSONObjectCallback() {
                                                    @Override
                                                    public void onSuccess(JSONObject response) {

                                                        WebServices.UpdateFirebaseRideStatus(activity, "" + Vars.Static_OBJ.getOpenRideId(), "" + (int) ride.StatusRideId);

                                                        Support.SetPref(activity, "Pref_Ride_Id", "");

                                                        ClearLastRideHistory();
                                                        hideDialog();

                                                        if (activity != null) {
                                                            Toast.makeText(activity, db.GetLabel("Thank_you_hope_you_will_back_other_time")
                                                                    , Toast.LENGTH_LONG).show();
                                                        }

                                                    }

                                                    @Override
                                                    public void onError(VolleyError error) {
                                                        Support.ResetSSLException(activity, error);

                                                        hideDialog();
                                                        ShowAlert(Support.CatchVolleyError(error));
                                                        Log.e("onError: ", Support.CatchVolleyError(error));
                                                    }
                                                });

                                                String ScheduleID = Support.GetPref(activity,
                                                        "Pref_Ride_Schedule_ID");

                                                if (!ScheduleID.isEmpty() && !ScheduleID.equals("0")) {
                                                    cancelSchedule(ScheduleID);
                                                }

                                            }

                                            public void onError(Exception error) {
                                                String detailMessage = db.GetLabel("Invalid_Card");
                                                try {
                                                    Gson gson = new Gson();
                                                    JSONObject jsonObject = new JSONObject(gson.toJson(error));

                                                    if (jsonObject.has("detailMessage"))
                                                        detailMessage = jsonObject.getString("detailMessage");

                                                    ShowAlert(detailMessage);

                                                } catch (Exception e) {
                                                    Support.SendErrorLogToServer(activity, "android/rider/map", "Parms: " + Vars.Static_OBJ.getPublishKeyStripe() + " || Error: " + e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                    ShowAlert(detailMessage);
                                                }
                                            }
                                        });
                                    } catch (AuthenticationException e) {
                                        ShowAlert(e.getMessage());
                                        Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }

                                } else {
                                    WebServices.RideUpdateFinal(activity, ride, "" + ride.RideId, ride.InitialChargeCode, "cancelfine", new AppController.JSONObjectCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) {

                                            WebServices.UpdateFirebaseRideStatus(activity, "" + Vars.Static_OBJ.getOpenRideId(), "" + (int) ride.StatusRideId);

                                            Support.SetPref(activity, "Pref_Ride_Id", "");
                                            ClearLastRideHistory();

                                            hideDialog();

                                            if (activity != null) {
                                                Toast.makeText(activity, db.GetLabel("Thank_you_hope_you_will_back_other_time")
                                                        , Toast.LENGTH_LONG).show();
                                            }

                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            Support.ResetSSLException(activity, error);

                                            hideDialog();
                                            ShowAlert(Support.CatchVolleyError(error));
                                            Log.e("onError: ", Support.CatchVolleyError(error));
                                        }
                                    });

                                    String ScheduleID = Support.GetPref(activity,
                                            "Pref_Ride_Schedule_ID");

                                    if (!ScheduleID.isEmpty() && !ScheduleID.equals("0")) {
                                        cancelSchedule(ScheduleID);
                                    }

                                }

                            }
                        }).setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hideDialog();

                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));

                    Support.SendErrorLogToServer(activity, "android/rider/map", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {

                Support.ResetSSLException(activity, error);

                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    ShowAlert("52-" + Support.CatchVolleyError(error));
                }
            }
        });
    }

    private void SendSMSCode(String PhoneNumber, final boolean IsResend) {

        showDialog();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, Support.GetPref(activity, "AccessURL") + "/api/smscode?cellphone=+1" + PhoneNumber, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    hideDialog();

                    if (response.has("Value")) {
                        RecSMSCode = response.getInt("Value");
                        Log.e("RecSMSCode", "received");
                        if (!IsResend) {
                            ShowVerification();
                        }
                    } else {
                        ShowAlert(db.GetLabel("Invalid_phone"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(activity, "android/rider/Map 9", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Support.ResetSSLException(activity, error);

                Support.SendErrorLogToServer(activity, "android/rider/Map/SendSMSCode", "URL: " + "/api/smscode?cellphone=+1" + PhoneNumber + " || Error " + error, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        });

        req.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        req.setShouldCache(true);

        AppController.getInstance().addToRequestQueue(req);
    }


    public void ShowVerification() {
        IsMobVerified = false;

        if (verification_dialog == null) {
            verification_dialog = new Dialog(activity);
            verification_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            verification_dialog.setCancelable(false);
            verification_dialog.setCanceledOnTouchOutside(false);
            verification_dialog.setContentView(R.layout.pop_phone_verification);


            final LinearLayout linearDismiss = (LinearLayout) verification_dialog.findViewById(R.id.LinearDismiss);
            final LinearLayout Container = (LinearLayout) verification_dialog.findViewById(R.id.Container);
            final LinearLayout linearSubmit = (LinearLayout) verification_dialog.findViewById(R.id.LinearSubmit);
            final LinearLayout linearResend = (LinearLayout) verification_dialog.findViewById(R.id.LinearResend);

            pinEntry = (PinEntryEditText) verification_dialog.findViewById(R.id.txt_pin_entry);
            final TextView txtOne = (TextView) verification_dialog.findViewById(R.id.txtOne);
            final TextView txtTwo = (TextView) verification_dialog.findViewById(R.id.txtTwo);
            final TextView txtThree = (TextView) verification_dialog.findViewById(R.id.txtThree);
            final TextView txtFour = (TextView) verification_dialog.findViewById(R.id.txtFour);
            final TextView txtFive = (TextView) verification_dialog.findViewById(R.id.txtFive);
            final TextView txtSix = (TextView) verification_dialog.findViewById(R.id.txtSix);
            final TextView txtSeven = (TextView) verification_dialog.findViewById(R.id.txtSeven);
            final TextView txtEight = (TextView) verification_dialog.findViewById(R.id.txtEight);
            final TextView txtNine = (TextView) verification_dialog.findViewById(R.id.txtNine);
            final TextView txtZero = (TextView) verification_dialog.findViewById(R.id.txtZero);
            final TextView txtBackspace = (TextView) verification_dialog.findViewById(R.id.txtBackspace);

            ((TextView) verification_dialog.findViewById(R.id.txtVerification)).setText(db.GetLabel("Verification"));
            ((TextView) verification_dialog.findViewById(R.id.txtEnterVerificationCode)).setText(db.GetLabel("enter_verification_code"));
            ((TextView) verification_dialog.findViewById(R.id.txt_Dismiss)).setText(db.GetLabel("Dismiss"));
            ((TextView) verification_dialog.findViewById(R.id.txt_Resend)).setText(db.GetLabel("Send_New_Code"));
            ((TextView) verification_dialog.findViewById(R.id.txt_Submit)).setText(db.GetLabel("Submit_Code"));
            Toast.makeText(activity, db.GetLabel("Sms_sent"), Toast.LENGTH_LONG).show();

            StrTypedPin = "";
            txtOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPinEntrytext("1");
                }
            });
            txtTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPinEntrytext("2");
                }
            });
            txtThree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPinEntrytext("3");
                }
            });
            txtFour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPinEntrytext("4");
                }
            });
            txtFive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPinEntrytext("5");
                }
            });
            txtSix.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPinEntrytext("6");
                }
            });
            txtSeven.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPinEntrytext("7");
                }
            });
            txtEight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPinEntrytext("8");
                }
            });
            txtNine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPinEntrytext("9");
                }
            });
            txtZero.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPinEntrytext("0");
                }
            });
            txtBackspace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StrTypedPin = pinEntry.getText().toString();
                    if (StrTypedPin.length() < 5) {
                        StrTypedPin = Support.RemoveLastChar(StrTypedPin);
                        pinEntry.setText(StrTypedPin);
                        Support.playVibrate(activity);
                    }
                }
            });

            pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {

                @Override
                public void onPinEntered(CharSequence str) {
                    try {
                        if (Support.StringToInteger("" + pinEntry.getText()) == RecSMSCode) {
                            IsMobVerified = true;
                            verification_dialog.dismiss();
                            UpdateMobileNumberVerify();
                        } else {
                            Toast.makeText(activity, db.GetLabel("Invalid_code"), Toast.LENGTH_SHORT).show();
                            pinEntry.setText("");

                            BounceAnimation animation = new BounceAnimation(Container);
                            animation.setBounceDistance(50);
                            animation.setDuration(500);
                            animation.animate();
                        }
                    } catch (Exception e) {
                        pinEntry.setText("");
                        Toast.makeText(activity, "Invalid Code. Please Check!", Toast.LENGTH_SHORT).show();//Invalid code entry
                        Support.SendErrorLogToServer(activity, "android/rider/Map 10", e,
                                Thread.currentThread().getStackTrace()[2].getLineNumber());

                        BounceAnimation animation = new BounceAnimation(Container);
                        animation.setBounceDistance(50);
                        animation.setDuration(500);
                        animation.animate();
                    }
                }

            });

            linearResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Container.performClick();
                    SendSMSCode(Vars.Static_OBJ.getCellPhone() + "", true);

                    Toast.makeText(activity, db.GetLabel("Sms_sent_again"), Toast.LENGTH_LONG).show();
                }
            });
            linearSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Container.performClick();
                    if (pinEntry.getText().length() != 4) {
                        ShowAlert(db.GetLabel("Enter_verification"));
                    } else if (Support.StringToInteger("" + pinEntry.getText()) == RecSMSCode) {
                        IsMobVerified = true;
                        verification_dialog.dismiss();
                        UpdateMobileNumberVerify();
                    } else {
                        ShowAlert(db.GetLabel("Invalid_code"));
                        pinEntry.setText(null);
                    }
                }
            });

            linearDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verification_dialog.dismiss();
                    Container.performClick();
                }
            });

            verification_dialog.show();
        } else {
            if (verification_dialog.isShowing()) {
                verification_dialog.dismiss();
                ShowVerification();
            } else {
                verification_dialog = null;
                ShowVerification();
            }
        }
    }

    private void addPinEntrytext(String digit) {
        StrTypedPin = pinEntry.getText().toString();
        if (StrTypedPin.length() < 5) {
            StrTypedPin = StrTypedPin + digit;
        }
        pinEntry.setText(StrTypedPin);
        Support.playVibrate(activity);
    }

    private void UpdateMobileNumberVerify() {
        if (Support.IsNetworkNotConnected(activity))
            return;

        showDialog();
        WebServices.AccessRider(activity, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Gson gson = new Gson();
                    Type responceType = new TypeToken<Rider>() {
                    }.getType();
                    rider = gson.fromJson(response.toString(), responceType);
                    rider.CellPhoneChecked = IsMobVerified;

                    WebServices.UpdateRider(activity, rider, new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            hideDialog();
                            if (IsMobVerified) {
                                Support.SetPref(activity,"IsMobileVerified","true");
                            }else{
                                Support.SetPref(activity,"IsMobileVerified","false");
                            }

                        }

                        @Override
                        public void onError(VolleyError error) {
                            Support.ResetSSLException(activity,error);
                            hideDialog();
                            if (error instanceof TimeoutError) {
                                ShowAlert(db.GetLabel("Connection_Timeout_Try_Again"));
                            } //Connection timeout error
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    hideDialog();
                    Support.SendErrorLogToServer(activity, "android/rider/map/AccessRider", e,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {
                Support.ResetSSLException(activity,error);
                hideDialog();
                if (error instanceof TimeoutError) {
                    ShowAlert(db.GetLabel("Connection_Timeout_Try_Again"));
                } //Connection timeout error
            }
        });
    }

    private void showScheduleDateTimeDialog() {
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        calendarSchedule = Calendar.getInstance();

        // Add My Time To Schedule
        calendarSchedule.add(Calendar.HOUR, 8);
        calendarSchedule.add(Calendar.MINUTE, 5);

        final TimePickerDialog tdp = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String AmPm = "AM";
                if (hourOfDay < 12) {
                    AmPm = "AM";
                } else {
                    AmPm = "PM";
                    hourOfDay -= 12;
                }
                if (hourOfDay == 0) {
                    hourOfDay = 12;
                }

                String outHours = "00" + hourOfDay;
                outHours = outHours.substring(outHours.length() - 2, outHours.length());
                String outMins = "00" + minute;
                outMins = outMins.substring(outMins.length() - 2, outMins.length());
                SelectedScheduleDate = SelectedScheduleDate + " " + outHours +":"+ outMins + " " + AmPm;

                if (!Support.IsMinimumTimeForSchedule(SelectedScheduleDate)){
                    String str = db.GetLabel("Schedule_Time_must_greater")+ " "+ Vars.Static_OBJ.getMinimumTimeSetSchedule() + " "+ db.GetLabel("hours");
                    ShowAlert(str);
                }else {
                    showScheduleRecurrenceDialog();
                }
            }
        }, calendarSchedule.get(Calendar.HOUR_OF_DAY), calendarSchedule.get(Calendar.MINUTE), false);
        scheduleDatePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                SelectedScheduleDate = dateFormatter.format(newDate.getTime());
                tdp.show();
            }

        }, calendarSchedule.get(Calendar.YEAR), calendarSchedule.get(Calendar.MONTH), calendarSchedule.get(Calendar.DAY_OF_MONTH));

        scheduleDatePickerDialog.show();
    }

    private void showScheduleRecurrenceDialog() {
        if (schedule_Recurrence_Dialog == null) {
            recurrence_date = "";
            schedule_Recurrence_Dialog = new Dialog(activity);
            schedule_Recurrence_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            schedule_Recurrence_Dialog.setCancelable(false);
            if (schedule_Recurrence_Dialog.getWindow() != null)
                schedule_Recurrence_Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            schedule_Recurrence_Dialog.setContentView(R.layout.pop_schedule_recurrence);

            final RadioGroup rgRecurrence = (RadioGroup) schedule_Recurrence_Dialog.findViewById(R.id.rgRecurrence);
            final RadioButton rbNoRecurrence = (RadioButton) schedule_Recurrence_Dialog.findViewById(R.id.rbNoRecurrence);
            final RadioButton rbByDay = (RadioButton) schedule_Recurrence_Dialog.findViewById(R.id.rbByDay);
            final RadioButton rbByWeek = (RadioButton) schedule_Recurrence_Dialog.findViewById(R.id.rbByWeek);
            final RadioButton rbByMonth = (RadioButton) schedule_Recurrence_Dialog.findViewById(R.id.rbByMonth);
            final EditText edtRecurrenceDate = (EditText) schedule_Recurrence_Dialog.findViewById(R.id.edtRecurrenceDate);
            final CheckBox ChkAddToCalender = (CheckBox) schedule_Recurrence_Dialog.findViewById(R.id.ChkAddToCalender);
            final TextView txtNext = (TextView) schedule_Recurrence_Dialog.findViewById(R.id.txtNext);

            txtNext.setText(db.GetLabel("Submit"));
            ChkAddToCalender.setText(db.GetLabel("Add_Schedule_into_Calender"));
            //RadioButton actions
            rgRecurrence.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                    // Only the daily recurrence needs an end date
                    switch (group.getCheckedRadioButtonId()) {
                        case R.id.rbNoRecurrence:
                            edtRecurrenceDate.setVisibility(View.GONE);
                            break;
                        case R.id.rbByDay:
                            edtRecurrenceDate.setVisibility(View.VISIBLE);
                            break;
                        case R.id.rbByWeek:
                            edtRecurrenceDate.setVisibility(View.GONE);
                            break;
                        case R.id.rbByMonth:
                            edtRecurrenceDate.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }

                }
            });

            final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            edtRecurrenceDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Calendar newCalendar = Calendar.getInstance();
                    DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                            Calendar newDate = Calendar.getInstance();
                            newDate.set(year, monthOfYear, dayOfMonth);
                            long curr = System.currentTimeMillis() - 1000;

                            if (newDate.getTimeInMillis() < curr) {
                                Toast.makeText(activity,db.GetLabel("cant_choose_past_today_date"), Toast.LENGTH_LONG).show();
                            } else {
                                recurrence_date = dateFormatter.format(newDate.getTime());
                                edtRecurrenceDate.setText(recurrence_date);
                            }
                        }
                    }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }
            });

            txtNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar calendar = Calendar.getInstance();
                    switch (rgRecurrence.getCheckedRadioButtonId()) {
                        case R.id.rbNoRecurrence:
                            recurrence_date = "";
                            checkScheduleCalenderSelected(ChkAddToCalender.isChecked());
                            break;
                        case R.id.rbByDay:
                            if (!edtRecurrenceDate.getText().toString().isEmpty()) {
                                recurrence_date = edtRecurrenceDate.getText().toString();
                                checkScheduleCalenderSelected(ChkAddToCalender.isChecked());
                            } else {
                                if (!db.GetLabel("Please_select_recurrence_date").isEmpty()) {
                                    Toast.makeText(activity, db.GetLabel("Please_select_recurrence_date"), Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(activity, "Please select recurrence date", Toast.LENGTH_LONG).show();
                            }
                            break;
                        case R.id.rbByWeek:
                            calendar.add(Calendar.DATE, 7);
                            recurrence_date = dateFormatter.format(calendar.getTime());
                            checkScheduleCalenderSelected(ChkAddToCalender.isChecked());
                            break;
                        case R.id.rbByMonth:
                            calendar.add(Calendar.MONTH, 1);
                            recurrence_date = dateFormatter.format(calendar.getTime());
                            checkScheduleCalenderSelected(ChkAddToCalender.isChecked());
                            break;
                        default:
                            break;
                    }
                }
            });

            schedule_Recurrence_Dialog.show();
        } else {
            if (schedule_Recurrence_Dialog.isShowing()) {
                schedule_Recurrence_Dialog.dismiss();
                showScheduleRecurrenceDialog();
            } else {
                schedule_Recurrence_Dialog = null;
                showScheduleRecurrenceDialog();
            }
        }
    }

    private void checkScheduleCalenderSelected(boolean ischecked){
        if (schedule_Recurrence_Dialog.isShowing()) {
            schedule_Recurrence_Dialog.dismiss();
        }
        IsScheduleCalendarEnabled = ischecked;
        EstimateRide();
    }

    // Collects pickup, stops and destination, then measures the first leg
    public void EstimateRide() {
        showDialog();
        allLatLongs = new ArrayList<LatLng>();
        allLatLongs.add(getPickupLatLong());
        for (int i = 0; i < locationPojos.size(); i++) {
            allLatLongs.add(new LatLng(locationPojos.get(i).Latitude, locationPojos.get(i).Longitude));
        }
        allLatLongs.add(getDestinationLatLong());

        initLatLng = new LatLng(allLatLongs.get(0).latitude, allLatLongs.get(0).longitude);
        finalLatLng = new LatLng(allLatLongs.get(1).latitude, allLatLongs.get(1).longitude);

        // Distance of the first leg
        getDistanceFromLatLong(initLatLng, finalLatLng, 0);
    }

    private void getDistanceFromLatLong(final LatLng initLatLng, final LatLng finalLatLng, final int step) {
        urlDistanteTime = Vars.GoogleApiUrl + "/maps/api/distancematrix/json?origins="
                + initLatLng.latitude + "," + initLatLng.longitude
                + "&destinations=" + finalLatLng.latitude + "," + finalLatLng.longitude
                + "&mode=driving"
                + "&language=en-GB"
                + "&key=" + googleApiKey;

        if(Support.IsNetworkNotConnected(activity))return;

        WebServices.CalculateDistanceAndTime(activity, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Only the first row and first element are read, since each request has a
                    // single origin and a single destination.
                    JSONObject object = (JSONObject) ((JSONObject) response.getJSONArray("rows").get(0)).getJSONArray("elements").get(0);
                    if (object.has("distance")) {
                        Long distance_meters = object.getJSONObject("distance").getLong("value");
                        distance_in_meters = distance_in_meters + distance_meters;
                        // Fractional kilometers are kept, so only a leg of 0 m gives 0 miles and
                        // falls through to the straight-line estimate below. For example, 1500 m
                        // becomes 1.5 km, which is 0.9320565 miles.
                        double kilometers = distance_meters / 1000.0;
                        mile = (float) (kilometers * 0.621371);

                        if(mile == 0){
                            Float dis_km = Support.GetDistance(initLatLng.latitude, initLatLng.longitude, finalLatLng.latitude, finalLatLng.longitude)/1000.0F;
                            Double miles = ((0.621 * dis_km));
                            mile = Float.parseFloat("" + miles);
                        }

                        Long time_duration = object.getJSONObject("duration").getLong("value");
                        time_in_secs = time_in_secs + time_duration;
                        minuteDuration = time_duration / 60;

                        // minimum and maximum distance or time limits
                        double minTime = Double.parseDouble(Support.GetPref(activity, "MinimumRideTimeInMinutes"));
                        double minDistance = Double.parseDouble(Support.GetPref(activity, "MinimumRideDistanceInMeters"));
                        double maxTime = Double.parseDouble(Support.GetPref(activity, "MaximumRideTimeInMinutes"));
                        double maxDistance = Double.parseDouble(Support.GetPref(activity, "MaximumRideDistanceInMiles"));

                        // These limits are checked against the running totals after every leg, not
                        // only the final total. Any alert here ends the chain, so later legs and
                        // accessCityInfo are never reached. Minimum distance is in meters, maximum
                        // distance is in miles, and time is compared in whole minutes.
                        if (((minTime != 0) && ((time_in_secs / 60) < minTime)) || ((minDistance != 0) && (distance_in_meters) < (minDistance))) {
                            if ((minDistance != 0) && ((distance_in_meters) < (minDistance))) {
                                ShowAlert(db.GetLabel("Minimum_distance_must_be_greater") + " " + minDistance + " meters");
                            } else {
                                ShowAlert(db.GetLabel("Minimum_time_must_be_greater") + " " + minTime + " minute");
                            }
                        } else if (((maxTime != 0) && ((time_in_secs / 60) > maxTime)) || ((maxDistance != 0) && Support.convertIntoMile(distance_in_meters) > (maxDistance))) {
                            if ((maxDistance != 0) && Support.convertIntoMile(distance_in_meters) > (maxDistance)) {
                                ShowAlert(db.GetLabel("Maximum_distance_must_be_less") + " " + maxDistance + " miles");
                            } else {
                                ShowAlert(db.GetLabel("Maximum_time_must_be_less") + " " + maxTime + " minute");
                            }
                        } else {
                            // Leg `step` runs from point step to point step+1. The chain continues
                            // while point step+2 exists. With 4 points, the legs are 0, 1 and 2;
                            // at step 2, 3 > 3 fails and the chain moves on.
                            if (allLatLongs.size() - 1 > (step + 1)) {
                                getDistanceFromLatLong(new LatLng(allLatLongs.get(step + 1).latitude, allLatLongs.get(step + 1).longitude),
                                        new LatLng(allLatLongs.get(step + 2).latitude, allLatLongs.get(step + 2).longitude),
                                        step + 1);
                            } else {
                                accessCityInfo();
                            }
                        }

                    } else {
                        String Message = db.GetLabel("Location_not_found");
                        if (Message.isEmpty()) {
                            Message = "Location not found! Please Choose some other location";
                        }
                        ShowAlert(Message);
                    }
                }catch (JSONException ex){
                    hideDialog();
                    Support.SendErrorLogToServer(activity,
                            "android/rider/Map/CalculateDistanceAndTime",
                            ex,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    hideDialog();
                    Support.SendErrorLogToServer(activity,
                            "android/rider/Map/CalculateDistanceAndTime",
                            error,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }, urlDistanteTime);
    }

    public String getCityName() {
        String myCity = "default";
        try {
            Geocoder gcd = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(getPickupLatLong().latitude, getPickupLatLong().longitude, 1);

            if (addresses.size() > 0) {
                myCity = (addresses.get(0).getLocality());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // IOException from the geocoder is only printed, not reported to the server. In that
            // case, or when no address comes back, the result stays "default".
            if((!(ex instanceof IOException))) {
                Support.SendErrorLogToServer(activity,
                        "android/rider/map",
                        ex,
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }
        return myCity;
    }

    public void accessCityInfo() {
        if (Support.IsNetworkNotConnected(activity)) return;
        WebServices.GetCityNameFromLatLong(activity, getPickupLatLong(), new AppController.StringRequestCallback() {
            @Override
            public void onSuccess(String response) {
                WebServices.AccessLoadingVehicleClassList(activity, response, new AppController.JSONArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray jsonArray) {
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                for (int j = 0; j < VehiclePojo.size(); j++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    VehicleClass vc = VehiclePojo.get(j);
                                    // A server entry updates a local class only when both the id
                                    // and the loading flag match. The minimum fare is the vehicle
                                    // fare plus the service fee.
                                    if (jsonObject.getInt("VehicleClassId") == vc.getVehicleClassId() &&
                                            jsonObject.getBoolean("UserLoading") == vc.isUserLoading()) {

                                        vc.setVehicleFare(jsonObject.getDouble("VehicleFare"));
                                        vc.setImageUrl(jsonObject.getString("ImageUrl"));

                                        vc.setMinimumFare(jsonObject.getDouble("VehicleFare") + Vars.Static_OBJ.getServiceFee());
                                        VehiclePojo.set(j, vc);

                                        // Only the class and loading choice in Vars.Static_OBJ sets the city,
                                        // state and mile rate and starts the toll chain at leg 0.
                                        // The break leaves only the inner loop.
                                        if (Vars.Static_OBJ.getVehicleId() == VehiclePojo.get(j).getVehicleClassId()
                                                && Vars.Static_OBJ.isUserLoading() == VehiclePojo.get(j).isUserLoading()) {

                                            String city = jsonObject.getString("CityId");
                                            mileFare = jsonObject.getDouble("MileFare");
                                            State_id = jsonObject.getString("StateId");

                                            ride = new Ride();
                                            ride.CityId = Support.StringToInteger(city);
                                            initLatLng = new LatLng(allLatLongs.get(0).latitude, allLatLongs.get(0).longitude);
                                            finalLatLng = new LatLng(allLatLongs.get(1).latitude, allLatLongs.get(1).longitude);
                                            // TollPrise accumulates across the toll chain, so it
                                            // must start at zero before the first leg.
                                            TollPrise = 0;
                                            getTollPrice(initLatLng, finalLatLng, 0);
                                            break;
                                        }
                                    }

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Support.ResetSSLException(activity, error);
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideDialog();
                        } else {
                            hideDialog();
                            ShowAlert("46-" + Support.CatchVolleyError(error));
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    ShowAlert(Support.CatchVolleyError(error));
                }
            }
        });
    }

    private void getTollPrice(LatLng initLatLng, LatLng finalLatLng, final int step) {
        WebServices.GetTollPrice(getActivity(), initLatLng, finalLatLng, new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                try {
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Every toll entry of the leg is summed into TollPrise.
                            JSONObject object = new JSONObject(jsonArray.get(i).toString());
                            TollPrise += object.getDouble("cash_value_USA");
                        }

                        if (allLatLongs.size() - 1 > (step + 1)) {
                            getTollPrice(new LatLng(allLatLongs.get(step + 1).latitude, allLatLongs.get(step + 1).longitude),
                                    new LatLng(allLatLongs.get(step + 2).latitude, allLatLongs.get(step + 2).longitude),
                                    step + 1);
                        } else {
                            CalculateFareWithTollPrise();
                        }
                    } else {
                        TollPrise = 0.0;
                        CalculateFareWithTollPrise();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Support.SendErrorLogToServer(activity,
                            "android/rider/map",
                            ex,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                    TollPrise = 0.0;
                    CalculateFareWithTollPrise();
                }

            }

            @Override
            public void onError(VolleyError error) {
                Support.ResetSSLException(activity, error);
                // A timeout stops here with no fare computed. Any other error prices the ride with
                // no toll.
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    TollPrise = 0.0;
                    CalculateFareWithTollPrise();
                }
            }
        });
    }

    private void CalculateFareWithTollPrise() {

        try {
            Log.e("TollPrice: ", "" + TollPrise);
            // These recompute from the totals of all legs, replacing the per-leg values left by
            // getDistanceFromLatLong.
            minuteDuration = time_in_secs / 60;
            mile = Support.convertIntoMile(distance_in_meters);

            // Up to 30 minutes the flat vehicle fare applies; past that it is pro-rated per minute
            // on a 30-minute base. With a vehicle fare of 60: 30 min gives 60, 31 min gives 62, 45
            // min gives 90.
            if (minuteDuration < 31) {
                timeFare = Vars.Static_OBJ.getVehicleFare();
            } else {
                timeFare = (Vars.Static_OBJ.getVehicleFare() / 30.0) * minuteDuration;
            }
            double mileFareTemp = mileFare * mile;
            Estimated_Fare = Vars.Static_OBJ.getServiceFee() + mileFareTemp + timeFare + TollPrise;

            if (Vars.Static_OBJ.getAssistantHourFareSelected() > 0) {
                // The assistant charge is computed from the selected count times the assistant
                // fare, over a 30-minute base, and is added on top of the time fare with no
                // 30-minute floor. With 2 selected, a fare of 20 and 45 min: 2 × 20 / 30 × 45 =
                // 60.
                timeFare = (Vars.Static_OBJ.getAssistantHourFareSelected() * Vars.Static_OBJ.getAssistantHourFare()) / 30.0 * minuteDuration;
                Estimated_Fare += timeFare;
            }

            // ride is created in accessCityInfo before the toll chain starts, which is the only
            // path that reaches this method.
            ride.TollCost = TollPrise;

            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);


            if (StrRideType.equals("now")) {
                Calendar calendar = new GregorianCalendar();
                RideDate = simpleDateFormat.format(calendar.getTime());
                RideHour = simpleTimeFormat.format(calendar.getTime());
            } else {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                try {
                    RideDate = simpleDateFormat.format(simpleDateTimeFormat.parse(SelectedScheduleDate));
                    RideHour = simpleTimeFormat.format(simpleDateTimeFormat.parse(SelectedScheduleDate));
                } catch (Exception e) {
                    // If parsing fails, RideHour keeps its earlier value. If that value is null,
                    // replace throws, the outer catch logs it, and no price adjustment is
                    // requested.
                    RideHour = RideHour.replace("AM", "A.M");
                    RideHour = RideHour.replace("PM", "P.M");
                }
            }

            
            WebServices.GetPriceAdjustment(activity, State_id, "" + ride.CityId, RideDate, RideHour, new AppController.JSONArrayCallback() {
                @Override
                public void onSuccess(JSONArray response) {
                    try {
                        if (response.length() > 0) {
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateTimeFormat1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                            // Only the first adjustment entry is used. Its dates keep just the day
                            // part, which is then joined with the hour strings. Those hours must
                            // read as HH:mm:ss for the parse at the end-time step to succeed.
                            String StartDate = simpleDateTimeFormat1.format(simpleDate.parse(response.getJSONObject(0).getString("InitialDate")));
                            String EndDate = simpleDateTimeFormat1.format(simpleDate.parse(response.getJSONObject(0).getString("FinalDate")));
                            double PriceAdjustment = response.getJSONObject(0).getDouble("Price");
                            String InitialHour = response.getJSONObject(0).getString("InitialHour");
                            String FinalHour = response.getJSONObject(0).getString("FinalHour");
                            Vars.Static_OBJ.setPriceAdjustment(PriceAdjustment);

                            String CurrentStartDateTime = StartDate + " " + InitialHour;
                            String CurrentEndDateTime = EndDate + " " + FinalHour;

                            Calendar current = Calendar.getInstance();
                            // Formatting and reparsing drops the milliseconds, so StartTime and
                            // EndTime differ by exactly minuteDuration minutes.
                            String StartTime = simpleDateTimeFormat.format(current.getTime());
                            current.setTime(simpleDateTimeFormat.parse(StartTime));

                            // The duration is narrowed to int through a string. Durations beyond
                            // the int range throw and are caught below.
                            current.add(Calendar.MINUTE, Integer.parseInt(String.valueOf(minuteDuration)));
                            String EndTime = simpleDateTimeFormat.format(current.getTime());

                            Date d2 = simpleDateTimeFormat.parse(CurrentEndDateTime);

                            long MinuteDiff = 0;
                            // Only the part of the ride inside the adjustment window is charged.
                            // If the ride ends before the window's end, the whole ride counts;
                            // otherwise it counts from now until the window closes.
                            if (simpleDateTimeFormat.parse(EndTime).before(d2)) {
                                MinuteDiff = Support.GetMinsDiff(StartTime, EndTime);
                            } else {
                                MinuteDiff = Support.GetMinsDiff(StartTime, CurrentEndDateTime);
                            }

                            // Price is spread per minute. With a Price of 12 and 40 charged
                            // minutes: 12 / 60 × 40 = 8.
                            double MinuteToHourPrice = PriceAdjustment / 60;
                            AdjustedAmount = MinuteDiff * MinuteToHourPrice;
                            Estimated_Fare += AdjustedAmount;
                        } else {
                            AdjustedAmount = 0;
                            Vars.Static_OBJ.setPriceAdjustment(0);
                        }
                        // Both the original and the payable amount start equal. AccessRiderCard
                        // runs only after a successful adjustment lookup.
                        Vars.Static_OBJ.setOriginalAmount(Support.StringToDouble(Estimated_Fare + ""));
                        Vars.Static_OBJ.setPaymentAmount(Support.StringToDouble(Estimated_Fare + ""));
                        AccessRiderCard();
                    } catch (Exception e) {
                        ShowAlert(db.GetLabel("Please_Try_Again"));
                        hideDialog();
                        Support.SendErrorLogToServer(activity,
                                "android/rider/NewMapActivity/GetPriceAdjustment",
                                e,
                                Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }

                }

                @Override
                public void onError(VolleyError error) {
                    Support.ResetSSLException(activity, error);
                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                        hideDialog();
                    } else {
                        ShowAlert(Support.CatchVolleyError(error));
                        hideDialog();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            Support.SendErrorLogToServer(activity,
                    "android/rider/map",
                    ex,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

    }

    /**
     * Loads the rider's card, then the credit balance, then shows the ride confirmation. The
     * balance request starts only after the rider reply has been parsed, because the dialog needs
     * both.
     */
    public void AccessRiderCard() {
        WebServices.AccessRider(activity, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<Rider>() {
                    }.getType();

                    rider = (Rider) gson.fromJson(result.toString(), listType);

                    // The card fields change only when the server returns a card number. Otherwise
                    // the values from an earlier call stay in place.
                    if (rider.CardNumber != null) {
                        LastCard = rider.CardNumber;
                        cardNumber = rider.CardNumber;
                        month = rider.ExpirationMonth;
                        year = rider.ExpirationYear;
                        cvv = String.valueOf(rider.CVV);
                    }

                    WebServices.AccessBalance(activity, new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject object) {

                            try {
                                double currentBalance = Support.StringToDouble(object.getString("balance"));
                                Vars.Static_OBJ.setCreditCurrentBalance(currentBalance);

                                //Check if the Rider has +2 times value
                                if (currentBalance >= Vars.Static_OBJ.getOriginalAmount() * 2) {
                                    // Credit is all or nothing. With a fare of 20, a balance of 40
                                    // covers the whole fare from credit and the payment is 0. A
                                    // balance of 39.99 uses no credit and charges the full 20.
                                    Vars.Static_OBJ.setPaymentAmount(0);
                                    Vars.Static_OBJ.setCreditAmount(Vars.Static_OBJ.getOriginalAmount());
                                } else {
                                    Vars.Static_OBJ.setCreditAmount(0);
                                    Vars.Static_OBJ.setPaymentAmount(Vars.Static_OBJ.getOriginalAmount());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Index 2 of the current stack trace is used as the line number
                                // sent with the error log.
                                Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());

                            }

                            // This also runs when the balance could not be read. In that case the
                            // dialog shows whatever amounts Static_OBJ already held.
                            hideDialog();
                            showConfirmationDialog();
                        }

                        @Override
                        public void onError(VolleyError result) {
                            Support.ResetSSLException(activity, result);
                            // A timeout only shows an alert and no dialog. Any other balance error
                            // still opens the confirmation with the amounts already held.
                            if (result instanceof TimeoutError) {
                                Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                hideDialog();
                            } else {
                                showConfirmationDialog();
                                hideDialog();
                            }
                        }
                    });

                } catch (Exception e) {
                    hideDialog();
                    Log.e("errorGetCardType", e.toString());
                    Support.SendErrorLogToServer(activity, "android/rider/Payment/AccessRider", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError result) {
                // Catch Error
                if (result instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else
                    ShowAlert(Support.CatchVolleyError(result));
            }
        });
    }

    /**
     * Every call rebuilds the dialog, so it picks up the current Static_OBJ values. A dialog that
     * exists is dismissed if showing, then dropped and built again, which takes at most two nested
     * calls.
     */
    public void showConfirmationDialog() {

        hideDialog();
        if (confirmation_dialog == null) {
            confirmation_dialog = new Dialog(activity);
            confirmation_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The rider can close the confirmation with back or an outside tap, the same as
            // Cancel.
            confirmation_dialog.setCancelable(true);

            if (confirmation_dialog.getWindow() != null)
                confirmation_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            confirmation_dialog.setContentView(R.layout.pop_show_ride_confirm);
            TextView txt_Schedule_Date = (TextView) confirmation_dialog.findViewById(R.id.txt_Schedule_Date);

            TextView TxtHead1 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead1);
            TextView TxtHead2 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead2);
            TextView TxtHead3 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead3);
            TextView TxtHead4 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead4);
            TextView TxtHead5 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead5);
            TextView TxtHead6 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead6);
            TextView TxtHead7 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead7);
            TextView TxtHead8 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead8);
            TextView TxtHead9 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead9);
            TextView TxtHead10 = (TextView) confirmation_dialog.findViewById(R.id.TxtHead10);

            TxtHead1.setText(db.GetLabel("Ride_Confirmation"));
            TxtHead2.setText(db.GetLabel("Pickup_location"));
            TxtHead3.setText(db.GetLabel("Destination"));
            TxtHead4.setText(db.GetLabel("Vehicle_Class"));
            TxtHead5.setText(db.GetLabel("Description"));
            TxtHead6.setText(db.GetLabel("Distance"));
            TxtHead7.setText(db.GetLabel("Estimated_time"));
            TxtHead8.setText(db.GetLabel("Toll_Fare"));
            TxtHead9.setText(db.GetLabel("Adjustment"));
            TxtHead10.setText(db.GetLabel("Minimal_Fare"));

            TableRow tableDateTime = (TableRow) confirmation_dialog.findViewById(R.id.tableDateTime);
            TableRow TollFareLayout = (TableRow) confirmation_dialog.findViewById(R.id.TollFareLayout);
            TableRow SpecialDiscountLayout = (TableRow) confirmation_dialog.findViewById(R.id.SpecialDiscountLayout);
            TextView txt_SplDiscount = (TextView) confirmation_dialog.findViewById(R.id.txt_SplDiscount);
            TextView txt_pickup_location = (TextView) confirmation_dialog.findViewById(R.id.txt_PickupLocation);
            TextView txt_Tollfare = (TextView) confirmation_dialog.findViewById(R.id.txt_Tollfare);
            TxtPromoCode = (TextView) confirmation_dialog.findViewById(R.id.TxtPromoCode);
            ImgPromoCode = (ImageView) confirmation_dialog.findViewById(R.id.ImgPromoCode);
            TextView txt_destination = (TextView) confirmation_dialog.findViewById(R.id.txt_Destination);
            TextView txt_Vehicle_Class = (TextView) confirmation_dialog.findViewById(R.id.txt_Vehicle_Class);
            TextView txt_Description = (TextView) confirmation_dialog.findViewById(R.id.txt_Description);
            TextView BtnStripe = (TextView) confirmation_dialog.findViewById(R.id.BtnStripe);
            TextView BtnPayPal = (TextView) confirmation_dialog.findViewById(R.id.BtnPayPal);
            TextView txt_distance = (TextView) confirmation_dialog.findViewById(R.id.txt_Distance);
            TextView txt_Time = (TextView) confirmation_dialog.findViewById(R.id.txt_Time);
            TextView txt_Minimal_Fare = (TextView) confirmation_dialog.findViewById(R.id.txt_Minimal_Fare);
            TextView txt_Minimal_Discount_Fare = (TextView) confirmation_dialog.findViewById(R.id.txt_Minimal_Discount_Fare);
            ImageView ImgStripe = (ImageView) confirmation_dialog.findViewById(R.id.ImgStripe);
            TextView txt_Current_Card = (TextView) confirmation_dialog.findViewById(R.id.txt_Current_Card);
            TextView txt_Card_Change = (TextView) confirmation_dialog.findViewById(R.id.txt_Card_Change);
            ImageView img_Card_Type = (ImageView) confirmation_dialog.findViewById(R.id.img_Card_Type);
            EdtPromoCode = (EditText) confirmation_dialog.findViewById(R.id.EdtPromoCode);
            EdtPromoCode.setHint(db.GetLabel("Promo_Code"));
            BtnApplyPromoCode = (TextView) confirmation_dialog.findViewById(R.id.BtnApplyPromoCode);
            BtnApplyPromoCode.setText(db.GetLabel("Apply"));

            txt_Card_Change.setText(Html.fromHtml(" <B><U>" + db.GetLabel("Change") + "</U></B> "));

            Button btnConfirm = (Button) confirmation_dialog.findViewById(R.id.btnConfirm);
            btnConfirm.setText(db.GetLabel("Confirm"));
            Button btnCancel = (Button) confirmation_dialog.findViewById(R.id.btnCancel);
            btnCancel.setText(db.GetLabel("Cancel"));

            //Set Current card Image
            if (LastCard != null && LastCard.length() >= 4) {
                int length = LastCard.length();
                String masked = LastCard.substring(length - 4);
                txt_Current_Card.setText(db.GetLabel("Current_Card") + " # **** " + masked + "   ");
                ArrayList<String> list = Support.listOfPattern();

                // Each pattern that matches overwrites the icon, so the last match wins. If none
                // match, the layout's own image stays.
                for (int i = 0; i < list.size(); i++) {
                    if (LastCard.matches(list.get(i)))
                        img_Card_Type.setImageResource(Vars.imageArray[i]);
                }
            }

            txt_pickup_location.setText(txtPickupAddress.getText().toString());
            txt_destination.setText(txtDestinyAddress.getText().toString());
            txt_Vehicle_Class.setText(Vars.Static_OBJ.getVehicleClassName());
            txt_Description.setText(Vars.Static_OBJ.getDeliveryDescription());

            txt_distance.setText(Support.convertIntoMile(distance_in_meters) + " mi");
            txt_Time.setText("" + Support.convertIntoHHMMSS(time_in_secs));
            //Display which of card should display
            if (Support.GetPrefBoolean(activity, "IsPayPalEnabled")) {
                //Check Current Payment Mode
                if (Support.GetPref(activity, "CurrentPaymentOption").equals("null") ||
                        Support.GetPref(activity, "CurrentPaymentOption").isEmpty() ||
                        Support.GetPref(activity, "CurrentPaymentOption").equals("0")) {
                    // Card payment mode
                    txt_Current_Card.setVisibility(View.VISIBLE);
                    ImgStripe.setVisibility(View.VISIBLE);
                    img_Card_Type.setVisibility(View.VISIBLE);
                    BtnPayPal.setVisibility(View.GONE);
                    // Card mode is used when the stored option is "0", empty or the literal text
                    // "null". It adds no PayPal surcharge to the fare below.
                    Vars.Static_OBJ.setPaypalEstimateExtraPercent(0);
                } else {
                    //PayPal Payment mode
                    img_Card_Type.setVisibility(View.GONE);
                    txt_Current_Card.setVisibility(View.GONE);
                    ImgStripe.setVisibility(View.GONE);
                    BtnPayPal.setVisibility(View.VISIBLE);
                    // In PayPal mode the stored percentage is added to the fare shown at the
                    // bottom of the dialog.
                    Vars.Static_OBJ.setPaypalEstimateExtraPercent(Support.StringToDouble(Support.GetPref(activity, "PaypalEstimateExtraPercent")));
                }
            } else {
                //If PayPal option is turn Off
                ImgStripe.setVisibility(View.VISIBLE);
                txt_Current_Card.setVisibility(View.VISIBLE);
                img_Card_Type.setVisibility(View.VISIBLE);
                BtnPayPal.setVisibility(View.GONE);
                Vars.Static_OBJ.setPaypalEstimateExtraPercent(0);
            }

            // The toll row stays hidden. The toll value is still written into it and shown in the
            // testing toast.
            TollFareLayout.setVisibility(View.GONE);

            txt_Tollfare.setText(String.format("$ %.2f", Double.valueOf(Support.StringToDouble("" + TollPrise))));

            // When credit covers the fare, the text shows it as cancelled out, for example "$
            // 20.00 - ($ 20.00) = $ 0".
            if (Vars.Static_OBJ.getCreditAmount() > 0)
                txt_Minimal_Fare.setText(String.format("$ %.2f", Double.valueOf(Support.StringToDouble("" + Vars.Static_OBJ.getOriginalAmount()))) + " - (" + String.format("$ %.2f", Double.valueOf(Support.StringToDouble("" + Vars.Static_OBJ.getOriginalAmount()))) + ") = $ 0");
            else {
                // The fare is the original amount plus the PayPal percentage of it. For example,
                // 50 with 4 percent shows "$ 52.00".
                txt_Minimal_Fare.setText(String.format("$ %.2f", Double.valueOf(Support.StringToDouble("" + (Vars.Static_OBJ.getOriginalAmount() + Vars.Static_OBJ.getPaypalEstimateExtraPercent() * Vars.Static_OBJ.getOriginalAmount() / 100)))));
            }

            txt_Card_Change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before the payment screen opens. Both screens use the
                    // same request code, so the result does not show which one was opened.
                    confirmation_dialog.dismiss();
                    if (Support.GetPrefBoolean(activity, "IsPayPalEnabled")) {
                        //If PayPal is enabled
                        Intent intent = new Intent(activity, PaymentMethodActivity.class);
                        startActivityForResult(intent, PAYMENT_METHOD_CHANGE_RESULT);
                    } else {
                        //If PayPal is not enabled
                        Intent intent = new Intent(activity, UpdateCardActivity.class);
                        // Only the card screen gets IsRefresh, and it is always true here.
                        intent.putExtra("IsRefresh", true);
                        startActivityForResult(intent, PAYMENT_METHOD_CHANGE_RESULT);
                    }

                }
            });


            // The applied promo lives in Static_OBJ. A rebuilt dialog restores the discounted fare
            // and locks the promo fields again.
            if (Vars.Static_OBJ.isPromoCodeApplied()) {
                txt_Minimal_Discount_Fare.setText(String.format("$ %.2f", Vars.Static_OBJ.getDiscountAmount()));
                EdtPromoCode.setEnabled(false);
                EdtPromoCode.setText(Vars.Static_OBJ.getPromoCode());
                BtnApplyPromoCode.setEnabled(false);
                TxtPromoCode.setText(db.GetLabel("Promo_code_applied_successfully"));
                TxtPromoCode.setTextColor(getResources().getColor(R.color.greenButton));
                TxtPromoCode.setVisibility(View.VISIBLE);
                ImgPromoCode.setVisibility(View.VISIBLE);
                ImgPromoCode.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_green_tick));
            }

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dismissed before IncludingRide starts, so the confirmation is not left open
                    // behind the booking.
                    confirmation_dialog.dismiss();
                    IncludingRide();
                }
            });

            BtnApplyPromoCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Only an empty field is rejected without a request. Any other text, spaces
                    // included, is sent to the server.
                    if (!EdtPromoCode.getText().toString().isEmpty()) {
                        IsPromoCodeValid(EdtPromoCode.getText().toString());
                    } else {
                        EdtPromoCode.setError(db.GetLabel("Enter_promo_code"));
                    }

                }
            });

            // when schedule ride
            if (StrRideType.equals("later")) {
                // The schedule row appears only for rides booked for later.
                tableDateTime.setVisibility(View.VISIBLE);
                txt_Schedule_Date.setText(SelectedScheduleDate);
            } else {
                tableDateTime.setVisibility(View.GONE);
            }

            // Any non-empty Testing preference shows the toll amount as a toast.
            if (!Support.GetPref(activity, "Testing").isEmpty()) {
                Toast.makeText(activity, "TollPrise: " + String.format("$ %.2f", Double.valueOf(Support.StringToDouble("" + TollPrise))), Toast.LENGTH_SHORT).show();
            }

            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmation_dialog.dismiss();
                }
            });

            confirmation_dialog.show();
        } else if (confirmation_dialog.isShowing()) {
            // Closes the dialog that is showing. The nested call then reaches the branch that
            // drops it and builds a fresh one.
            confirmation_dialog.dismiss();
            showConfirmationDialog();
        } else {
            confirmation_dialog = null;
            showConfirmationDialog();
        }
    }

    public void IsPromoCodeValid(String PromoCode) {
        showDialog();

        WebServices.IsCouponCodeValid(activity, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    hideDialog();
                    TxtPromoCode.setVisibility(View.VISIBLE);
                    double discount;
                    // A "result" key means the code was rejected: -1 invalid, -2 already used, 0
                    // expired. Any other value leaves the text and icon as they were, but both are
                    // made visible.
                    if (result.has("result")) {
                        String code = result.getString("result");
                        switch (code) {
                            case "-1":
                                Log.e("code: " + code, "invalid code");
                                TxtPromoCode.setText(db.GetLabel("Invalid_code_try_another"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                ImgPromoCode.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_red_cancel));
                                break;
                            case "-2":
                                Log.e("code: " + code, "already used");
                                TxtPromoCode.setText(db.GetLabel("Promo_code_already_used"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                ImgPromoCode.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_red_cancel));
                                break;
                            case "0":
                                Log.e("code: " + code, "Promo code is expired");
                                TxtPromoCode.setText(db.GetLabel("Promo_code_expired"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                ImgPromoCode.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_red_cancel));
                                break;
                        }
                    } else {
                        // The discount is a percentage of the payment amount. For example, 20 with
                        // 10 percent becomes 18. When credit covers the fare the payment amount is
                        // 0, so the discounted amount is also 0.
                        discount = result.getDouble("Discount");
                        Log.e("Discount: ", result.toString());
                        double amount = Vars.Static_OBJ.getPaymentAmount();
                        Vars.Static_OBJ.setDiscount(discount);
                        double newAmount = amount - amount * discount / 100;
                        Vars.Static_OBJ.setDiscountAmount(newAmount);
                        Vars.Static_OBJ.setPromoCode(PromoCode);
                        Vars.Static_OBJ.setPromoCodeApplied(true);

                        EdtPromoCode.setEnabled(false);
                        BtnApplyPromoCode.setEnabled(false);

                        TxtPromoCode.setText(db.GetLabel("Promo_code_applied_successfully"));
                        TxtPromoCode.setTextColor(getResources().getColor(R.color.greenButton));
                        ImgPromoCode.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_green_tick));
                        // Rebuilds the dialog so the discounted fare and the locked promo fields
                        // appear at once.
                        showConfirmationDialog();
                    }
                    // After a success, TxtPromoCode and ImgPromoCode already point to the rebuilt
                    // dialog's views.
                    ImgPromoCode.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    e.printStackTrace();
                    // An unreadable reply hides the promo feedback instead of showing a result.
                    TxtPromoCode.setVisibility(View.GONE);
                    ImgPromoCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError result) {
                if (result instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    hideDialog();
                    // A non-timeout error hides the icon but leaves the promo text as it was.
                    ImgPromoCode.setVisibility(View.GONE);
                }
            }
        }, PromoCode);
    }


    /**
     * Fills the shared ride object from Vars.Static_OBJ and sends it. A non-zero ride id in
     * Vars.Static_OBJ updates that ride; zero creates a new one. A "now" ride then gets its chat
     * rooms and images, while any other ride type also gets a schedule record first.
     */
    public void IncludingRide() {
        pDialog.setMessage(db.GetLabel("Loading"));
        showDialog();

        // Both timestamps come from the same calendar instant. Locale.US keeps the digits and
        // separators in a fixed form whatever the device locale is.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar cal = new GregorianCalendar();
        ride.RequestedDate = format1.format(cal.getTime());
        ride.InitialDate = format1.format(cal.getTime());


        // The ride is requested without a driver, and the driver id stays null at this stage.
        ride.DriverId = null;
        ride.RiderId = Vars.Static_OBJ.getRiderId();

        // Rounds each coordinate to six decimal places and parses it back to a double, so
        // 40.71277763 is sent as 40.712778.
        DecimalFormat df = new DecimalFormat("############.000000");
        String LatDriver = df.format(Vars.Static_OBJ.getLatitudeDriver());
        ride.InitialDriverLatitude = Support.StringToDouble(LatDriver);
        String LngDriver = df.format(Vars.Static_OBJ.getLongitudeDriver());
        ride.InitialDriverLongitude = Support.StringToDouble(LngDriver);
        String LatRider = df.format(Vars.Static_OBJ.getLatitudeRider());
        ride.InitialRiderLatitude = Support.StringToDouble(LatRider);
        String LngRider = df.format(Vars.Static_OBJ.getLongitudeRider());
        ride.InitialRiderLongitude = Support.StringToDouble(LngRider);
        String LatRider2 = df.format(Vars.Static_OBJ.getLatitudeRider2());
        ride.FinalRiderLatitude = Support.StringToDouble(LatRider2);
        String LngRider2 = df.format(Vars.Static_OBJ.getLongitudeRider2());
        ride.FinalRiderLongitude = Support.StringToDouble(LngRider2);
        ride.AddressReferenceRider = Vars.Static_OBJ.getAddressReference();
        // Only the exact string "now" gives status 1. Every other ride type is sent with status 6.
        if (StrRideType.equals("now")) {
            ride.StatusRideId = 1;
        } else {
            ride.StatusRideId = 6;
        }
        ride.MileFare = mileFare;
        ride.ServiceFee = Vars.Static_OBJ.getServiceFee();
        ride.VehicleFare = Vars.Static_OBJ.getVehicleFare();
        ride.AssistantHourFare = Vars.Static_OBJ.getAssistantHourFare();
        ride.AssistantSelected = Vars.Static_OBJ.getAssistantHourFareSelected();
        ride.DeliveryDescription = Vars.Static_OBJ.getDeliveryDescription();
        ride.PickupAddress = Vars.Static_OBJ.getAddress();
        ride.DestinationAddress = Vars.Static_OBJ.getAddress2();
        ride.PriceForAdjustment = Vars.Static_OBJ.getPriceAdjustment();
        ride.VehicleClassId = "" + Vars.Static_OBJ.getVehicleId();

        // Adds the extra estimate percentage to the original amount and keeps two decimals. For
        // example, 80.00 with 5 percent gives 4.00 extra and a fare of 84.00.
        DecimalFormat df3 = new DecimalFormat("########.00");
        double total = Vars.Static_OBJ.getOriginalAmount();
        double percentigeaminunt = total * Vars.Static_OBJ.getPaypalEstimateExtraPercent() / 100.0;
        total = total + percentigeaminunt;
        String totalText = df3.format(total);
        ride.InitialRideFare = Support.StringToDouble(totalText);
        ride.BalanceAmountUsed = "" + Vars.Static_OBJ.getCreditAmount();
        ride.DiscountByPromoCode = "" + Vars.Static_OBJ.getDiscount();
        // This local String hides the float field of the same name, so the field must be read as
        // this.mile.
        String mile = df3.format(this.mile);
        ride.InitialMiles = Support.StringToDouble(mile);
        // A non-zero ride id means this ride already exists on the server, so it is updated rather
        // than created.
        if (Vars.Static_OBJ.getRideId() != 0) {
            if (Support.IsNetworkNotConnected(activity)) {
                return;
            }
            ride.RideId = Vars.Static_OBJ.getRideId();
            WebServices.UpdateRide(activity, ride, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The update counts as successful only when the response carries a RideId. The
                    // id itself is not read from it, because the existing id from Vars.Static_OBJ
                    // is reused.
                    if (response.has("RideId")) {
                        // Marks the updated ride as the open ride, the same way a newly created
                        // immediate ride is marked.
                        Vars.Static_OBJ.setOpenRideId(Vars.Static_OBJ.getRideId());
                        ride.RideId = Vars.Static_OBJ.getRideId();
                        Support.SetPref(activity, "Pref_Ride_Id", "" + Vars.Static_OBJ.getRideId());
                        Support.SetPref(activity, "Pref_Current_Ride_Status", "1");
                        Pojo_Ride_Information RideData = new Pojo_Ride_Information();
                        RideData.setSchedule_id("0");
                        RideData.setRide_id("" + Vars.Static_OBJ.getRideId());
                        RideData.setRider_id("" + Vars.Static_OBJ.getRiderId());
                        RideData.setDriver_id("0");
                        RideData.setDriver_email("");
                        RideData.setDriver_platform("");
                        RideData.setRider_platform("android");
                        RideData.setDriver_device_id("0");
                        RideData.setRider_device_id(Support.GetDeviceId(activity));
                        RideData.setStatus("1");
                        RideData.setRider_cellnumber("" + Vars.Static_OBJ.getCellPhone());
                        RideData.setDriver_cellnumber("");
                        RideData.setPickup_latitude("" + Vars.Static_OBJ.getLatitudeRider());
                        RideData.setPickup_longitude("" + Vars.Static_OBJ.getLongitudeRider());
                        RideData.setDestination_latitude("" + Vars.Static_OBJ.getLatitudeRider2());
                        RideData.setDestination_longitude("" + Vars.Static_OBJ.getLongitudeRider2());
                        RideData.setVehicle_class_id("" + Vars.Static_OBJ.getVehicleId());
                        RideData.setRider_name("" + Vars.Static_OBJ.getRiderName());
                        RideData.setRider_email("" + Vars.Static_OBJ.getEmail());
                        RideData.setDriver_name("");
                        RideData.setVehicle_number("");
                        RideData.setDriver_image("");
                        RideData.setVehicle_name("");
                        RideData.setVehicle_photo("");
                        RideData.setVehicle_make("");
                        RideData.setDriver_rating("0");
                        RideData.setRide_images("");
                        RideData.setCurrent_step("");
                        RideData.setUser_loading("" + Vars.Static_OBJ.isUserLoading());
                        Geocoder myLocation = new Geocoder(activity, Locale.getDefault());
                        try {
                            // Asks for at most one address at the pickup point. An empty or null
                            // result leaves the pickup city and state unset.
                            List<Address> address = myLocation.getFromLocation(Support.StringToDouble(RideData.getPickup_latitude()), Support.StringToDouble(RideData.getPickup_longitude()), 1);
                            if (address != null && !address.isEmpty()) {
                                String cityName = address.get(0).getLocality();
                                String stateName = address.get(0).getAdminArea();
                                if (cityName != null && !cityName.equals("")) {
                                    RideData.setPickup_cityname(cityName);
                                } else {
                                    // some places have no locality, fall back to the sub-locality
                                    RideData.setPickup_cityname(address.get(0).getSubLocality());
                                }
                                if (stateName != null && !stateName.equals("")) {
                                    RideData.setPickup_statename(stateName);
                                } else {
                                    RideData.setPickup_statename(db.GetLabel("State_Name_Not_Found"));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            RideData.setPickup_cityname(db.GetLabel("City_Name_Not_Found"));
                            RideData.setPickup_statename(db.GetLabel("State_Name_Not_Found"));
                            // IOException from the geocoder still gets the "not found" labels but
                            // is not reported to the server. Only other exceptions are logged.
                            if (!(ex instanceof IOException)) {
                                // On Android, element 2 of the thread stack trace is the method
                                // making this call. The reported line is therefore inside this
                                // callback, not inside the stack-trace helpers.
                                Support.SendErrorLogToServer(activity, "android/rider/map", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        }
                        WebServices.CreateUpdateRideRoom(activity, ride.RideId + "", RideData);

                        Pojo_Typing chatModel = new Pojo_Typing();
                        // The chat request is the four-letter string "null", not a null reference.
                        chatModel.setChat_request("null");
                        ArrayList<Pojo_Ride_Step> aRideStep = new ArrayList<>();
                        // Copies every stop into a ride step, in list order. The + "" turns null
                        // fields into the text "null" rather than failing.
                        for (int x = 0; x < locationPojos.size(); x++) {
                            Pojo_Ride_Step chatRideStep = new Pojo_Ride_Step();
                            chatRideStep.setLatitude(locationPojos.get(x).Latitude + "");
                            chatRideStep.setLongitude(locationPojos.get(x).Longitude + "");
                            chatRideStep.setAddress(locationPojos.get(x).Address + "");
                            chatRideStep.setAddress_notes(locationPojos.get(x).AddressNotes + "");
                            chatRideStep.setContact_name(locationPojos.get(x).ContactName + "");
                            chatRideStep.setContact_phone(locationPojos.get(x).ContactPhone + "");
                            chatRideStep.setInstructions(locationPojos.get(x).Instructions + "");
                            aRideStep.add(chatRideStep);
                        }
                        RideData.setRide_steps(aRideStep);
                        WebServices.CreateUpdateTypeRoom(activity, ride.RideId + "", chatModel);

                        // Image upload starts from index 0 once the ride room and typing room
                        // requests have been issued.
                        SendImages(0);
                    } else {
                        ShowAlert("54-Internet is not working, try again");
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // The SSL state is reset before the error is classified, for every kind of
                    // Volley error.
                    Support.ResetSSLException(activity, error);
                    // A timeout shows a labelled message and hides the progress dialog here. Other
                    // errors go to ShowAlert with a numeric prefix that tells which request
                    // failed.
                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                        hideDialog();
                    } else {
                        ShowAlert("31-" + Support.CatchVolleyError(error));
                    }
                }
            });
        } else

        {
            if (Support.IsNetworkNotConnected(activity)) {
                return;
            }


            WebServices.CreateRide(activity, ride, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A create response without RideId closes the progress dialog and shows no
                    // message.
                    if (!response.has("RideId")) {
                        hideDialog();
                        return;
                    }
                    try {
                        if (StrRideType.equals("now")) {
                            // The new id is stored in Vars.Static_OBJ first, because everything
                            // below reads the id back from there.
                            Vars.Static_OBJ.setRideId(response.getLong("RideId"));
                            Vars.Static_OBJ.setOpenRideId(response.getLong("RideId"));
                            ride.RideId = Vars.Static_OBJ.getRideId();
                            Support.SetPref(activity, "Pref_Ride_Id", "" + Vars.Static_OBJ.getRideId());
                            Support.SetPref(activity, "Pref_Current_Ride_Status", "1");
                            Pojo_Ride_Information RideData = new Pojo_Ride_Information();
                            RideData.setSchedule_id("0");
                            RideData.setRide_id("" + Vars.Static_OBJ.getRideId());
                            RideData.setRider_id("" + Vars.Static_OBJ.getRiderId());
                            RideData.setDriver_id("0");
                            RideData.setDriver_email("");
                            RideData.setDriver_platform("");
                            RideData.setRider_platform("android");
                            RideData.setDriver_device_id("0");
                            RideData.setRider_device_id(Support.GetDeviceId(activity));
                            RideData.setStatus("1");
                            RideData.setRider_cellnumber("" + Vars.Static_OBJ.getCellPhone());
                            RideData.setDriver_cellnumber("");
                            RideData.setPickup_latitude("" + Vars.Static_OBJ.getLatitudeRider());
                            RideData.setPickup_longitude("" + Vars.Static_OBJ.getLongitudeRider());
                            RideData.setDestination_latitude("" + Vars.Static_OBJ.getLatitudeRider2());
                            RideData.setDestination_longitude("" + Vars.Static_OBJ.getLongitudeRider2());
                            RideData.setVehicle_class_id("" + Vars.Static_OBJ.getVehicleId());
                            RideData.setRider_name("" + Vars.Static_OBJ.getRiderName());
                            RideData.setRider_email("" + Vars.Static_OBJ.getEmail());
                            RideData.setDriver_name("");
                            RideData.setVehicle_number("");
                            RideData.setDriver_image("");
                            RideData.setVehicle_name("");
                            RideData.setVehicle_photo("");
                            RideData.setVehicle_make("");
                            RideData.setDriver_rating("0");
                            RideData.setRide_images("");
                            RideData.setUser_loading("" + Vars.Static_OBJ.isUserLoading());
                            RideData.setCurrent_step("");
                            ArrayList<Pojo_Ride_Step> aRideStep = new ArrayList<>();
                            for (int x = 0; x < locationPojos.size(); x++) {
                                Pojo_Ride_Step chatRideStep = new Pojo_Ride_Step();
                                chatRideStep.setLatitude(locationPojos.get(x).Latitude + "");
                                chatRideStep.setLongitude(locationPojos.get(x).Longitude + "");
                                chatRideStep.setAddress(locationPojos.get(x).Address + "");
                                chatRideStep.setAddress_notes(locationPojos.get(x).AddressNotes + "");
                                chatRideStep.setContact_name(locationPojos.get(x).ContactName + "");
                                chatRideStep.setContact_phone(locationPojos.get(x).ContactPhone + "");
                                chatRideStep.setInstructions(locationPojos.get(x).Instructions + "");
                                aRideStep.add(chatRideStep);
                            }
                            RideData.setRide_steps(aRideStep);
                            WebServices.CreateUpdateRideRoom(activity, ride.RideId + "", RideData);
                            Pojo_Typing chatModel = new Pojo_Typing();
                            chatModel.setChat_request("null");
                            WebServices.CreateUpdateTypeRoom(activity, ride.RideId + "", chatModel);

                            SendImages(0);
                            // This occurrence is reported only after an immediate ride has been
                            // created, never for a scheduled one.
                            Support.SendOccurrenceToServer(activity, 22, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                        } else {
                            // A scheduled ride stores its id but does not become the open ride,
                            // and no ride preferences are written.
                            Vars.Static_OBJ.setRideId(response.getLong("RideId"));
                            ride.RideId = Vars.Static_OBJ.getRideId();
                            // SelectedScheduleDate is parsed as day-month-year on a 12-hour clock
                            // with a day-period marker. It is re-emitted on a 24-hour clock, so
                            // 03:30 PM becomes 15:30:00.
                            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                            String ScheduleDate = SelectedScheduleDate;
                            SimpleDateFormat format1 = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss", Locale.US);
                            Calendar cal = new GregorianCalendar();
                            SaveSchedule saveSchedule = new SaveSchedule();
                            saveSchedule.DeliveryDescription = ScheduleDescription;
                            saveSchedule.RideId = response.getLong("RideId");
                            saveSchedule.ScheduleId = "0";
                            saveSchedule.RiderId = Vars.Static_OBJ.getRiderId();
                            saveSchedule.ScheduleStatusId = "1";
                            saveSchedule.RegisteredDate = format1.format(cal.getTime());
                            // The vehicle id is turned into text and then parsed as an int. A
                            // value outside int range throws, and the outer catch handles it.
                            saveSchedule.VehicleClassId = Integer.parseInt(Vars.Static_OBJ.getVehicleId() + "");
                            try {
                                // If the retry parse also fails, the exception reaches the outer
                                // catch, which logs the ride and shows the "47" alert.
                                saveSchedule.ScheduleDateTime = format1.format(format.parse(ScheduleDate));
                            } catch (Exception ex) {
                                // retry with the "A.M"/"P.M" spelling of the day period
                                saveSchedule.ScheduleDateTime = format1.format(format.parse(ScheduleDate.replace("AM", "A.M").replace("PM", "P.M")));
                            }
                            saveSchedule.DriverId = null;

                            // A calendar event is added only when the schedule calendar is
                            // enabled. Its id then travels with the schedule.
                            if (IsScheduleCalendarEnabled) {
                                CalenderEventId = Support.AddScheduleToCalender(activity, saveSchedule.DeliveryDescription, ride.PickupAddress, saveSchedule.ScheduleDateTime);
                                saveSchedule.RiderCalanderEventId = CalenderEventId;
                            }
                            if (Support.IsNetworkNotConnected(activity)) {
                                return;
                            }

                            WebServices.CreateSchedule(activity, saveSchedule,
                                    new AppController.JSONObjectCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            try {
                                                // Images are sent only after the server returns a
                                                // schedule id, and that id is kept in Schedule_ID.
                                                if (response.has("ScheduleId")) {
                                                    Schedule_ID = response.getString("ScheduleId");
                                                    SendImages(0);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Support.SendErrorLogToServer(activity, "android/rider/map 16", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            }
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            if (error instanceof TimeoutError) {
                                                Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                                hideDialog();
                                            } else {
                                                ShowAlert("28-" + Support.CatchVolleyError(error));
                                            }
                                        }
                                    });
                        }
                    } catch (Exception ex) {
                        Support.SendErrorLogToServer(activity, "android/rider/Map/CreateRide", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());

                        // The ride is logged a second time as JSON, so the failing request
                        // parameters are recorded along with the exception.
                        Support.SendErrorLogToServer(activity, "android/rider/Map/CreateRide Parms", new Gson().toJson(ride), Thread.currentThread().getStackTrace()[2].getLineNumber());
                        ex.printStackTrace();
                        ShowAlert("47-Internet is not working, try again");
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Support.ResetSSLException(activity, error);
                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                        hideDialog();
                    } else {
                        ShowAlert("48-" + Support.CatchVolleyError(error));
                    }
                }
            });
        }

    }

    /**
     * Images are handled one at a time. Each request's callback calls this again with Position +
     * 1, so the list is walked in order and only one request is outstanding. Failures still
     * advance to the next image.
     */
    public void SendImages(final int Position) {
        if (imageURLList.size() > Position) {
            // An image id of "0" sends the file through the upload service under the current ride
            // id. Any other id already exists on the server and at most needs its ride id changed
            // to the current ride.
            if (imageURLList.get(Position).getRideImageId().equals("0")) {
                UploadRideImageService service = new UploadRideImageService();
                service.setAppActivity(activity.getApplicationContext());
                service.setParms(Vars.Static_OBJ.getRideId() + "", "0");
                service.SendImage("image", imageURLList.get(Position).getRideImageUrl());
                service.setListener(new ResponseListener() {
                    @Override
                    public void onServerResponse(String ServerResponse) {
                        SendImages(Position + 1);

                    }
                });
                service.execute();
            } else {
                // Images already tied to the current ride need no request, so the chain moves on
                // at once.
                if (!imageURLList.get(Position).getRideId().equals(Vars.Static_OBJ.getRideId() + "")) {
                    RideImage rideImage = imageURLList.get(Position);
                    rideImage.setRideId(Vars.Static_OBJ.getRideId() + "");
                    WebServices.UpdateRideImageId(activity, rideImage.getRideImageId(), rideImage, new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject JSONResponse) {
                            SendImages(Position + 1);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            Support.ResetSSLException(activity,error);
                            SendImages(Position + 1);
                        }
                    });

                } else {
                    SendImages(Position + 1);
                }

            }
        } else {
            // Past the last image the chain splits by ride type: an immediate ride either goes
            // straight to payment (no images) or re-reads the images from the server, which then
            // inserts the stops; any other ride type inserts the stops here and then builds its
            // chat rooms.
            if (StrRideType.equals("now")) {
                if (imageURLList.size() == 0) {
                    hideDialog();
                    ForwardToPayment();
                } else {
                    AccessImageUrlsForFirebase(true, false);
                }
            } else {
                insertStops();
                if(!recurrence_date.isEmpty()){
                    ScheduleRecurrence rideSchedule = new ScheduleRecurrence();
                    rideSchedule.pickup_location = Vars.Static_OBJ.getAddress();
                    rideSchedule.pickup_notes = Vars.Static_OBJ.getAddressReference();
                    rideSchedule.drop_location = Vars.Static_OBJ.getAddress2();
                    rideSchedule.drop_notes = Vars.Static_OBJ.getAddressReference2();
                    rideSchedule.description = edt_Delivery_Description.getText().toString();
                    rideSchedule.vehicle_class_id = Vars.Static_OBJ.getVehicleId() + "";
                    rideSchedule.vehicle_class_name = Vars.Static_OBJ.getVehicleClassName();
                    db.InsertRecurrenceSchedule(recurrence_date, new Gson().toJson(rideSchedule));
                }
                Pojo_Ride_Information rideInformation = new Pojo_Ride_Information();
                rideInformation.setSchedule_id(Schedule_ID);
                rideInformation.setRide_id(Vars.Static_OBJ.getRideId() + "");
                rideInformation.setRider_id(Vars.Static_OBJ.getRiderId() + "");
                rideInformation.setDriver_id("0");
                rideInformation.setDriver_device_id("0");
                rideInformation.setDriver_email("");
                rideInformation.setDriver_platform("");
                rideInformation.setRider_platform("android");
                rideInformation.setRider_device_id(Support.GetDeviceId(activity));
                rideInformation.setStatus("6");
                rideInformation.setRider_cellnumber(Vars.Static_OBJ.getCellPhone() + "");
                rideInformation.setDriver_cellnumber("");
                rideInformation.setPickup_latitude(Vars.Static_OBJ.getLatitudeRider() + "");
                rideInformation.setPickup_longitude(Vars.Static_OBJ.getLongitudeRider() + "");
                rideInformation.setDestination_latitude(Vars.Static_OBJ.getLatitudeRider2() + "");
                rideInformation.setDestination_longitude(Vars.Static_OBJ.getLongitudeRider2() + "");
                rideInformation.setVehicle_class_id(Vars.Static_OBJ.getVehicleId() + "");
                rideInformation.setRider_name(Vars.Static_OBJ.getRiderName() + "");
                rideInformation.setRider_email(Vars.Static_OBJ.getEmail() + "");
                rideInformation.setDriver_name("");
                rideInformation.setVehicle_number("");
                rideInformation.setDriver_image("");
                rideInformation.setVehicle_name("");
                rideInformation.setVehicle_photo("");
                rideInformation.setVehicle_make("");
                rideInformation.setDriver_rating("0");
                rideInformation.setRide_images("");
                rideInformation.setUser_loading(Vars.Static_OBJ.isUserLoading() + "");
                rideInformation.setCurrent_step("");
                ArrayList<Pojo_Ride_Step> ride_steps = new ArrayList<>();
                for (int i = 0; i < locationPojos.size(); i++) {
                    Pojo_Ride_Step rideStep = new Pojo_Ride_Step();
                    rideStep.setLatitude(locationPojos.get(i).Latitude + "");
                    rideStep.setLongitude(locationPojos.get(i).Longitude + "");
                    rideStep.setAddress(locationPojos.get(i).Address + "");
                    rideStep.setAddress_notes(locationPojos.get(i).AddressNotes + "");
                    rideStep.setContact_name(locationPojos.get(i).ContactName + "");
                    rideStep.setContact_phone(locationPojos.get(i).ContactPhone + "");
                    rideStep.setInstructions(locationPojos.get(i).Instructions + "");
                    ride_steps.add(rideStep);
                }
                rideInformation.setRide_steps(ride_steps);
                WebServices.CreateUpdateRideRoom(activity, Vars.Static_OBJ.getRideId() + "", rideInformation);
                Pojo_Typing typing = new Pojo_Typing();
                typing.setChat_request("null");
                WebServices.CreateUpdateTypeRoom(activity, Vars.Static_OBJ.getRideId() + "", typing);
            }

        }
    }

    public void AccessImageUrlsForFirebase(final boolean isRide, final boolean HasLocationMoved) {
        if (Support.IsNetworkNotConnected(activity)) {
            return;
        }

        String rideId = isRide ? Vars.Static_OBJ.getRideId() + "" : Support.GetPref(activity, "Pref_Ride_Id");
        WebServices.AccessRideImageByID(activity, rideId, new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(JSONArray JSONResponse) {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<RideImage>>() {
                }.getType();

                rideImages = gson.fromJson(JSONResponse.toString(), listType);
                String image_url = "";
                // When the local and server counts differ, the local list keeps only images that
                // already have a server id and belong to the current ride. The server's images are
                // then appended after them. The joined string covers the whole merged list.
                if (rideImages.size() != imageURLList.size()) {
                    for (int i = 0; i < imageURLList.size(); i++) {
                        if (imageURLList.get(i).getRideImageId().equals("0")) {
                            imageURLList.remove(i);
                            // Step back so the element that shifted into the removed slot is
                            // checked too. For example, removing index 1 of [a, b, c] puts c at
                            // index 1.
                            i--;
                        } else {
                            if (!imageURLList.get(i).getRideId().equals(Vars.Static_OBJ.getRideId() + "")) {
                                imageURLList.remove(i);
                                i--;
                            }
                        }

                    }
                    for (int i = 0; i < rideImages.size(); i++) {
                        String image_url_temp = rideImages.get(i).getRideImageUrl();
                        // Server paths without "http" are relative and get the AccessURL
                        // preference as a prefix. Full URLs are kept as they are.
                        if (!image_url_temp.contains("http")) {
                            image_url_temp = Support.GetPref(activity, "AccessURL") + image_url_temp;
                        }
                        RideImage rideImage = new RideImage();
                        rideImage.setRideId(rideImages.get(i).getRideId());
                        rideImage.setRideImageId(rideImages.get(i).getRideImageId());
                        rideImage.setRideImageUrl(image_url_temp);
                        imageURLList.add(rideImage);
                    }
                    for (int i = 0; i < imageURLList.size(); i++) {
                        String image_url_temp = imageURLList.get(i).getRideImageUrl();
                        if (!image_url_temp.contains("http")) {
                            image_url_temp = Support.GetPref(activity, "AccessURL") + image_url_temp;
                        }
                        // Every URL is followed by a comma, so two images give "x.jpg,y.jpg," with
                        // a trailing comma. No images give "".
                        image_url += image_url_temp + ",";

                    }
                } else {
                    // With equal counts the server copy replaces the local list entirely.
                    imageURLList.clear();
                    for (int i = 0; i < rideImages.size(); i++) {
                        String image_url_temp = rideImages.get(i).getRideImageUrl();
                        if (!image_url_temp.contains("http")) {
                            image_url_temp = Support.GetPref(activity, "AccessURL") + image_url_temp;
                        }
                        image_url += image_url_temp + ",";
                        RideImage rideImage = new RideImage();
                        rideImage.setRideId(rideImages.get(i).getRideId());
                        rideImage.setRideImageId(rideImages.get(i).getRideImageId());
                        rideImage.setRideImageUrl(image_url_temp);
                        imageURLList.add(rideImage);
                    }
                }
                Vars.Static_OBJ.setRideImages(image_url);
                if (isRide) {
                    // The ride's image field is only updated when at least one URL was built. Stop
                    // insertion follows either way.
                    if (!image_url.equals("")) {
                        WebServices.UpdateRideImages(activity, Vars.Static_OBJ.getRideId() + "", image_url);
                    }
                    insertStops();
                } else {
                    hideDialog();
                    // Outside the ride flow, the map is recentred with flags chosen by whether the
                    // location moved.
                    if (HasLocationMoved) {
                        CenterCurrentLocation(true, false);
                    } else {
                        CenterCurrentLocation(false, true);
                    }
                }

            }

            @Override
            public void onError(VolleyError error) {
                Support.ResetSSLException(activity, error);
                hideDialog();
                // Only timeouts raise an alert. Other errors just close the progress dialog.
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        });
    }

    /**
     * With no stops, the flow goes straight to payment.
     */
    public void insertStops() {
        if (!locationPojos.isEmpty()) {
            createRideStop(locationPojos.get(0), 0);
        } else {
            ForwardToPayment();
        }

    }

    /**
     * Stops are created in list order. The next one is sent only after the previous one succeeds,
     * and payment starts after the last.
     */
    private void createRideStop(LocationPojo locationPojo, final int i) {
        locationPojo.RideId = Vars.Static_OBJ.getRideId();
        WebServices.CreateRideStep(activity, locationPojo, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject JSONResponse) {
                if (locationPojos.size() > i + 1) {
                    createRideStop(locationPojos.get(i + 1), i + 1);
                } else {
                    ForwardToPayment();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * A positive credit amount skips card and PayPal entirely. The payment status is updated with
     * no charge id and status "2".
     */
    private void ForwardToPayment() {
        if (Vars.Static_OBJ.getCreditAmount() > 0) {
            UpdateRidePaymentStatus(null, "2");
        } else {
            confirmPayment();
        }
    }

    /**
     * Charges the rider with the Stripe card fields or through Braintree PayPal, chosen by the
     * CurrentPaymentOption preference.
     */
    public void confirmPayment() {

        if (Support.GetPref(activity, "CurrentPaymentOption").isEmpty() || Support.GetPref(activity, "CurrentPaymentOption").equals("0")) {  //Stripe payment
            Card card = new Card(cardNumber, month, year, cvv);

            // The checks run in the order number, CVC, whole card. The first failure shows its own
            // message and returns before any dialog or network call.
            if (!card.validateNumber()) {
                ShowAlert(db.GetLabel("Card_number_invalid"));
                return;
            } else {
                if (!card.validateCVC()) {
                    ShowAlert(db.GetLabel("Cvc_invalid"));
                    return;
                } else {
                    if (!card.validateCard()) {
                        ShowAlert(db.GetLabel("Payment_invalid"));
                        return;
                    }

                }
            }
            try {
                pDialog.setMessage(db.GetLabel("Loading"));
                showDialog();
                Stripe stripe = new Stripe(activity, Vars.Static_OBJ.getPublishKeyStripe());

                stripe.createToken(card, new TokenCallback() {
                    @Override
                    public void onSuccess(final Token token) {

                        // "#.00" always gives two decimals: 12.5 becomes "12.50" and 0.5 becomes
                        // ".50". A promo code charges the discount amount instead of the payment
                        // amount.
                        final DecimalFormat decimalFormat = new DecimalFormat("#.00");
                        String PaymentAmount = Vars.Static_OBJ.isPromoCodeApplied() ?
                                decimalFormat.format(Support.StringToDouble("" + Vars.Static_OBJ.getDiscountAmount()))
                                :
                                decimalFormat.format(Support.StringToDouble("" + Vars.Static_OBJ.getPaymentAmount()));
                        // Locales with a comma decimal separator format as "12,50". The server is
                        // always sent "12.50".
                        PaymentAmount = PaymentAmount.replace(",", ".");
                        pDialog.setMessage(db.GetLabel("Saving") + " (" + db.GetLabel("step") + " 1/2)");
                        final String finalPaymentAmount = PaymentAmount;
                        final Map<String, String> params = new HashMap();
                        params.put("Token", token.getId());
                        params.put("Amount", finalPaymentAmount);
                        params.put("CardHolderName", Vars.Static_OBJ.getRiderName());
                        params.put("Capture", "F");
                        JsonObjectRequest stripeRequest = new JsonObjectRequest(Request.Method.POST,
                                Support.GetPref(activity, "AccessURL") + "/api/stripecharge", new JSONObject(params), new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The checkout flag is set as soon as any parsed response arrives,
                                // before the charge id is checked.
                                Vars.Static_OBJ.setCheckout(true);
                                try {
                                    // org.json returns the text "null" for a JSON null, so both
                                    // forms count as no charge. A missing key throws and is
                                    // handled by the catch below.
                                    if (response.getString("ChargeId") != null && !response.getString("ChargeId").equals("null")) {
                                        final String ChargeId = response.getString("ChargeId");

                                        if (Support.IsNetworkNotConnected(activity)) {
                                            return;
                                        } else {
                                            UpdateRidePaymentStatus(ChargeId, "0");
                                        }
                                    } else {
                                        // Only errors of type "User" show the server's own
                                        // message. All others show a generic retry text and are
                                        // logged along with the request parameters.
                                        if (response.getString("ErrorType").equalsIgnoreCase("User")) {
                                            ShowAlert(response.getString("ErrorMessage"));
                                        } else {
                                            ShowAlert(db.GetLabel("Please_Try_Again"));
                                            Support.SendErrorLogToServer(activity, "android/rider/Payment/stripeRequest", "ErrorType = " + response.getString("ErrorType") + " ErrorMessage = " + response.getString("ErrorMessage"), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            Support.SendErrorLogToServer(activity, "android/rider/Payment/stripeRequest Parms", new Gson().toJson(params), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                        }

                                    }
                                } catch (JSONException e) {
                                    Support.SendErrorLogToServer(activity, "android/rider/Payment/stripeRequest", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    e.printStackTrace();
                                    hideDialog();
                                    Toast.makeText(activity, db.GetLabel("Please_Try_Again"), Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Support.SendErrorLogToServer(activity, "android/rider/Payment/stripeRequest", " URL : /api/stripecharge Parms: " + new Gson().toJson(params) + " || Error: " + Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                String error_message = Support.CatchVolleyError(error);
                                if (Support.IsTimeoutError(error)) {
                                    ShowAlert(db.GetLabel("Connection_Timeout_Try_Again"));
                                } else {
                                    ShowAlert(error_message);
                                }

                            }
                        }) {

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/json; charset=utf-8");
                                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                                return headers;
                            }

                            @Override
                            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                                try {
                                    String jsonString = new String(response.data,
                                            HttpHeaderParser.parseCharset(response.headers));
                                    return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                            HttpHeaderParser.parseCacheHeaders(response));
                                } catch (UnsupportedEncodingException e) {
                                    return Response.error(new ParseError(e));
                                } catch (JSONException je) {
                                    return Response.error(new ParseError(je));
                                }
                            }

                        };
                        // A retry count of 0 means a timed-out charge POST is never sent a second
                        // time by Volley.
                        stripeRequest.setRetryPolicy(new DefaultRetryPolicy(
                                Vars.NetworkTimeout,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // Charge responses are never cached, so each call reaches the server.
                        stripeRequest.setShouldCache(false);
                        AppController.getInstance().addToRequestQueue(stripeRequest);
                    }

                    @Override
                    public void onError(Exception error) {
                        String errorvalue = db.GetLabel("Invalid_card");
                        try {
                            // The exception is serialized with Gson to read Throwable's
                            // detailMessage field. If it is absent, the invalid-card label stays.
                            JSONObject jsonObject = new JSONObject(new Gson().toJson(error));

                            errorvalue = (jsonObject.has("detailMessage")) ? jsonObject.getString("detailMessage") : errorvalue;
                            // An invalid publishable key becomes a prompt to sign in again.
                            errorvalue = (errorvalue.contains("Invalid Publishable Key")) ? "Please logout and signin again!" : errorvalue;
                            ShowAlert(errorvalue);
                        } catch (Exception e) {
                            Support.SendErrorLogToServer(activity, "android/rider/map", "Parms: " + Vars.Static_OBJ.getPublishKeyStripe() + " || Error: " + e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            ShowAlert(errorvalue);
                        }

                    }
                });
            } catch (AuthenticationException authenticationException) {
                Support.SendErrorLogToServer(activity, "android/rider/map", authenticationException, Thread.currentThread().getStackTrace()[2].getLineNumber());

                ShowAlert(authenticationException.getMessage());
            }
        } else {    // Braintree payment

            if (Vars.Static_OBJ.isPromoCodeApplied()) {
                Estimated_Fare = Vars.Static_OBJ.getDiscountAmount();
            } else {
                Estimated_Fare = Vars.Static_OBJ.getPaymentAmount();
            }
            double PaymentAmount = Estimated_Fare;

            // PayPal is charged the fare plus an extra percentage. For example, 20.00 with 10
            // percent gives 22, which is formatted as "22.00" and parsed back to 22.0. The amount
            // string sent to PayPal is therefore "22.0".
            double estimated_fare_with_percent = PaymentAmount + (PaymentAmount * Vars.Static_OBJ.getPaypalEstimateExtraPercent()) / 100;
            String estimate_fare_decimal = new DecimalFormat("#.00").format(estimated_fare_with_percent);
            final double finalAmount = Support.StringToDouble(estimate_fare_decimal);
            PaypalChargeType = "Charge";
            PaypalChargePrice = "" + finalAmount;
            //GetClientToken
            WebServices.GetClientToken(activity, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject JSONResponse) {
                    try {
                        // This static flag is set before the Braintree fragment is created, so it
                        // is already true if creation throws.
                        IsBraintreeCalled = true;
                        mBraintreeFragment = BraintreeFragment.newInstance(activity, JSONResponse.getString("Token"));
                        PayPalRequest request = new PayPalRequest(finalAmount+"")
                                .billingAgreementDescription("sample description")
                                .currencyCode("USD");
                        PayPal.requestOneTimePayment(mBraintreeFragment, request);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Support.ResetSSLException(activity,error);
                    hideDialog();
                    String error_message = Support.CatchVolleyError(error);
                    ShowAlert(error_message);
                }
            });


        }
    }

    /**
     * Saves payment in two calls: it fetches the ride, then writes it back with the payment
     * fields. PaymentMethod must be a numeric string that fits a short, or Short.parseShort
     * throws. "now" rides then move to status 2 and start being followed in Firebase. Other rides
     * set their schedule to status 7 and send the schedule request.
     */
    public void UpdateRidePaymentStatus(String id,String PaymentMethod) {
        WebServices.AccessRide(activity, "" + Vars.Static_OBJ.getRideId(), new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Step 1/2 is the fetch that just succeeded, so the dialog moves on to the save.
                pDialog.setMessage(
                        db.GetLabel("Saving") + " (" + db.GetLabel("step") + " 2/2)");

                Gson gson = new Gson();
                Type type = new TypeToken<Ride>() {
                }.getType();
                ride = gson.fromJson(response.toString(), type);
                // The fetched ride is overwritten with the chosen method and charge code before
                // saving.
                ride.PaymentOption = Short.parseShort(PaymentMethod);
                ride.InitialChargeCode = id;
                // Card details are copied only for option 0; other options keep whatever the
                // fetched ride holds.
                if (ride.PaymentOption == 0) {
                    ride.CardNumber = cardNumber;
                    ride.ExpirationMonth = (short) month;
                    ride.ExpirationYear = year;
                    ride.CVV = cvv;
                }
                // Only immediate rides get status 2 here; scheduled rides keep the fetched status.
                if (StrRideType.equals("now")) {
                    ride.StatusRideId = 2;
                }
                // Any credit balance is sent as a string next to the payment.
                ride.BalanceAmountUsed = "" + Vars.Static_OBJ.getCreditAmount();

                if (Support.IsNetworkNotConnected(activity)) {
                    return;
                }

                WebServices.UpdateRide(activity, ride, new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        if (Support.IsNetworkNotConnected(activity)) {
                            return;
                        }

                        if (StrRideType.equals("now")) {
                            // Firebase gets the new status only after the server has saved the
                            // ride.
                            WebServices.UpdateFirebaseRideStatus(activity, ride.RideId + "", ride.StatusRideId + "");
                            if (Vars.Static_OBJ.isPromoCodeApplied())
                                UpdatePromoCodeWithRide();

                            Toast.makeText(activity, db.GetLabel("Your_payment_has_successful"), Toast.LENGTH_LONG).show();

                            // Remove Previous Listener
                            if (!RoomPath.equals("")) {
                                AppController.getFirebaseRef().child(RoomPath).removeEventListener(RideStatusListener);
                                RoomPath = "";
                            }

                            // RoomPath must be set before GetRideStatus, which attaches its
                            // listener at this path.
                            RoomPath = Vars.Firebase_DB + "/rides/" + ride.RideId;
                            GetRideStatus();
                            hideDialog();
                        } else {
                            // Scheduled rides are not followed here; the schedule with Schedule_ID
                            // is fetched, marked "7" and saved, and only then is the request sent.
                            WebServices.AccessSchedule(activity, new AppController.JSONObjectCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<SaveSchedule>() {
                                    }.getType();
                                    SaveSchedule schedule = gson.fromJson(response.toString(), type);
                                    schedule.ScheduleStatusId = "7";

                                    WebServices.UpdateSchedule(activity, schedule, new AppController.JSONObjectCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            SendScheduleRequest();
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            Support.ResetSSLException(activity, error);
                                            Log.e("errorSaveRide", error.toString());
                                            String message = Support.CatchVolleyError(error);
                                            ShowAlert(message);
                                        }
                                    });
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    Support.ResetSSLException(activity, error);
                                    Log.e("errorSaveRide", error.toString());
                                    String message = Support.CatchVolleyError(error);
                                    ShowAlert(message);
                                }
                            }, Schedule_ID);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Support.ResetSSLException(activity, error);
                        // A timeout gets its own message and closes the progress dialog. Other
                        // errors are logged and shown through ShowAlert.
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideDialog();
                        } else {
                            Log.e("errorSaveRide", error.toString());
                            String message = Support.CatchVolleyError(error);
                            ShowAlert(message);
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                Support.ResetSSLException(activity, error);
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    Log.e("errorGetRide", error.toString());
                    String message = Support.CatchVolleyError(error);
                    ShowAlert(message);
                }
            }
        });
    }

    /**
     * Maps a step id from Firebase onto currentStep, currentStepId and currentStepStatus. "-2"
     * marks the whole ride done. If no RideStepId matches, the fields keep their values. The loop
     * does not stop at a match, so with duplicate ids the last one wins. stepId must not be null.
     */
    private void refreshCurrentStep(String stepId) {
        if (stepId.equals("-2")) {
            currentStep = -2;
            isAllStepsCompleted = true;
        } else {
            for (int i = 0; i < locationPojos.size(); i++) {
                if (("" + locationPojos.get(i).RideStepId).equals(stepId)) {
                    // Stored 1-based: a match at index 2 gives currentStep 3, the number of route
                    // points before it once pickup is counted.
                    currentStep = (i + 1);
                    currentStepId = "" + locationPojos.get(i).RideStepId;
                    // Actions other than "I" and "F" leave currentStepStatus as it was.
                    if (locationPojos.get(i).Action.equals("I"))
                        currentStepStatus = "I";
                    else if (locationPojos.get(i).Action.equals("F")) {
                        currentStepStatus = "F";
                        // Only a finished "F" on the last stop counts as completion.
                        if (currentStep == locationPojos.size()) {
                            isAllStepsCompleted = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the children of RoomPath. "information" updates driver, vehicle and status data,
     * "messages" updates the unread count, and "typing" may open the chat screen. Added and
     * changed children go through the same checks.
     */
    void GetRideStatus() {
        RideStatusListener = AppController.getFirebaseRef().child(RoomPath).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot childSnapshot, String s) {
                try {
                    if (childSnapshot.getKey().equals("information")) {
                        // The snapshot value goes through Gson into org.json so getString can read
                        // it. A missing key throws and ends in the catch below.
                        JSONObject information = new JSONObject(new Gson().toJson(childSnapshot.getValue()));
                        Vars.Current_Ride_Driver_Device = information.getString("driver_device_id");
                        Vars.Current_Ride_Status = information.getString("status");
                        Support.SetPref(activity, "Pref_Ride_Driver_CellNumber", information.getString("driver_cellnumber"));
                        Support.SetPref(activity, "Pref_Ride_Driver_Name", information.getString("driver_name"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Id", information.getString("vehicle_class_id"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_No", information.getString("vehicle_number"));
                        Support.SetPref(activity, "Pref_Ride_Driver_Image", information.getString("driver_image"));
                        Support.SetPref(activity, "Pref_Ride_Ratting", information.getString("driver_rating"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Name", information.getString("vehicle_name"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Make", information.getString("vehicle_make"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Photo", information.getString("vehicle_photo"));
                        Support.SetPref(activity, "Pref_Ride_Schedule_ID", information.getString("schedule_id"));
                        Support.SetPref(activity, "Pref_Current_Ride_Status", information.getString("status"));
                        // A schedule_id of "0" means the ride belongs to no schedule.
                        IsScheduleRunning = !information.getString("schedule_id").equals("0");
                        // current_step replaces the stored id only when present and non-empty.
                        // Otherwise the last known step is kept.
                        if (information.has("current_step") && information.getString("current_step") != null && !information.getString("current_step").isEmpty()){
                            currentStepId = information.getString("current_step");
                        }

                        // onChildAdded can fire after the fragment is detached, so the UI refresh
                        // runs only while it is added.
                        if (isAdded()) {
                            UpdateLastState(false, false);
                        }
                    }

                    if (childSnapshot.getKey().equals("messages")) {
                        int MessageCount = 0;
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(childSnapshot.getValue()));
                        for (int i = 0; i < jsonObject.names().length(); i++) {
                            JSONObject info = new JSONObject(jsonObject.getString(jsonObject.names().get(i).toString()));
                            String sender = info.getString("sender");
                            String read = info.getString("read");
                            // Counts messages that this rider did not send and that are still
                            // marked "0" (unread). The count is rebuilt from all messages on every
                            // event, not added to.
                            if (!sender.equals("R" + Vars.Static_OBJ.getRiderId()) && read.equals("0")) {
                                MessageCount++;
                            }
                        }
                        updateMessageCount(MessageCount);
                    }

                    if (childSnapshot.getKey().equals("typing")) {
                        JSONObject information2 = new JSONObject(new Gson().toJson(childSnapshot.getValue()));
                        if (information2.has("info")) {
                            JSONObject information = information2.getJSONObject("info");
                            String TypingRequest = information.getString("chat_request");
                            // The literal "null" is checked because a null value can come through
                            // the JSON round trip as that string. replace removes every "D", not
                            // just the first one.
                            if (TypingRequest != null && !TypingRequest.equals("null") && TypingRequest.startsWith("D")
                                    && Support.Check_Current_Typing_Status(TypingRequest.replace("D", ""))) {
                                Vars.ChatRoomName = Vars.Firebase_DB + "/rides/" + Vars.Static_OBJ.getOpenRideId() + "/messages/";
                                Vars.ChatTypeName = Vars.Firebase_DB + "/rides/" + Vars.Static_OBJ.getOpenRideId() + "/typing/";
                                Support.SetPref(activity, "CurrentRidePath", Vars.Firebase_DB + "rides/" + Vars.Static_OBJ.getOpenRideId() + "/information/");
                                // The chat screen is not started again while chat or the audio
                                // player is in front.
                                if (!Vars.CurrentActivity.equals("Chat") && !Vars.CurrentActivity.equals("AudioPlayer")) {
                                    Intent intent = new Intent(activity, ChatRoom.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    hideDialog();
                    ShowAlert(db.GetLabel("Server_Error") + ". " + db.GetLabel("Please_try_again"));
                    // Frame 2 of the current thread's stack is taken as the line to report.
                    Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                try {
                    if (dataSnapshot.getKey().equals("information")) {
                        JSONObject information = new JSONObject(new Gson().toJson(dataSnapshot.getValue()));
                        Vars.Current_Ride_Driver_Device = information.getString("driver_device_id");
                        Vars.Current_Ride_Status = information.getString("status");
                        Support.SetPref(activity, "Pref_Ride_Driver_CellNumber", information.getString("driver_cellnumber"));
                        Support.SetPref(activity, "Pref_Ride_Driver_Name", information.getString("driver_name"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Id", information.getString("vehicle_class_id"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_No", information.getString("vehicle_number"));
                        Support.SetPref(activity, "Pref_Ride_Driver_Image", information.getString("driver_image"));
                        Support.SetPref(activity, "Pref_Ride_Ratting", information.getString("driver_rating"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Name", information.getString("vehicle_name"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Make", information.getString("vehicle_make"));
                        Support.SetPref(activity, "Pref_Ride_Vehicle_Photo", information.getString("vehicle_photo"));
                        Support.SetPref(activity, "Pref_Ride_Schedule_ID", information.getString("schedule_id"));
                        Support.SetPref(activity, "Pref_Current_Ride_Status", information.getString("status"));
                        IsScheduleRunning = !information.getString("schedule_id").equals("0");
                        if (information.has("current_step") && information.getString("current_step") != null && !information.getString("current_step").isEmpty()){
                            currentStepId = information.getString("current_step");
                        }

                        if (!Support.GetPref(activity, "Pref_Current_Ride_Status").equals(Vars.Current_Ride_Status)) {
                            ShowInfoOfRide(Short.parseShort(Vars.Current_Ride_Status));
                        }

                        // At status 10 any pending request runnable is cancelled, so no further
                        // request is sent.
                        if (Short.parseShort(Vars.Current_Ride_Status) == 10 && RequestRunnable != null && SendRequestHandler != null) {
                            SendRequestHandler.removeCallbacks(RequestRunnable);
                            hideDialog();
                        }

                        UpdateLastState(false, false);
                    }

                    if (dataSnapshot.getKey().equals("messages")) {
                        int MessageCount = 0;
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(dataSnapshot.getValue()));
                        for (int i = 0; i < jsonObject.names().length(); i++) {
                            JSONObject information = new JSONObject(jsonObject.getString(jsonObject.names().get(i).toString()));
                            String sender = information.getString("sender");
                            String read = information.getString("read");
                            if (!sender.equals("R" + Vars.Static_OBJ.getRiderId()) && read.equals("0")) {
                                MessageCount++;
                            }
                        }
                        updateMessageCount(MessageCount);
                    }

                    if (dataSnapshot.getKey().equals("typing")) {
                        JSONObject information2 = new JSONObject(new Gson().toJson(dataSnapshot.getValue()));
                        if (information2.has("info")) {
                            JSONObject information = information2.getJSONObject("info");
                            String TypingRequest = information.getString("chat_request");
                            if (TypingRequest != null && !TypingRequest.equals("null") && TypingRequest.startsWith("D")
                                    && Support.Check_Current_Typing_Status(TypingRequest.replace("D", ""))) {
                                Vars.ChatRoomName = Vars.Firebase_DB + "/rides/" + Vars.Static_OBJ.getOpenRideId() + "/messages/";
                                Vars.ChatTypeName = Vars.Firebase_DB + "/rides/" + Vars.Static_OBJ.getOpenRideId() + "/typing/";
                                Support.SetPref(activity, "CurrentRidePath", Vars.Firebase_DB + "rides/" + Vars.Static_OBJ.getOpenRideId() + "/information/");
                                if (!Vars.CurrentActivity.equals("Chat") && !Vars.CurrentActivity.equals("AudioPlayer")) {
                                    Intent intent = new Intent(activity, ChatRoom.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ShowAlert(db.GetLabel("Server_Error") + ". " + db.GetLabel("Please_try_again"));
                    hideDialog();
                    Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        });
    }

    /**
     * Rebuilds the route for the given ride status. Point order is pickup, then each stop, then
     * destination. A pickup with either coordinate 0 counts as unset: the method returns and
     * allLatLongs stays empty. A destination with a 0 coordinate is left off. Statuses other than
     * 1, 4 and 10 only remove the running polyline.
     */
    private void prepareRidePolyline(int newStatus) {
        clearNotRunningPolyline();
        switch (newStatus) {
            case 1:
                allLatLongs = new ArrayList<>();
                if (getPickupLatLong().latitude == 0 || getPickupLatLong().longitude == 0)
                    return;
                allLatLongs.add(getPickupLatLong());
                for (int i = 0; i < locationPojos.size(); i++) {
                    allLatLongs.add(new LatLng(locationPojos.get(i).Latitude, locationPojos.get(i).Longitude));
                }
                if (getDestinationLatLong().latitude != 0 && getDestinationLatLong().longitude != 0)
                    allLatLongs.add(getDestinationLatLong());
                // Status 1 needs only two points to request the first leg.
                if (allLatLongs.size() >= 2) {
                    startPolylineService(newStatus, allLatLongs.get(0), allLatLongs.get(1), 0);
                }
                break;
            case 4:

                allLatLongs = new ArrayList<>();
                if (getPickupLatLong().latitude == 0 || getPickupLatLong().longitude == 0)
                    return;
                allLatLongs.add(getPickupLatLong());
                for (int i = 0; i < locationPojos.size(); i++) {
                    allLatLongs.add(new LatLng(locationPojos.get(i).Latitude, locationPojos.get(i).Longitude));
                }
                if (getDestinationLatLong().latitude != 0 && getDestinationLatLong().longitude != 0)
                    allLatLongs.add(getDestinationLatLong());
                // With every step done, no point is left to route.
                if (currentStep == -2 || isAllStepsCompleted) {
                    allLatLongs.clear();
                } else {
                    // Drop the points already passed
                    for (int i = 0; i < currentStep; i++) {
                        if (!allLatLongs.isEmpty())
                            allLatLongs.remove(0);
                    }
                }
                // A stop marked "F" is finished, so its point goes too. For example, with [P, S1,
                // S2, S3, D] and currentStep 2, removing 2 leaves [S2, S3, D]. If the status is
                // "F", S2 is dropped as well, leaving [S3, D].
                if (!allLatLongs.isEmpty() && currentStepStatus.equals("F")) {
                    allLatLongs.remove(0);
                }
                // Only more than two points start a leg request. Two or fewer fall back to the
                // running polyline.
                if (allLatLongs.size() > 2) {
                    startPolylineService(newStatus, allLatLongs.get(0), allLatLongs.get(1), 0);
                } else {
                    clearNotRunningPolyline();
                    StartRunningPolyline(newStatus);
                }
                break;
            case 10:
                allLatLongs = new ArrayList<>();
                if (getPickupLatLong().latitude == 0 || getPickupLatLong().longitude == 0)
                    return;
                allLatLongs.add(getPickupLatLong());
                for (int i = 0; i < locationPojos.size(); i++) {
                    allLatLongs.add(new LatLng(locationPojos.get(i).Latitude, locationPojos.get(i).Longitude));
                }
                if (getDestinationLatLong().latitude != 0 && getDestinationLatLong().longitude != 0)
                    allLatLongs.add(getDestinationLatLong());
                // Status 10 draws the whole route from pickup, ignoring step progress.
                if (allLatLongs.size() > 2) {
                    startPolylineService(newStatus, allLatLongs.get(0), allLatLongs.get(1), 0);
                } else {
                    clearNotRunningPolyline();
                    StartRunningPolyline(newStatus);
                }
                break;
            default:
                if (RunningPolyline != null) {
                    RunningPolyline.remove();
                }
                break;
        }
    }

    /**
     * Each line is removed from the map before the list is emptied, otherwise the lines stay
     * drawn.
     */
    private void clearNotRunningPolyline() {
        for (Polyline line : polylines) {
            line.remove();
        }
        polylines.clear();
        polylines = new ArrayList<>();
    }

    /**
     * A cancelled Timer cannot schedule tasks again, so a fresh one is swapped in. The field is
     * static and shared by every instance of this fragment.
     */
    void stopRunningPolyLineTimer() {
        if (runningPolyLineTimer != null) {
            runningPolyLineTimer.cancel();
            runningPolyLineTimer = new Timer();
        }
    }

    /**
     * Only status 10, driving to pickup, and status 4, on the ride, start the timer. Other
     * statuses leave it as it is.
     */
    private void StartRunningPolyline(final int status) {
        if (status == 10) {
            startRunningPolylineTimer(status, getPickupLatLong());
        } else if (status == 4) {
            if (!locationPojos.isEmpty()) {
                if (currentStep == -1) {
                    // currentStep of -1 means no stop has been reached yet, so this heads to the
                    // second point in allLatLongs, which must therefore hold at least two entries.
                    startRunningPolylineTimer(status, allLatLongs.get(1));
                } else if (!isAllStepsCompleted) {
                    if (currentStepStatus.equals("F")) {
                        startRunningPolylineTimer(status, new LatLng(locationPojos.get(currentStep).Latitude, locationPojos.get(currentStep).Longitude));
                    } else {
                        // When the current step is not "F", the target is the previous stop, so
                        // currentStep must be at least 1 here or the index is -1.
                        startRunningPolylineTimer(status, new LatLng(locationPojos.get(currentStep - 1).Latitude, locationPojos.get(currentStep - 1).Longitude));
                    }
                } else {
                    startRunningPolylineTimer(status, getDestinationLatLong());
                }
            } else {
                startRunningPolylineTimer(status, getDestinationLatLong());
            }
        }
    }

    void startRunningPolylineTimer(final int finalStatus, final LatLng endLatLng) {
        // prevLoc starts with zero coordinates so the first tick seeds it from the driver's
        // position. Until then no bearing is applied to the camera.
        prevLoc = new Location("");
        stopRunningPolyLineTimer();
        runningPolyLineTimer = new Timer();
        runningPolyLineTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    // The TimerTask runs on the timer's own thread. Map, view and database work is
                    // posted to the main looper so it runs on the UI thread.
                    android.os.Handler innerHandler = new android.os.Handler(Looper.getMainLooper());
                    innerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The "hasRide" preference is checked on every tick. Once it is no
                            // longer "true", the route is cleared and no further requests are
                            // made, although the timer keeps running.
                            if (Support.GetPref(activity, "hasRide").equals("true")) {
                                DrawRunningPolyline(finalStatus, endLatLng);
                            } else {
                                clearPolyline();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(activity,
                            "android/driver/map/DrawPolyline",
                            e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }, 0, 10000);// every 10 seconds
    }

    void DrawRunningPolyline(int finalStatus, LatLng destinationLatLng) {
        LatLng origin = db.Access_Driver_Location(Vars.Current_Ride_Driver_Device);
        LatLng destination = destinationLatLng;
        // A zero latitude or longitude is treated as an unknown position. Both the route fetch and
        // the distance request are skipped until a real fix exists.
        if (origin == null || destination == null
                || origin.latitude == 0 || origin.longitude == 0
                || destination.latitude == 0 || destination.longitude == 0) {
            return;
        }

        FetchUrlService ser = new FetchUrlService(finalStatus, "running", activity.getResources().getColor(R.color.greenButton));
        String url = getUrl(origin, destination);
        ser.execute(url);
        CalculateDriversDistance(finalStatus, origin, destination);
    }

    public void CalculateDriversDistance(final int finalStatus, final LatLng Driver_Loc, final LatLng RiderLocation) {
        final Location prevLocation, nextLocation;
        prevLocation = new Location("");
        prevLocation.setLatitude(Driver_Loc.latitude);
        prevLocation.setLongitude(Driver_Loc.longitude);
        nextLocation = new Location("");
        nextLocation.setLatitude(RiderLocation.latitude);
        nextLocation.setLongitude(RiderLocation.longitude);
        // 1609.34 is metres per mile, so 3218.68 m gives 2.0. This field is separate from the
        // local mile inside the callback below.
        mile = prevLocation.distanceTo(nextLocation) / 1609.34f;

        urlDistanteTime = Vars.GoogleApiUrl + "/maps/api/distancematrix/json?origins="
                + Driver_Loc.latitude + "," + Driver_Loc.longitude
                + "&destinations="
                + RiderLocation.latitude + ","
                + RiderLocation.longitude
                + "&mode=driving&"
                + "language=en-GB&key=" + googleApiKey;
        // The URL is built before the connectivity check, so urlDistanteTime holds the last
        // request even when offline.
        if (Support.IsNetworkNotConnected(activity)){
            return;
        }
        WebServices.CalculateDistanceAndTime(activity, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject jso = null;
                try {
                    JSONObject jsonRespRouteDetails = result;
                    // Only the first row and first element are read, which matches the single
                    // origin and single destination in the request.
                    JSONArray jsonArray = jsonRespRouteDetails.getJSONArray("rows");
                    JSONObject length = (JSONObject) jsonArray.get(0);
                    JSONArray jsonArray1 = length.getJSONArray("elements");
                    jso = (JSONObject) jsonArray1.get(0);

                    if (jso.has("distance")) {
                        float mile = 0;
                        // The distance value is in metres and is divided into kilometres with
                        // the fraction kept. For example, 2500 m becomes 2.5 km, which is
                        // 1.5534275 mi and is shown as 1.55 after formatting. Only 0 m takes
                        // the straight-line fallback below.
                        double kilometers = jso.getJSONObject("distance").getLong("value") / 1000.0;
                        double miles = kilometers * 0.621371; // kilometres to miles
                        if (miles == 0) {
                            // distance is shown as zero
                            float distanceInMeters = Support.GetDistance(Driver_Loc.latitude, Driver_Loc.longitude, RiderLocation.latitude, RiderLocation.longitude);
                            // This fallback is used only when the truncated road distance is zero.
                            // For example, 800 m gives 0.621 * 0.8 = 0.4968, which is shown as
                            // 0.5.
                            mile = Float.parseFloat("" + (0.621) * (distanceInMeters / 1000f));
                            miles = mile;
                        }
                        DecimalFormat f = new DecimalFormat("#.##");
                        miles = Support.StringToDouble(f.format(miles));

                        // A missing duration throws JSONException, which is caught below, so no
                        // label or camera update happens for that tick.
                        String Duration = jso.getJSONObject("duration").getString("text");
                        // The response may arrive after the fragment is detached. Labels and views
                        // are touched only while it is added.
                        if (isAdded()) {
                            if (finalStatus == 10) {
                                //Accepted and reaching
                                String message = db.GetLabel("Driver_is_in")
                                        + " " + miles
                                        + " " + db.GetLabel("mi_Reach_you_in")
                                        + " " + Duration
                                        + " (" + Support.getDistance(activity, true,
                                        prevLoc.getLatitude(), prevLoc.getLongitude(),
                                        prevLocation.getLatitude(), prevLocation.getLongitude())
                                        + " km/hr)";
                                txt_Driver_Distance.setText(message);
                            } else {
                                // Driving
                                String message;
                                if (!isAllStepsCompleted && !locationPojos.isEmpty()) {
                                    if (currentStepStatus.equals("F")) {
                                        message = "Driver is in " + miles
                                                + " " + "Reach Step " + (currentStep + 1)
                                                + " in " + Duration
                                                + " (" + Support.getDistance(activity, true,
                                                prevLoc.getLatitude(), prevLoc.getLongitude(),
                                                prevLocation.getLatitude(), prevLocation.getLongitude())
                                                + " km/hr)";
                                    } else {
                                        message = "Driver is in " + miles
                                                + " " + "Reach Step " + currentStep
                                                + " in " + Duration
                                                + " (" + Support.getDistance(activity, true,
                                                prevLoc.getLatitude(), prevLoc.getLongitude(),
                                                prevLocation.getLatitude(), prevLocation.getLongitude())
                                                + " km/hr)";
                                    }

                                } else {
                                    message = db.GetLabel("Driver_is_in")
                                            + " " + miles
                                            + " " + db.GetLabel("mi_Reach_destination_in")
                                            + " " + Duration
                                            + " (" + Support.getDistance(activity, true,
                                            prevLoc.getLatitude(), prevLoc.getLongitude(),
                                            prevLocation.getLatitude(), prevLocation.getLongitude())
                                            + " km/hr)";

                                }
                                txt_Driver_Distance.setText(message);
                            }

                            // Move camera if driver moves
                            if (miles <= Integer.parseInt(
                                    Support.GetPref(activity, "MinimumMileInformArrival"))) {
                                defaultZoom = 17;
                            } else {
                                if (!Support.GetPref(activity, "ZoomLevel").isEmpty()) {
                                    // The stored zoom level is doubled, so "7" gives zoom 14.
                                    defaultZoom =
                                            Float.parseFloat(Support.GetPref(activity, "ZoomLevel")) * 2f;
                                } else {
                                    defaultZoom = 14f;
                                }
                            }

                            if (isAutoMoveEnabled) {
                                if (prevLoc.getLatitude() == 0) {
                                    prevLoc.setLatitude(Driver_Loc.latitude);
                                    prevLoc.setLongitude(Driver_Loc.longitude);
                                }
                                CameraPosition position;
                                // The camera is rotated only when both points are known and the
                                // driver has moved more than 50 by Support.getDistance. This keeps
                                // small GPS jitter from spinning the map.
                                if (prevLoc.getLatitude() != 0 && prevLoc.getLongitude() != 0
                                        && prevLocation.getLatitude() != 0 && prevLocation.getLongitude() != 0
                                        && prevLoc.bearingTo(prevLocation) != 0
                                        && Support.getDistance(activity, false,
                                        prevLoc.getLatitude(), prevLoc.getLongitude(),
                                        prevLocation.getLatitude(), prevLocation.getLongitude())
                                        > 50
                                ) {
                                    position = new CameraPosition.Builder()
                                            .target(Driver_Loc)
                                            .zoom(defaultZoom)
                                            .bearing(prevLoc.bearingTo(prevLocation))
                                            .build();
                                } else {
                                    position = new CameraPosition.Builder()
                                            .target(Driver_Loc)
                                            .zoom(defaultZoom)
                                            .build();
                                }

                                cameraUpdate = CameraUpdateFactory.newCameraPosition(position);
                                mGoogleMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        // After the animation, the target and zoom are applied
                                        // again so the camera ends exactly on the driver.
                                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(Driver_Loc, defaultZoom);
                                        mGoogleMap.moveCamera(cameraUpdate);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                                // update previous
                                prevLoc.setLatitude(Driver_Loc.latitude);
                                prevLoc.setLongitude(Driver_Loc.longitude);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Support.SendErrorLogToServer(activity,
                            "android/rider/Map/CalculateDistanceAndTime",
                            e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError e) {
                Support.ResetSSLException(activity, e);
                // Only timeouts are shown to the user. Other errors just go through
                // ResetSSLException.
                if (e instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                }
            }
        },urlDistanteTime);
    }

    public void ShowInfoOfRide(short status) {
        if (status == 10) {
            Toast.makeText(activity, db.GetLabel("Your_ride_accepted"), Toast.LENGTH_LONG).show();
        } else if (status == 4) {
            // An empty currentStepId means the ride itself has started rather than a stop, so the
            // toast is shown only once.
            if (currentStepId.isEmpty()) {
                Toast.makeText(activity, db.GetLabel("Your_ride_started"), Toast.LENGTH_LONG).show();

            }
        } else if (status == 7) {
            Toast.makeText(activity, db.GetLabel("Your_ride_finished"),
                    Toast.LENGTH_LONG).show();
        } else if (status == 8) {
            for (Polyline route : polylines) {
                route.remove();
            }
            polylines.clear();
            RequestingDriver = false;
            TerminateRoom();
            RemoveRideFromFirebase();
            Support.SetPref(activity, "Pref_Ride_Id", "");
            ShowAlert(db.GetLabel("driver_got_some_problem"));
        } else {
            for (Polyline route : polylines) {
                route.remove();
            }
            polylines.clear();
        }
    }

    public void updateMessageCount(int unread_message_count) {
        // A zero or negative count hides the badge and resets its text.
        if (unread_message_count > 0) {
            txt_Unread_Count.setText("" + unread_message_count);
            txt_Unread_Count.setVisibility(View.VISIBLE);
        } else {
            txt_Unread_Count.setVisibility(View.GONE);
            txt_Unread_Count.setText("0");
        }
    }

    public void SendScheduleRequest() {
        if (Support.IsNetworkNotConnected(activity)){
            return;
        }
        SendScheduleRequestToDriver(new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // A "Result" key in the response means no driver was found. The rider can keep the
                // ride as a schedule or cancel it.
                if (result.has("Result")) {
                    hideDialog();
                    //No driver found, keep the ride history still set it to schedule
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Alert");
                    Support.SendOccurrenceToServer(activity,
                            24,
                            Vars.Static_OBJ.getRiderId(),
                            Vars.Static_OBJ.getEmail());
                    builder.setMessage(db.GetLabel("we_dont_find_drivers_available"))
                            .setCancelable(false)
                            .setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    String rideid = Vars.Static_OBJ.getRideId() + "";
                                    // go to schedule inbox
                                    Intent i = new Intent(activity, ScheduleActivity.class);
                                    i.putExtra("rideid", rideid);
                                    i.putExtra("scheduleid", Schedule_ID);
                                    i.putExtra("from", "map");
                                    i.putExtra("type", "map_schedule");
                                    startActivity(i);
                                    // History is cleared after the ScheduleActivity intent is
                                    // built, since the intent reads the ride id first.
                                    ClearLastRideHistory();
                                }
                            })
                            .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    showDialog();
                                    CancelScheduleRide();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    hideDialog();
                    Toast.makeText(activity,
                            db.GetLabel("Schedule_request_sent_to_nearby_drivers"),
                            Toast.LENGTH_SHORT).show();
                    // update schedule table
                    WebServices.UpdateStatusSchedule(activity, Vars.Static_OBJ.getRideId() + "",
                            Schedule_ID, "8", activity, "");
                    ClearLastRideHistory();
                }
            }

            @Override
            public void onError(VolleyError e) {
                if (e instanceof TimeoutError ) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    Log.e("errorSendRequest", e.toString());
                    ShowAlert(Support.CatchVolleyError(e));
                }
            }
        });
    }

    public void CancelScheduleRide() {
        if (Support.IsNetworkNotConnected(activity)){
            return;
        }

        WebServices.AccessRide(activity, Vars.Static_OBJ.getRideId() + "", new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(final JSONObject result) {

                Gson gson = new Gson();
                Type type = new TypeToken<Ride>() {
                }.getType();

                // The ride is fetched again so the driver id and fare are current before either
                // cancel path runs.
                ride = gson.fromJson(result.toString(), type);
                CDriver_ID = ride.DriverId + "";
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                builder.setTitle(db.GetLabel("Warning"));
                // Cancelling after the scheduled time, or inside the minimum schedule window,
                // charges a service fee. Otherwise the rider gets a full refund.
                if (Support.IsTimeCrossed(SelectedScheduleDate)
                        || Support.IsTimeDiffMinimumTimeSetSchedule(SelectedScheduleDate)) {
                    hideDialog();
                    builder.setMessage(db.GetLabel("Cancel_ride_with_service_payment"));
                    builder.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The fare is set to the cancel fee before the service-charge cancel
                            // runs, so that call sees the fee.
                            ride.FinalRideFare = Vars.Static_OBJ.getCancelFee();
                            CancelScheduleRideWithServiceCharge();
                        }
                    })
                            .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Answering No keeps the schedule and only clears the local
                                    // ride history.
                                    ClearLastRideHistory();
                                }
                            });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    hideDialog();
                    builder.setMessage(db.GetLabel("Are_you_sure_want_to_Cancel_the_Schedule"));
                    builder.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            CancelScheduleRideWithFullRefund();
                        }
                    })
                            .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    ClearLastRideHistory();
                                }
                            });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError ) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    // The "2-" prefix tells this error apart from other alerts that show the same
                    // Volley message.
                    ShowAlert("2-" + Support.CatchVolleyError(error));
                }
            }
        });
    }

    public void CancelScheduleRideWithServiceCharge() {


        showDialog();

        Calendar currentDateTimeCalendar = new GregorianCalendar();
        SimpleDateFormat dateFormatUtcNow = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String ApprovedDate;

        ride.StatusRideId = 3;
        ApprovedDate = dateFormatUtcNow.format(currentDateTimeCalendar.getTime());
        ride.ApprovedDate = ApprovedDate;
        if (Support.IsNetworkNotConnected(activity)) {

            return;
        }


        if (ride.PaymentOption == 0) {
            try {
                // Charge Rider Via Stripe

                // Pad the CVV to three digits
                cvv = String.valueOf(ride.CVV);
                if (cvv.length() == 2) {
                    cvv = "0" + ride.CVV;
                } else if (cvv.length() == 1) {
                    cvv = "00" + ride.CVV;
                }

                Card card = new Card(
                        ride.CardNumber,
                        ride.ExpirationMonth,
                        ride.ExpirationYear,
                        cvv
                );

                final Stripe stripe = new Stripe(activity, Vars.Static_OBJ.getPublishKeyStripe());

                stripe.createToken(
                        card,
                        new TokenCallback() {
                            public void onSuccess(Token token) {

                                // Send token to the server
                                final Map<String, String> params = new HashMap<>();
                                params.put("Token", token.getId());
                                params.put("Amount", String.valueOf(ride.FinalRideFare));
                                params.put("CardHolderName", Vars.Static_OBJ.getRiderName());

                                JsonObjectRequest stripePayReq = new JsonObjectRequest(Request.Method.POST, Support.GetPref(activity, "AccessURL") + "/api/stripecharge", new JSONObject(params),
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    if (response.getString("ChargeId") != null && !response.getString("ChargeId").equals("null")) {
                                                        String ChargeId = response.getString("ChargeId");
                                                        if (Support.IsNetworkNotConnected(activity)) {

                                                            return;
                                                        }
                                                        WebServices.RideUpdateFinal(activity, ride, ride.RideId + "", ChargeId, "cancelfine", new AppController.JSONObjectCallback() {
                                                            @Override
                                                            public void onSuccess(JSONObject response) {
                                                                cancelSchedule();
                                                            }

                                                            @Override
                                                            public void onError(VolleyError error) {
                                                                hideDialog();
                                                                ShowAlert(Support.CatchVolleyError(error));
                                                                Log.e("onError: ", Support.CatchVolleyError(error));

                                                            }
                                                        });
                                                    }
                                                } catch (JSONException e) {
                                                    hideDialog();
                                                    Support.SendErrorLogToServer(activity, "android/rider/ScheduleAct/stripeRequest", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (error instanceof TimeoutError) {
                                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                            hideDialog();
                                        } else {
                                            Support.SendErrorLogToServer(activity, "android/rider/ScheduleAct/createToken", "Parms: " + new Gson().toJson(params) + " || Error: " + Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            ShowAlert(db.GetLabel("Payment_not_success"));
                                        }
                                    }
                                }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        Map<String, String> headers = new HashMap<>();
                                        headers.put("Content-Type", "application/json; charset=utf-8");
                                        headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                                        return headers;
                                    }

                                    @Override
                                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                                        try {
                                            String jsonString = new String(response.data,
                                                    HttpHeaderParser.parseCharset(response.headers));

                                            return Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                                    HttpHeaderParser.parseCacheHeaders(response));
                                        } catch (UnsupportedEncodingException e) {
                                            return Response.error(new ParseError(e));
                                        } catch (JSONException je) {
                                            return Response.error(new ParseError(je));
                                        }
                                    }
                                };

                                stripePayReq.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, 1.0f));
                                stripePayReq.setShouldCache(false);
                                AppController.getInstance().addToRequestQueue(stripePayReq);
                            }

                            public void onError(Exception error) {
                                Log.e("Exception stripe", error.toString());
                                ShowAlert("21-Internet is not working");
                                Support.SendErrorLogToServer(activity, "android/rider/ScheduleActivity 4", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }
                        }
                );

            } catch (Exception e) {
                e.printStackTrace();
                Support.SendErrorLogToServer(activity, "android/rider/ScheduleActivity 4", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }

        } else {

            WebServices.RideUpdateFinal(activity, ride, ride.RideId + "", ride.InitialChargeCode, "cancelfine", new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    cancelSchedule();
                }

                @Override
                public void onError(VolleyError error) {
                    hideDialog();
                    ShowAlert(Support.CatchVolleyError(error));
                    Log.e("onError: ", Support.CatchVolleyError(error));

                }
            });

        }

    }

    public void cancelSchedule(String Schedule_ID) {
        final Gson gson = new Gson();
        WebServices.AccessSchedule(activity, new AppController.JSONObjectCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Type type = new TypeToken<SaveSchedule>() {
                    }.getType();
                    SaveSchedule saveSchedule = gson.fromJson(response.toString(), type);
                    saveSchedule.ScheduleStatusId = "4";

                    WebServices.UpdateSchedule(activity, saveSchedule, new AppController.JSONObjectCallback() {
                        @Override
                        public void onError(VolleyError error) {
                            Support.ResetSSLException(activity, error);
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                hideDialog();
                            } else {
                                ShowAlert("49-" + Support.CatchVolleyError(error));
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject response) {

                        }
                    });
                } catch (Exception e) {
                    Support.SendErrorLogToServer(activity, "android/rider/NewMap/AccessSchedule", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Support.ResetSSLException(activity, error);
                hideDialog();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        }, Schedule_ID);
    }

    public void cancelSchedule() {

        try {

            Calendar currentDateTimeCalendar = new GregorianCalendar();
            SimpleDateFormat dateFormatUtcNow = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                    Locale.US);

            SaveSchedule data = new SaveSchedule();
            data.DeliveryDescription = ScheduleDescription;
            data.RideId = Vars.Static_OBJ.getRideId();
            data.ScheduleId = Schedule_ID;
            data.RiderId = Vars.Static_OBJ.getRiderId();
            data.ScheduleStatusId = "4";
            data.RegisteredDate = dateFormatUtcNow.format(currentDateTimeCalendar.getTime());

            String selectedVehicleClass = Vars.Static_OBJ.getVehicleId() + "";
            int VehicleClassId = Integer.parseInt(selectedVehicleClass);
            data.VehicleClassId = VehicleClassId;

            SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            data.ScheduleDateTime = dateFormat2.format(dateFormat1.parse(SelectedScheduleDate));
            data.DriverId = null;

            if (CalenderEventId != null) {
                Support.DeleteCalendarEntry(activity, CalenderEventId);
                CalenderEventId = null;
            }

            if (Support.IsNetworkNotConnected(activity)) {
                return;
            }

            WebServices.UpdateSchedule(activity, data, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {

                        if (response.has("ScheduleId")) {
                            Schedule_ID = response.getString("ScheduleId");
                            RemoveRideFromFirebase();
                            CancelSchedulePushNotification();
                        } else {
                            hideDialog();
                            ClearLastRideHistory();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Support.SendErrorLogToServer(activity, "android/rider/ScheduleActivity 5", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }

                @Override
                public void onError(VolleyError error) {

                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                        hideDialog();
                        ClearLastRideHistory();
                    } else {
                        ShowAlert("28-" + Support.CatchVolleyError(error));
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Support.SendErrorLogToServer(activity, "android/rider/ScheduleActivity CancelSchedule", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    public void CancelScheduleRideWithFullRefund() {

        showDialog();

        Calendar currentDateTimeCalendar = new GregorianCalendar();
        SimpleDateFormat dateFormatUtcNow = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String ApprovedDate;

        ride.StatusRideId = 3;
        ApprovedDate = dateFormatUtcNow.format(currentDateTimeCalendar.getTime());
        ride.ApprovedDate = ApprovedDate;
        if (Support.IsNetworkNotConnected(activity)) {

            return;
        }

        WebServices.RideUpdateFinal(activity, ride, ride.RideId + "", ride.InitialChargeCode, "cancel", new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                RemoveRideFromFirebase();
                cancelSchedule();
            }

            @Override
            public void onError(VolleyError error) {
                hideDialog();
                ShowAlert(Support.CatchVolleyError(error));
                Log.e("onError: ", Support.CatchVolleyError(error));

            }
        });

    }

    public void RemoveRideFromFirebase() {

        if (!Support.GetPref(activity, "Pref_Ride_Id").isEmpty()) {
            String ride_id = Support.GetPref(activity, "Pref_Ride_Id");
            final String firebasePathRides = Vars.Firebase_DB + "/rides/" + ride_id;
            AppController.getFirebaseRef().child(firebasePathRides).removeValue();
        }
    }

    public void CancelSchedulePushNotification() {
        if (CDriver_ID == null || CDriver_ID.equals("0") || CDriver_ID.equals("") || CDriver_ID.equals("null")) {
            Toast.makeText(activity, db.GetLabel("Thank_you_hope_you_will_back_other_time"), Toast.LENGTH_LONG).show();
            hideDialog();
            ClearLastRideHistory();
            return;
        }

        Pojo_PushNotification pushData = new Pojo_PushNotification();
        pushData.driverId = Support.StringToLong(CDriver_ID);
        pushData.rideId = Support.StringToLong(Vars.Static_OBJ.getRideId() + "");
        pushData.riderId = Support.StringToLong(Vars.Static_OBJ.getRiderId() + "");
        pushData.scheduleId = Support.StringToLong(Schedule_ID);
        pushData.typeNotify = "10";
        if (Support.IsNetworkNotConnected(activity)) {
            return;
        }
        WebServices.SendPushNotificationToDriver(activity, pushData, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                hideDialog();
                ClearLastRideHistory();
                Toast.makeText(activity, db.GetLabel("Thank_you_hope_you_will_back_other_time"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(VolleyError error) {
                hideDialog();
                ClearLastRideHistory();
                error.printStackTrace();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        });
    }

    public void ClearLastRideHistory() {
        resetCreateRideView();
        clearPolyline();
        stopRunningPolyLineTimer();
        currentStep = -1;
        currentStepId = "";
        currentStepStatus = "";
        Support.SetPref(activity, "hasRide", "false");
        txtContinue.setVisibility(View.GONE);
        isAutoMoveEnabled = true;
        RequestingDriver = false;
        Vars.Static_OBJ.setRideImages("");
        Vars.Static_OBJ.setRideId((long) 0);
        Vars.Static_OBJ.setRideStatus((long) 0);
        Vars.Static_OBJ.setOpenRideId((long) 0);
        Vars.Static_OBJ.setDefinedDestinyAddress(false);
        Vars.Static_OBJ.setDefinedAddress(false);
        Vars.Static_OBJ.setAddress("");
        Vars.Static_OBJ.setAddress2("");
        setPickupLatLong(new LatLng(0, 0));
        setDestinationLatLong(new LatLng(0, 0));
        Vars.Static_OBJ.setAddressReference("");
        Vars.Static_OBJ.setAddressReference2("");
        Vars.Static_OBJ.setDefinedVehicle(false);
        Vars.Static_OBJ.setVehicleClassName("");
        Vars.Static_OBJ.setDeliveryDescription("");
        Vars.Static_OBJ.setVehicleId((long) 0);
        relative_Create.setVisibility(View.VISIBLE);
        relative_Waiting.setVisibility(View.GONE);
        relative_Accepted.setVisibility(View.GONE);
        imageURLList.clear();
        Vars.IsFirstMessage = true;
        Support.RemoveImageFolders(activity);
        Support.hideKeyboard(activity);
        imgPin.setVisibility(View.GONE);
        IsAutoMoveActived = false;
        if (!Support.GetPref(activity, "ZoomLevel").isEmpty()) {
            defaultZoom = Float.parseFloat(Support.GetPref(activity, "ZoomLevel")) * 2;
        }
        if (IsScheduleRunning) {
            IsScheduleRunning = false;
        }
        Init = true;
        CenterCurrentLocation(false, false);
        if (!Support.GetPref(activity, "CurrentLatitude").isEmpty()) {
            Init = true;
            ShowCurrentLocationMarker();
        }
    }

    private void clearPolyline() {
        for (int i = 0; i < polylines.size(); i++) {
            polylines.get(i).remove();
        }
        if (RunningPolyline != null) {
            RunningPolyline.remove();
        }
    }

    private void resetCreateRideView() {
        SetNestedScrollbarHeight(true);
        locationPojos.clear();
        setLocationPojos(locationPojos);
        location_list_adapter.notifyDataSetChanged();
        txtPickupAddress.setVisibility(View.GONE);
        btnDestinyAddress.setVisibility(View.GONE);
        btnPickupAddress.setVisibility(View.GONE);
        txtChooseVehicle.setVisibility(View.GONE);
        relativeDestination.setVisibility(View.GONE);
        btnDestinyAddress.setVisibility(View.GONE);
        txtDestinyAddress.setVisibility(View.GONE);
        btnChooseVehicle.setVisibility(View.VISIBLE);
        recyclerLocations.setVisibility(View.GONE);
        btnAddStop.setVisibility(View.GONE);
        edt_Delivery_Description.setVisibility(View.GONE);
        btn_Add_Images.setVisibility(View.GONE);
        linear_Ride_Now.setVisibility(View.GONE);
        imgPin.setVisibility(View.GONE);
        str_pickup_notes = "";
        txtDestinyAddress.setText("");
        txtPickupAddress.setText("");
        str_destination_notes = "";
        location_type = "";
        ClearCreateRideMarkers();
        setPickupLatLong(new LatLng(0, 0));
        setDestinationLatLong(new LatLng(0, 0));
    }


    /**
     * Posts the rider's position, state, ids and vehicle class to the driver-zone endpoint, then
     * passes the parsed reply or the error to jsonObjectCallback. getStateName runs first and
     * waits for the Geocoder on the calling thread.
     */
    public void SendScheduleRequestToDriver(final AppController.JSONObjectCallback jsonObjectCallback) {
        final String StateCode = getStateName();
        // The query values are joined in as they are. StateCode is empty when geocoding finds
        // nothing, so the request then carries "state=" with no value.
        String URL = Support.GetPref(activity, "AccessURL") + "/api/DriverZoneByCoordinates?" +
                "latitude=" + Vars.Static_OBJ.getLatitudeRider()
                + "&longitude=" + Vars.Static_OBJ.getLongitudeRider()
                + "&state=" + StateCode
                + "&riderId=" + Vars.Static_OBJ.getRiderId()
                + "&scheduleId=" + Schedule_ID
                + "&rideId=" + Vars.Static_OBJ.getRideId()
                + "&vehicleClassId=" + Vars.Static_OBJ.getVehicleId();
        JsonObjectRequest jsReq = new JsonObjectRequest(Request.Method.POST, URL, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The occurrence is reported before the caller's onSuccess runs, so it is
                        // sent even if the callback throws.
                        Support.SendOccurrenceToServer(activity, 23, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                        jsonObjectCallback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                jsonObjectCallback.onError(error);
                // This logs the same query without the AccessURL host, so server logs keep only
                // the path and parameters.
                String detail = "URL: " + "/api/DriverZoneByCoordinates?" +
                        "latitude=" + Vars.Static_OBJ.getLatitudeRider()
                        + "&longitude=" + Vars.Static_OBJ.getLongitudeRider()
                        + "&state=" + StateCode
                        + "&riderId=" + Vars.Static_OBJ.getRiderId()
                        + "&scheduleId=" + Schedule_ID
                        + "&rideId=" + Vars.Static_OBJ.getRideId()
                        + "&vehicleClassId=" + Vars.Static_OBJ.getVehicleId()
                        + " || Error: " + Support.GetError(error);
                // Index 2 skips getStackTrace and this method, so the line number reported belongs
                // to the calling frame.
                Support.SendErrorLogToServer(activity, "android/rider/ScheduleAct/SendRequestToDriver", detail
                        , Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // HttpHeaderParser falls back to its default charset when the response names
                    // none.
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    // A bare 0 or 1 body is not a JSON object, so wrap it in one
                    if (jsonString.equals("0")) {
                        jsonString = "{\"Result\": " + 0 + " }";
                    }
                    // Any other body that is not a JSON object, such as "2" or an array, fails in
                    // the JSONObject constructor and reaches the error listener as a ParseError.
                    if (jsonString.equals("1")) {
                        jsonString = "{\"Result\": " + 1 + " }";
                    }
                    return Response.success(new JSONObject(jsonString),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return params;
            }
        };

        // Zero retries means a POST that times out is never resent. After the single attempt the
        // error listener receives a TimeoutError.
        jsReq.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each call goes to the server and is not answered from Volley's cache.
        jsReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsReq);
    }

    /**
     * Returns the acronym of the admin area for the rider's saved coordinates. It returns "" when
     * the geocoder gives no address or throws.
     */
    public String getStateName() {
        String State = "";
        try {
            Geocoder gcd = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
            // Only the first match is requested and used.
            List<Address> addresses = gcd.getFromLocation(Vars.Static_OBJ.getLatitudeRider(), Vars.Static_OBJ.getLongitudeRider(), 1);
            if (addresses.size() > 0) {
                State = Support.GetStateAcronym(addresses.get(0).getAdminArea());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // IOException, raised when the geocoder service or the network is unavailable, is only
            // printed. Other exceptions are also sent to the server log.
            if (!(ex instanceof IOException))
                Support.SendErrorLogToServer(activity, "android/rider/map 15", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        return State;
    }

    /**
     * Checks the stored promo code. When the code is valid, it is sent again with the current ride
     * id attached.
     */
    public void UpdatePromoCodeWithRide() {
        WebServices.IsCouponCodeValid(activity, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<CouponCode>() {
                    }.getType();
                    CouponCode couponCodePojo = gson.fromJson(object.toString(), type);
                    // The ride id is overwritten before the update, so the coupon always binds to
                    // the ride in Vars.Static_OBJ.
                    couponCodePojo.RideId = Vars.Static_OBJ.getRideId();
                    // A reply without a "result" key counts as a valid code. A reply that has the
                    // key leads to no update and no message.
                    if (!object.has("result")) {
                        //VALID CODE
                        WebServices.UpdateCouponCode(activity, couponCodePojo, new AppController.JSONObjectCallback() {
                            @Override
                            public void onSuccess(JSONObject object) {
                                Log.e("UpdateCouponCode", object.toString());
                            }

                            @Override
                            public void onError(VolleyError error) {
                                hideDialog();
                                if (error instanceof TimeoutError) {
                                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                }
                            }
                        });

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Support.SendErrorLogToServer(activity, "android/rider/map", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        }, Vars.Static_OBJ.getPromoCode());
    }


    /**
     * Asks the rider what to do when no driver answered. The "Other vehicle class" button is added
     * only when the database finds nearby drivers of another class. Otherwise the dialog offers
     * just Cancel and Ride later.
     */
    private void showNoDriverAlert(final boolean CancelExpiredRide, final Ride ride) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(activity);

        String msg = "";
        Support.SendOccurrenceToServer(activity, 25, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
        // The vehicle id is turned into a String because the database lookup takes it as text.
        if (!db.Access_Nearest_With_Other_Vehicle_Class(Vars.Static_OBJ.getLatitudeRider(), Vars.Static_OBJ.getLongitudeRider(), Vars.Static_OBJ.getVehicleId() + "").isEmpty()) {
            msg = db.GetLabel("no_driver_available_with_selected_class");
            builder.setPositiveButton(db.GetLabel("Other_Vehicle_Class"), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    ShowFinalCancel = false;
                    Support.SetPref(activity, "Pref_Ride_Id", "");
                    // Check if it had expired
                    if (CancelExpiredRide) {
                        // Set the last ride as the current RideID to reset all visibilities
                        Vars.Static_OBJ.setRideId(ride.RideId);
                    }
                    ClearLastRideWithoutData();
                    dialog.dismiss();
                }
            });
        } else
            msg = db.GetLabel("no_driver_available_for_move_now");


// Add the buttons
        builder.setMessage(msg)
                .setCancelable(false)
                .setNeutralButton(db.GetLabel("Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        ShowFinalCancel = false;
                        ClearLastRideHistory();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(db.GetLabel("Ride_Later"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // The create panel is shown again before the click, so the "ride later" flow
                // starts from the create state.
                SetNestedScrollbarHeight(false);
                RequestingDriver = false;
                relative_Create.setVisibility(View.VISIBLE);
                relative_Waiting.setVisibility(View.GONE);
                btnRideLater.performClick();
                ShowFinalCancel = false;
                dialog.dismiss();
            }
        });
        final_alert = builder.create();
        final_alert.show();
    }


    /**
     * Resets the ride state to none (status 0, open ride 0) and shows the create panel. The local
     * ride history is kept, and the vehicle list opens again.
     */
    public void ClearLastRideWithoutData() {
        Support.SetPref(activity, "hasRide", "false");
        RequestingDriver = false;
        Vars.Static_OBJ.setRideStatus(0L);
        Vars.Static_OBJ.setOpenRideId(0L);
        SetNestedScrollbarHeight(false);
        relative_Create.setVisibility(View.VISIBLE);
        relative_Waiting.setVisibility(View.GONE);
        relative_Accepted.setVisibility(View.GONE);
        Vars.IsFirstMessage = true;
        showVehicleListDialog();
    }

    /**
     * Pickup and destination markers are reused and moved. Stop markers are rebuilt from
     * locationPojos on every call.
     */
    void PrepareRideMarkers() {
        // A coordinate of exactly 0.0 counts as unset. If either value is 0.0 the marker is not
        // placed, so a point on the equator or the prime meridian is skipped.
        if (getPickupLatLong().latitude != 0.0 && getPickupLatLong().longitude != 0.0) {
            // COLOCA EL PUNTO DEL ORIGEN EN EL MAPA
            if (markerPickup == null) {
                markerPickup = mGoogleMap.addMarker(new MarkerOptions()
                        .position(getPickupLatLong())
                        .snippet("")
                        .title("Pickup Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_start_ride)));
            } else {
                markerPickup.setPosition(getPickupLatLong());
            }
            Vars.Static_OBJ.setDefinedAddress(true);
            Vars.Static_OBJ.setAddress(txtPickupAddress.getText().toString());
            markerPickup.setVisible(true);
        }

        if (getDestinationLatLong().latitude != 0.0 && getDestinationLatLong().longitude != 0.0) {
            if (markerDestination == null) {
                markerDestination = mGoogleMap.addMarker(new MarkerOptions()
                        .position(getDestinationLatLong())
                        .snippet("")
                        .title("Destination Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_finish_ride)));
            } else {
                markerDestination.setPosition(getDestinationLatLong());
            }
            Vars.Static_OBJ.setDefinedDestinyAddress(true);
            Vars.Static_OBJ.setAddress2(txtDestinyAddress.getText().toString());
            markerDestination.setVisible(true);
        }
        LatLng latLng;
        // Old stop markers must be removed from the map before the list is replaced. Otherwise
        // they stay drawn with no reference left to remove them.
        for (int S = 0; S < markerStops.size(); S++) {
            markerStops.get(S).remove();
        }
        markerStops = new ArrayList<>();
        for (int s = 0; s < locationPojos.size(); s++) {
            latLng = new LatLng(locationPojos.get(s).Latitude, locationPojos.get(s).Longitude);

            // Titles are 1-based ("Stop 1", "Stop 2", ...). HideStopMarker finds markers by this
            // exact text.
            markerStops.add(
                    mGoogleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .snippet("")
                            .title("Stop " + (s + 1))
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_finish_ride)))
            );
        }

    }

    void HideStopMarker(int Position) {
        for (int s = 0; s < markerStops.size(); s++) {
            // Position is 0-based, so Position 2 hides the marker titled "Stop 3". If no title
            // matches, nothing changes.
            if (markerStops.get(s).getTitle().equals("Stop " + (Position + 1))) {
                markerStops.get(s).setVisible(false);
            }
        }
    }

    /**
     * Takes the ride markers off the map and shows the rider's own marker again.
     */
    void ClearCreateRideMarkers() {
        if (markerPickup != null) {
            markerPickup.setVisible(false);
        }
        if (markerDestination != null) {
            markerDestination.setVisible(false);
        }
        if (markerDestination != null) {
            markerDestination.remove();
        }
        if (markerPickup != null) {
            markerPickup.remove();
        }
        for (int S = 0; S < markerStops.size(); S++) {
            markerStops.get(S).remove();
        }
        markerStops = new ArrayList<>();
        if (markerCurrent != null) {
            markerCurrent.setVisible(true);
        }
    }

    void ShowCurrentLocationMarker() {
        // No marker is drawn until a current latitude has been stored.
        if (Support.GetPref(activity, "CurrentLatitude").isEmpty())
            return;
        if (markerCurrent == null) {
            markerCurrent = mGoogleMap.addMarker(new MarkerOptions().position(GetCurrentLatLong()).snippet(db.GetLabel("Me")).title(db.GetLabel("Current_Position")).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_rider)));
        } else {
            markerCurrent.setPosition(GetCurrentLatLong());
        }
        // The camera follows the rider only while Init is true. Later updates move only the
        // marker.
        if (Init) {
            MoveCamera(GetCurrentLatLong());
        }
    }

    void SetMarkerImage(String flag) {
        // Any flag other than pickup, drop or rider leaves the pin image unchanged.
        switch (flag) {
            case "pickup":
                imgPin.setImageDrawable(activity.getResources().getDrawable(R.mipmap.ic_start_ride));
                break;
            case "drop":
                imgPin.setImageDrawable(activity.getResources().getDrawable(R.mipmap.ic_finish_ride));
                break;
            case "rider":
                imgPin.setImageDrawable(activity.getResources().getDrawable(R.mipmap.ic_rider));
                break;
        }
    }

    /**
     * Get complete Vehicle Class List from server
     */
    public void getListClass(final boolean showVehicleList, final boolean showProgress, final boolean isFirstTime) {


        // When there is no network the method returns before any progress dialog is shown.
        if (Support.IsNetworkNotConnected(activity))
            return;

        showDialog();

        WebServices.AccessVehicleClassList(activity, new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(final JSONArray vehicleList) {
                // The class list is replaced, not merged, on every successful reply.
                VehiclePojo = new ArrayList<>();
                final Gson gson = new Gson();
                final Type listType = new TypeToken<ArrayList<VehicleClass>>() {
                }.getType();
                ArrayList<VehicleClass> vehicleClassesTemp = gson.fromJson(vehicleList.toString(), listType);
                VehiclePojo.addAll(vehicleClassesTemp);
                // Without a saved location the city lookup is skipped, and only a toast is shown.
                if (Support.GetPrefLatLong(activity).latitude != 0 && Support.GetPrefLatLong(activity).longitude != 0) {
                    WebServices.GetCityNameFromLatLong(activity, Support.GetPrefLatLong(activity), new AppController.StringRequestCallback() {
                        @Override
                        public void onSuccess(String response) {
                            if (!response.isEmpty()) {
                                WebServices.AccessLoadingVehicleClassList(activity, response, new AppController.JSONArrayCallback() {
                                    @Override
                                    public void onSuccess(JSONArray response) {
                                        try {
                                            // This parses the outer vehicleList again, not this
                                            // callback's response. Before sorting, VehiclePojo
                                            // holds each class twice.
                                            ArrayList<VehicleClass> vehicleClassesTemp = gson.fromJson(vehicleList.toString(), listType);
                                            VehiclePojo.addAll(vehicleClassesTemp);
                                            /* Set those vehicle that has no access to perform loading the list will appear the first so then we will just show it lower if it has such access*/
                                            for (int i = 0; i < VehiclePojo.size(); i++) {
                                                // Before sorting, the first copy of each class gets
                                                // user loading off. Every later entry gets it on.
                                                if (i < vehicleClassesTemp.size()) {
                                                    //Set the vehicle with user loading as false
                                                    VehiclePojo.get(i).setUserLoading(false);
                                                } else {
                                                    //Set the vehicle with user loading as true
                                                    VehiclePojo.get(i).setUserLoading(true);
                                                }
                                            }

                                            Collections.sort(VehiclePojo, new Comparator<VehicleClass>() {
                                                @Override
                                                public int compare(VehicleClass vehicleClass, VehicleClass t1) {
                                                    // Ids are compared as text, so 10 sorts before 2.
                                                    String x1 = vehicleClass.getVehicleClassId() + "";
                                                    String x2 = t1.getVehicleClassId() + "";
                                                    return x1.compareTo(x2);
                                                }
                                            });
                                            JSONObject objLoadVeh;
                                            for (int i = 0; i < response.length(); i++) {
                                                for (int j = 0; j < VehiclePojo.size(); j++) {
                                                    objLoadVeh = response.getJSONObject(i);
                                                    VehicleClass vhcClass = VehiclePojo.get(j);
                                                    // An entry takes the fare and image only when both
                                                    // the id and the user-loading flag match. One
                                                    // response item can update several entries.
                                                    if (objLoadVeh.getInt("VehicleClassId") == vhcClass.getVehicleClassId()
                                                            && objLoadVeh.getBoolean("UserLoading") == vhcClass.isUserLoading()
                                                            ) {
                                                        vhcClass.setVehicleFare(objLoadVeh.getDouble("VehicleFare"));
                                                        vhcClass.setImageUrl(objLoadVeh.getString("ImageUrl"));
                                                        // For example, VehicleFare 40.0 with a service fee
                                                        // of 5.0 gives a minimum fare of 45.0.
                                                        vhcClass.setMinimumFare(objLoadVeh.getDouble("VehicleFare") + Vars.Static_OBJ.getServiceFee());
                                                        VehiclePojo.set(j, vhcClass);
                                                    }
                                                }
                                            }

                                            hideDialog();
                                            if (showVehicleList) {
                                                showVehicleListDialog();
                                            } else {
                                                UpdateLastState(showProgress, isFirstTime);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        Support.ResetSSLException(activity, error);
                                        if (error instanceof TimeoutError) {
                                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                            hideDialog();
                                        } else {
                                            ShowAlert("100-" + Support.CatchVolleyError(error));
                                        }
                                    }
                                });
                            } else {
                                // With no city name, state restoration still goes ahead. Showing
                                // the list has to wait for a location.
                                if (!showVehicleList) {
                                    UpdateLastState(showProgress, isFirstTime);
                                } else {
                                    Toast.makeText(activity, "getting your current location! Please wait!", Toast.LENGTH_SHORT).show();
                                    hideDialog();
                                }
                            }

                        }

                        @Override
                        public void onError(VolleyError error) {
                            Support.ResetSSLException(activity, error);
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                hideDialog();
                            } else {
                                Toast.makeText(activity, "getting your current location! Please wait!", Toast.LENGTH_SHORT).show();
                                hideDialog();
                            }
                        }
                    });
                } else {
                    hideDialog();
                    Toast.makeText(activity, "Fetching your current location! Please wait!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // The SSL state is reset for every error before the error type is checked.
                Support.ResetSSLException(activity, error);
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideDialog();
                } else {
                    hideDialog();

                }
            }
        });
    }

    /**
     * Not cancelable, so the dialog closes only through Yes, which opens the system location
     * settings, or through No.
     */
    private void buildAlertMessageNoGps() {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setMessage(db.GetLabel("GPS_disabled")).setCancelable(false).setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                dialog.cancel();
            }
        });
        final android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Always applies defaultZoom, so any zoom the user chose is replaced on each call.
     */
    private void MoveCamera(LatLng latLng) {

        cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, defaultZoom);
        mGoogleMap.moveCamera(cameraUpdate);
        mGoogleMap.animateCamera(cameraUpdate);

    }


    /**
     * Reads the last position stored as preference strings, not a live fix.
     */
    private LatLng GetCurrentLatLong() {
        LatLng latLng = new LatLng(Support.StringToDouble(Support.GetPref(activity, "CurrentLatitude")), Support.StringToDouble(Support.GetPref(activity, "CurrentLongitude")));

        return latLng;
    }


    /**
     * The dialog is rebuilt on every call. An existing dialog is dismissed, so the repeated call
     * finds it hidden, clears the field and comes back here to build a new one.
     */
    public void showVehicleListDialog() {

        if (vehicle_list_dialog == null) {

            // A dialog is built only when more than two vehicle classes are loaded. With two or
            // fewer, getListClass is called instead and no dialog is shown here.
            if (!VehiclePojo.isEmpty() && VehiclePojo.size() > 2) {

                vehicle_list_dialog = new Dialog(activity);
                vehicle_list_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                vehicle_list_dialog.setCancelable(true);

                if (vehicle_list_dialog.getWindow() != null) {
                    vehicle_list_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                }

                vehicle_list_dialog.setContentView(R.layout.pop_select_vehicle_update);

                RecyclerView RecyclerVehicle = (RecyclerView) vehicle_list_dialog.findViewById(R.id.recycler_VehicleClass);
                RecyclerVehicle.setLayoutManager(new LinearLayoutManager(activity));
                RecyclerVehicle.setAdapter(new Adapter_Vehicle_Class(activity, this, VehiclePojo));

                vehicle_list_dialog.show();

            } else {
                getListClass(true, false, false);
            }


        } else {

            if (vehicle_list_dialog.isShowing()) {

                vehicle_list_dialog.dismiss();
                showVehicleListDialog();
            } else {

                vehicle_list_dialog = null;
                showVehicleListDialog();

            }

        }


    }

    /**
     * Requires vehicle_list_dialog to be non-null, and position must be a valid index into
     * VehiclePojo, the list given to the dialog's adapter.
     */
    public void onClickVehicleItem(int position) {
        Vars.Static_OBJ.setDefinedVehicle(true);
        Vars.Static_OBJ.setVehicleId(VehiclePojo.get(position).getVehicleClassId());
        Vars.Static_OBJ.setVehicleClassName(VehiclePojo.get(position).getVehicleClassDescription());
        Vehicle_Fare = VehiclePojo.get(position).getVehicleFare();
        Vars.Static_OBJ.setUserLoading(VehiclePojo.get(position).isUserLoading());
        Vars.Static_OBJ.setVehicleFare(Vehicle_Fare);
        updateVehicleClass();
        vehicle_list_dialog.dismiss();
    }

    private void updateVehicleClass() {

        // Until a vehicle is chosen, only the choose button is shown and the address views are
        // left untouched.
        if (Vars.Static_OBJ.getDefinedVehicle() == true) {

            // Refreshes the stored class name from the current list by id. If no entry matches,
            // the name already stored is kept.
            for (int i = 0; i < VehiclePojo.size(); i++) {
                if (Vars.Static_OBJ.getVehicleId() == VehiclePojo.get(i).getVehicleClassId()) {
                    Vars.Static_OBJ.setVehicleClassName(VehiclePojo.get(i).getVehicleClassDescription());
                }
            }
            strUserLoading = "";
            if (Vars.Static_OBJ.isUserLoading()) {
                strUserLoading = " (You need to Load/Unload)";
            } else {
                strUserLoading = " (Driver will HELP to Load/Unload)";
            }
            txtChooseVehicle.setText(db.GetLabel("Vehicle") + " : " + Vars.Static_OBJ.getVehicleClassName() + strUserLoading);
            txtChooseVehicle.setTextColor(Color.parseColor("#000000"));
            txtChooseVehicle.setVisibility(View.VISIBLE);
            btnChooseVehicle.setVisibility(View.GONE);

            // Ride buttons appear only once both addresses are set. Otherwise at most one of the
            // two address rows is switched, and pickup takes precedence.
            if (Vars.Static_OBJ.getDefinedAddress() && Vars.Static_OBJ.getDefinedDestinyAddress()) {
                linear_Ride_Now.setVisibility(View.VISIBLE);
                btnReset.setVisibility(View.VISIBLE);
                btnRide.setVisibility(View.VISIBLE);
                btnRideLater.setVisibility(View.VISIBLE);
            } else {
                if (Vars.Static_OBJ.getDefinedAddress()) {
                    btnPickupAddress.setVisibility(View.GONE);
                    txtPickupAddress.setVisibility(View.VISIBLE);

                } else if (Vars.Static_OBJ.getDefinedDestinyAddress()) {
                    btnDestinyAddress.setVisibility(View.GONE);
                    txtDestinyAddress.setVisibility(View.VISIBLE);
                } else {
                    btnPickupAddress.setVisibility(View.VISIBLE);
                    txtPickupAddress.setVisibility(View.GONE);
                    btnDestinyAddress.setVisibility(View.GONE);
                    txtDestinyAddress.setVisibility(View.GONE);
                }
            }


        } else {
            btnChooseVehicle.setVisibility(View.VISIBLE);
            txtChooseVehicle.setVisibility(View.GONE);
        }

    }



    /**
     * Keeps the host activity for the dialogs, preferences and intents used throughout.
     */
    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
        this.activity = _activity;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // REFRESH results come from the address picker. The type extra selects which point
        // changed, and position is the stop index, defaulting to 0.
        if (requestCode == REFRESH) {

            if (resultCode == Activity.RESULT_OK && data != null) {

                location_type = data.getStringExtra("type");

                position = data.getIntExtra("position", 0);

                // Turned off while the camera is moved here; the delayed task after the switch
                // turns it back on.
                IsAutoMoveActived = false;

                // The "type" extra must be present, because a switch on a null String throws
                // NullPointerException. The "notes" extra must be present too, since isEmpty is
                // called on it in the pickup and destination cases.
                switch (location_type) {

                    case "pickup":
                        if (markerCurrent != null) {
                            markerCurrent.setVisible(false);
                        }
                        btnPickupAddress.setVisibility(View.GONE);

                        if (txtDestinyAddress.getVisibility() == View.GONE) {
                            btnDestinyAddress.setVisibility(View.VISIBLE);
                        }


                        // The add-stop button shows only while the stop list is empty.
                        if (locationPojos.isEmpty()) {
                            btnAddStop.setVisibility(View.VISIBLE);
                        } else {
                            btnAddStop.setVisibility(View.GONE);
                        }


                        setPickupLatLong(new LatLng(data.getDoubleExtra("Latitude", 0), data.getDoubleExtra("Longitude", 0)));


                        str_pickup_notes = data.getStringExtra("notes");

                        Vars.Static_OBJ.setAddressReference(str_pickup_notes);
                        if (!str_pickup_notes.isEmpty()) {

                            txtPickupAddress.setText(data.getStringExtra("place") + " \n" + db.GetLabel("Notes") + ": " + str_pickup_notes);

                        } else {
                            txtPickupAddress.setText(data.getStringExtra("place"));

                        }

                        txtPickupAddress.setVisibility(View.VISIBLE);
                        imgPin.setVisibility(View.VISIBLE);

                        SetMarkerImage("pickup");

                        IsLocationUpdateEnabled = false;

                        MoveCamera(getPickupLatLong());


                        // Ride buttons stay hidden until a destination is chosen; the destination
                        // case shows them.
                        linear_Ride_Now.setVisibility(View.VISIBLE);

                        btnRideLater.setVisibility(View.GONE);
                        btnRide.setVisibility(View.GONE);

                        btnReset.setVisibility(View.VISIBLE);

                        // Markers are rebuilt first so that the pickup marker hidden below exists.
                        // The centre pin image marks the pickup instead while the map is dragged.
                        PrepareRideMarkers();

                        if (markerPickup != null) {
                            markerPickup.setVisible(false);
                        }

                        // Two hints run in sequence. The first appears after 500 ms; 2 s later it
                        // is hidden and the second is shown, so hintCase must by then hold the
                        // first hint.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showHint(imgPin, "If you need a different pickup location:", "1.You can drag map to adjust pickup location", "pickup1");

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        hintCase.hide();

                                        showHint(txtPickupAddress, "If you need a different pickup location:", "2.Tap on the pickup location label on the map", "pickup2");

                                    }
                                }, 2000);

                            }
                        }, 500);


                        break;

                    case "destination":


                        str_destination_notes = data.getStringExtra("notes");

                        setDestinationLatLong(new LatLng(data.getDoubleExtra("Latitude", 0), data.getDoubleExtra("Longitude", 0)));

                        Vars.Static_OBJ.setAddressReference2(str_destination_notes);

                        txtPickupAddress.setVisibility(View.VISIBLE);
                        btnDestinyAddress.setVisibility(View.GONE);
                        txtDestinyAddress.setVisibility(View.VISIBLE);

                        if (!str_destination_notes.isEmpty()) {
                            txtDestinyAddress.setText(data.getStringExtra("place") + " \n" + db.GetLabel("Notes") + ": " + str_destination_notes);
                        } else {
                            txtDestinyAddress.setText(data.getStringExtra("place"));

                        }


                        if (locationPojos.isEmpty()) {
                            btnAddStop.setVisibility(View.VISIBLE);
                        } else {
                            btnAddStop.setVisibility(View.GONE);
                        }


                        btnChooseVehicle.setVisibility(View.VISIBLE);
                        relativeDestination.setVisibility(View.VISIBLE);

                        SetNestedScrollbarHeight(false);

                        edt_Delivery_Description.setVisibility(View.VISIBLE);
                        btn_Add_Images.setVisibility(View.VISIBLE);

                        IsLocationUpdateEnabled = false;

                        SetMarkerImage("drop");

                        MoveCamera(getDestinationLatLong());

                        btnRideLater.setVisibility(View.VISIBLE);
                        btnRide.setVisibility(View.VISIBLE);

                        PrepareRideMarkers();


                        // Here the destination marker gives way to the pin, while the pickup
                        // marker stays visible.
                        if (markerDestination != null) {
                            markerDestination.setVisible(false);
                        }

                        if (markerPickup != null) {
                            markerPickup.setVisible(true);
                        }


                        imgPin.setVisibility(View.VISIBLE);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showHint(imgPin, "If you need a different destination location:", "1.You can drag map to adjust destination location", "destination1");

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        hintCase.hide();

                                        showHint(txtDestinyAddress, "If you need a different destination location:", "2.Tap on the destination location label on the map", "destination2");

                                    }
                                }, 2000);

                            }
                        }, 500);


                        break;


                    case "new stop":

                        // Incremented before HideStopMarker below, while the new stop itself is
                        // appended at the end of locationPojos.
                        position = position + 1;

                        LocationPojo pojo = new LocationPojo();
                        pojo.Address = data.getStringExtra("place");
                        pojo.Latitude = data.getDoubleExtra("Latitude", 0);
                        pojo.Longitude = data.getDoubleExtra("Longitude", 0);
                        pojo.AddressNotes = data.getStringExtra("notes");

                        pojo.ContactName = data.getStringExtra("contact_name");
                        pojo.ContactPhone = data.getStringExtra("contact_phone");
                        pojo.Instructions = data.getStringExtra("instructions");

                        locationPojos.add(pojo);
                        setLocationPojos(locationPojos);
                        location_list_adapter.notifyDataSetChanged();


                        btnAddStop.setVisibility(View.GONE);
                        recyclerLocations.setVisibility(View.VISIBLE);

                        IsLocationUpdateEnabled = false;
                        SetMarkerImage("drop");

                        MoveCamera(new LatLng(pojo.Latitude, pojo.Longitude));
                        PrepareRideMarkers();

                        if (markerPickup != null) {
                            markerPickup.setVisible(true);
                        }


                        if (markerDestination != null) {
                            markerDestination.setVisible(true);
                        }

                        HideStopMarker(position);

                        imgPin.setVisibility(View.VISIBLE);

                        break;


                    case "stop":

                        LocationPojo pojo1 = new LocationPojo();
                        pojo1.Address = data.getStringExtra("place");
                        pojo1.Latitude = data.getDoubleExtra("Latitude", 0);
                        pojo1.Longitude = data.getDoubleExtra("Longitude", 0);
                        pojo1.AddressNotes = data.getStringExtra("notes");

                        pojo1.ContactName = data.getStringExtra("contact_name");
                        pojo1.ContactPhone = data.getStringExtra("contact_phone");
                        pojo1.Instructions = data.getStringExtra("instructions");

                        locationPojos.add(pojo1);
                        setLocationPojos(locationPojos);

                        // Differs from "new stop", which only notifies the existing adapter.
                        prepareLocationRecyclerView();

                        btnAddStop.setVisibility(View.GONE);
                        recyclerLocations.setVisibility(View.VISIBLE);

                        IsLocationUpdateEnabled = false;
                        SetMarkerImage("drop");

                        MoveCamera(new LatLng(pojo1.Latitude, pojo1.Longitude));
                        PrepareRideMarkers();

                        if (markerPickup != null) {
                            markerPickup.setVisible(true);
                        }


                        if (markerDestination != null) {
                            markerDestination.setVisible(true);
                        }

                        HideStopMarker(position);

                        // The stop hint is shown only for the first stop added.
                        if (locationPojos.size() == 1) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showHint(recyclerLocations, "1.You can add more stops by taping +\n2.You can remove locations by swiping left or right", "", "add stop");
                                }
                            }, 500);
                        }

                        imgPin.setVisibility(View.VISIBLE);

                        break;


                    case "update stop":
                        LocationPojo pojo2 = new LocationPojo();
                        pojo2.Address = data.getStringExtra("place");
                        pojo2.Latitude = data.getDoubleExtra("Latitude", 0);
                        pojo2.Longitude = data.getDoubleExtra("Longitude", 0);
                        pojo2.AddressNotes = data.getStringExtra("notes");

                        pojo2.ContactName = data.getStringExtra("contact_name");
                        pojo2.ContactPhone = data.getStringExtra("contact_phone");
                        pojo2.Instructions = data.getStringExtra("instructions");

                        // position must be a valid index into locationPojos, otherwise set throws
                        // IndexOutOfBoundsException.
                        locationPojos.set(position, pojo2);
                        location_list_adapter.notifyItemChanged(position);

                        IsLocationUpdateEnabled = false;
                        SetMarkerImage("drop");

                        MoveCamera(new LatLng(pojo2.Latitude, pojo2.Longitude));
                        PrepareRideMarkers();

                        if (markerPickup != null) {
                            markerPickup.setVisible(true);
                        }

                        if (markerDestination != null) {
                            markerDestination.setVisible(true);
                        }

                        HideStopMarker(position);

                        imgPin.setVisibility(View.VISIBLE);

                        break;


                }


                // Runs after the camera moves above have started, so those moves are made with
                // both flags off.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        IsAutoMoveActived = true;
                        IsLocationUpdateEnabled = true;
                    }
                }, 500);


                txtConfirm.setVisibility(View.VISIBLE);

            } else if (resultCode == 1) {

                if (data != null) {

                    txtConfirm.setVisibility(View.GONE);
                    imgPin.setVisibility(View.GONE);
                    IsAutoMoveActived = false;
                    IsLocationUpdateEnabled = false;

                    location_type = data.getStringExtra("type");

                    position = data.getIntExtra("position", 0);

                    switch (location_type) {

                        case "pickup":
                            btnPickupAddress.setVisibility(View.VISIBLE);
                            txtPickupAddress.setVisibility(View.GONE);
                            break;
                        case "destination":

                            btnDestinyAddress.setVisibility(View.VISIBLE);
                            txtDestinyAddress.setVisibility(View.GONE);

                            break;
                        case "update stop":

                            locationPojos.remove(position);
                            location_list_adapter.notifyItemRemoved(position);

                            // With the last stop gone, the camera falls back to the destination if
                            // its label is shown, otherwise to the pickup.
                            if (locationPojos.isEmpty()) {

                                IsLocationUpdateEnabled = false;

                                if (txtDestinyAddress.getVisibility() == View.VISIBLE) {

                                    MoveCamera(getDestinationLatLong());
                                    location_type = "destination";

                                } else {
                                    //pickup
                                    MoveCamera(getPickupLatLong());
                                    location_type = "pickup";

                                }

                                position = 0;

                                btnAddStop.setVisibility(View.VISIBLE);
                                recyclerLocations.setVisibility(View.GONE);
                                SetNestedScrollbarHeight(true);


                            }
                    }
                }


            }

        } else if (requestCode == 76) {

            if (data != null) {

                imageURLList = (ArrayList<RideImage>) data.getSerializableExtra("images");

            }

            RefreshImages();
            RefreshServerImages();

        } else if (requestCode == PAYMENT_METHOD_CHANGE_RESULT) {

            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the intent must carry the "rider" extra, since data is used here
                // without a null check.
                rider = (Rider) data.getSerializableExtra("rider");

                if (rider.CardNumber != null) {
                    LastCard = rider.CardNumber;
                    cardNumber = rider.CardNumber;
                    month = rider.ExpirationMonth;
                    year = rider.ExpirationYear;
                    cvv = String.valueOf(rider.CVV);

                    // Pads the CVV back to three digits because the int conversion drops leading
                    // zeros. For example, 7 becomes "007" and 42 becomes "042"; four-digit values
                    // are kept as they are.
                    if (cvv.length() == 2) {
                        cvv = "0" + rider.CVV;
                    } else if (cvv.length() == 1) {
                        cvv = "00" + rider.CVV;
                    }
                }

            }

            // Shown whatever the result code, so backing out of the payment screen also returns to
            // the confirmation dialog.
            showConfirmationDialog();
        }


    }


    /**
     * The parameter position is the removed index and shadows the field; this.position is assigned
     * separately below.
     */
    public void onLocationDismiss(int position) {

        locationPojos.remove(position);
        setLocationPojos(locationPojos);
        location_list_adapter.notifyDataSetChanged();

        // Same fallback as removing a stop through the picker: destination if its label is shown,
        // else pickup.
        if (locationPojos.isEmpty()) {

            IsLocationUpdateEnabled = false;

            if (txtDestinyAddress.getVisibility() == View.VISIBLE) {

                MoveCamera(getDestinationLatLong());
                location_type = "destination";

            } else {
//pickup
                MoveCamera(getPickupLatLong());
                location_type = "pickup";

            }

            this.position = 0;

            btnAddStop.setVisibility(View.VISIBLE);
            recyclerLocations.setVisibility(View.GONE);
            SetNestedScrollbarHeight(true);

        } else {

            // focus the previous stop, or the new first one when the first stop was removed
            this.position = Math.max(position - 1, 0);
            IsLocationUpdateEnabled = false;

            // The list is non-empty here and this.position is at most the new last index. For
            // example, removing index 2 of 3 focuses index 1.
            MoveCamera(new LatLng(locationPojos.get(this.position).Latitude, locationPojos.get(this.position).Longitude));
        }

        // Runs for both branches, so the markers and the route reflect the list after removal.
        PrepareRideMarkers();
        prepareRidePolyline(1);

    }

    /**
     * Stores the tapped index and starts the picker with type "new stop"; its answer arrives
     * through the REFRESH branch.
     */
    public void onLocationAdd(int position) {

        this.position = position;

        Intent intent = new Intent(activity, SetAddressActivityMultiLocation.class);
        intent.putExtra("type", "new stop");
        intent.putExtra("position", position);
        startActivityForResult(intent, REFRESH);

    }

    // Remembers the stop index so the REFRESH result can be applied to that stop.
    public void onLocationUpdate(int position) {
        this.position = position;
        Intent i = new Intent(activity, SetAddressActivityMultiLocation.class);
        i.putExtra("type", "update stop");
        // Only non-null fields are sent, so the address screen gets no extra for a missing value.
        if (locationPojos.get(position).Address != null)
            i.putExtra("Address", locationPojos.get(position).Address);
        if (locationPojos.get(position).AddressNotes != null)
            i.putExtra("notes", locationPojos.get(position).AddressNotes);
        if (locationPojos.get(position).ContactName != null)
            i.putExtra("contact_name", locationPojos.get(position).ContactName);
        if (locationPojos.get(position).ContactPhone != null)
            i.putExtra("contact_phone", locationPojos.get(position).ContactPhone);
        if (locationPojos.get(position).Instructions != null)
            i.putExtra("instructions", locationPojos.get(position).Instructions);
        // The index is also passed along so the result can name the stop it edits.
        i.putExtra("position", position);
        startActivityForResult(i, REFRESH);
    }

    private void SetNestedScrollbarHeight(boolean is_enable) {
        if (is_enable) {
            // Enabled: the scroll view sizes to its content with no weight.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
            nestedScroll.setLayoutParams(params);
        } else {
            // Disabled: zero height with weight 3.5, so it takes its weighted share of the parent
            // LinearLayout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.5f);
            nestedScroll.setLayoutParams(params);
        }
    }

    @SuppressWarnings({"all", "deprecation"})
    void EnableMyLocationButton() {
        //Enable the My Location layer if the permission has been granted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            return;
        } else {
            // Before the map is ready this does nothing.
            if (mGoogleMap != null)
                mGoogleMap.setMyLocationEnabled(true);
        }
    }

    @SuppressWarnings({"all", "deprecation"})
    protected void showHint(View targetView, String strTitle, String strMessage, final String type) {
        View targetViewHint = activity.getWindow().getDecorView();
        SimpleHintContentHolder contentHolder = new SimpleHintContentHolder.Builder(activity)
                .setContentTitle(strTitle)
                .setContentText(strMessage)
                .setTitleStyle(R.style.textHeaderStyleHint)
                .setContentStyle(R.style.textContentStyleHint)
                .build();
        hintCase = new HintCase(targetViewHint);
        // Touching the highlighted view does not close the hint.
        hintCase.setCloseOnTouchView(false);
        // Only these three hint types get an OK button that closes the hint.
        if (type.equals("pickup2") || type.equals("add stop") || type.equals("destination2")) {
            SimpleButtonContentHolder contentHolderButton = new SimpleButtonContentHolder.Builder(activity)
                    .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setRules(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT)
                    .setButtonText("OK")
                    .setCloseHintCaseOnClick(true)
                    .setButtonStyle(R.style.buttonStyleHint)
                    .build();
            hintCase.setExtraBlock(contentHolderButton);
        }

        hintCase.setTarget(targetView, new RectangularShape(), false)
                .setShapeAnimators(new RevealRectangularShapeAnimator(), ShapeAnimator.NO_ANIMATOR)
                .setBackgroundColorByResourceId(R.color.colorPrimaryDarkTrans)
                .setHintBlock(contentHolder, new FadeInContentHolderAnimator(), new FadeOutContentHolderAnimator())
                .setOnClosedListener(new HintCase.OnClosedListener() {
                    @Override
                    public void onClosed() {
                        // Closing the "add stop" hint stores IsMapHintShown as "true".
                        if (type.equals("add stop")) {
                            Support.SetPref(activity, "IsMapHintShown", "true");
                        }
                    }
                }).show();
    }

    public void RefreshImages() {
        try {
            // A new adapter is built over the same list on each refresh.
            img_Adapter = new Adapter_Prev_RideImage(this.imageURLList,
                    activity, this, Vars.Static_OBJ.getRideStatus());
            this.recycler_Images.setAdapter(img_Adapter);
            img_Adapter.notifyDataSetChanged();
            this.recycler_Images.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    public void RefreshServerImages() {
        try {
            img_Adapter = new Adapter_Prev_RideImage(this.imageURLList,
                    activity, this, Vars.Static_OBJ.getRideStatus());
            this.recycler_Waiting_Images.setAdapter(img_Adapter);
            img_Adapter.notifyDataSetChanged();
            this.recycler_Waiting_Images.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    public void RemoveImage(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(db.GetLabel("Are_you_sure_you_want_to_delete_this_image"))
                .setCancelable(true)
                .setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty list makes Yes a plain dismiss.
                        if (!imageURLList.isEmpty()) {
                            final String imageId = imageURLList.get(position).getRideImageId();
                            // An id of "0" is removed from the list only, with no server call.
                            if (!imageId.equals("0")) {
                                pDialog.setMessage(db.GetLabel("Loading"));
                                showDialog();
                                WebServices.DeleteRideImage(activity, imageId, new AppController.JSONObjectCallback() {
                                    @Override
                                    public void onSuccess(JSONObject responseObject) {
                                        hideDialog();
                                        // The removal runs after the request returns and uses the
                                        // position captured when the dialog opened.
                                        imageURLList.remove(position);
                                        // Both recyclers are refreshed because they show the same
                                        // list.
                                        RefreshImages();
                                        RefreshServerImages();
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        Support.ResetSSLException(activity, error);
                                        if (error instanceof TimeoutError) {
                                            Support.ShowAlert(activity, db.GetLabel("Connection_Timeout_Try_Again"));
                                            hideDialog();
                                        } else {
                                            hideDialog();
                                            ShowAlert("28-" + Support.CatchVolleyError(error));
                                        }
                                    }
                                });
                            } else {
                                imageURLList.remove(position);
                                RefreshImages();
                                RefreshServerImages();
                            }
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void Create_Pop_Loading() {
        Progress_Dialog = new Dialog(activity, R.style.Transparentprogress);
        Progress_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The loading dialog cannot be dismissed by the user. Only hideDialog closes it.
        Progress_Dialog.setCancelable(false);
        Progress_Dialog.setContentView(R.layout.pop_progress);
    }

    public void showDialog() {
        // Requires Create_Pop_Loading to have run first.
        Progress_Dialog.show();
    }

    public void hideDialog() {
        // Does nothing if the loading dialog was never created or is already hidden.
        if (Progress_Dialog != null) {
            if (Progress_Dialog.isShowing())
                Progress_Dialog.dismiss();
        }
    }

    public void ShowAlert(final String errorMessage) {
        // Requires alertDialog to exist already. An alert that is still showing suppresses the new
        // one rather than stacking a second.
        if (!alertDialog.isShowing()) {
            hideDialog();
            alertBuilder.setTitle(db.GetLabel("Alert"));
            alertBuilder.setMessage(errorMessage);
            // The shared builder gets a new OK handler on every call, bound to this message.
            alertBuilder.setPositiveButton(db.GetLabel("Ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int which) {
                    dialog.dismiss();
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        // Reopens the schedule date picker only when the message equals the
                        // minimum-schedule text, built with the same labels and spacing.
                        if (errorMessage.equals(db.GetLabel("Schedule_Time_must_greater") + " " + Vars.Static_OBJ.getMinimumTimeSetSchedule() + " " +
                                db.GetLabel("hours")) && scheduleDatePickerDialog != null) {
                            scheduleDatePickerDialog.show();
                        }
                    }
                }
            });
            alertDialog = alertBuilder.create();
            alertDialog.show();
        }
    }

    private void download_Image(ImageView imageView, String image_url) {


        // image_url must not be null. An empty URL leaves the view's current image in place.
        if (!image_url.equals("")) {

            Picasso.with(activity)
                    .load(image_url).fit()
                    .into(imageView);
        }
    }

    /**
     * Starting the location updates
     */
    protected void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            // Does nothing until the client connects. onConnected calls this again once it does.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Skipped when no activity is attached, since the permission check needs one.
        if (activity != null) {
            startLocationUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        latLng = new LatLng(currentLatitude, currentLongitude);
        // Coordinates are stored as strings under CurrentLatitude and CurrentLongitude.
        Support.SetPref(activity, "CurrentLatitude", "" + currentLatitude);
        Support.SetPref(activity, "CurrentLongitude", "" + currentLongitude);
        Support.UpdateOnlineStatusToFireBase(activity);
        // The preferences and online status above are updated even before the map is ready.
        if (mGoogleMap != null) {
            if (!Vars.Static_OBJ.getDefinedAddress()) {
                // The marker is created once and then only moved. No marker is drawn or moved
                // while a defined address is set.
                if (markerCurrent == null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng).snippet(db.GetLabel("Me")).title(db.GetLabel("Current_Position")).
                            icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_rider));
                    markerCurrent = mGoogleMap.addMarker(markerOptions);
                } else
                    markerCurrent.setPosition(latLng);
            }
        }
        CenterCurrentLocation(false, false);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    private LatLng getPickupLatLong() {
        // Values are read through string conversion, so they are parsed back to doubles here.
        return new LatLng(Support.StringToDouble("" + Vars.Static_OBJ.getLatitudeRider()),
                Support.StringToDouble("" + Vars.Static_OBJ.getLongitudeRider()));
    }

    private void setPickupLatLong(LatLng point) {
        Vars.Static_OBJ.setLatitudeRider(point.latitude);
        Vars.Static_OBJ.setLongitudeRider(point.longitude);
    }

    private LatLng getDestinationLatLong() {
        return new LatLng(Support.StringToDouble("" + Vars.Static_OBJ.getLatitudeRider2()),
                Support.StringToDouble("" + Vars.Static_OBJ.getLongitudeRider2()));
    }

    private void setDestinationLatLong(LatLng point) {
        Vars.Static_OBJ.setLatitudeRider2(point.latitude);
        Vars.Static_OBJ.setLongitudeRider2(point.longitude);
    }

    private void setLocationPojos(ArrayList<LocationPojo> locationPojos) {
        Vars.Static_OBJ.setLocationPojos(locationPojos);
    }

    private void getLocationPojos() {
        this.locationPojos = Vars.Static_OBJ.getLocationPojos();
    }

    private class FetchUrlService extends AsyncTask<String, Void, String> {
        String type;
        LatLng origin;
        LatLng destination;
        int step;
        int LineColor;
        int status;

        FetchUrlService(int status, String type, int LineColor) {

            this.LineColor = LineColor;
            this.type = type;
            this.status = status;
        }

        FetchUrlService(int status, int LineColor, LatLng origin, LatLng destination, int step) {
            this.LineColor = LineColor;
            this.origin = origin;
            this.destination = destination;
            this.step = step;
            this.status = status;
        }

        @Override
        protected String doInBackground(String... url) {

            // For storing data from web service
            String data = "";

            try {
                // An empty URL skips the download and passes "" on. The parser then fails and
                // yields null.
                if (!url[0].isEmpty())
                    data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
                Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only the three-argument constructor sets a type. Step-based fetches carry a null
            // type and take the segment branch.
            if (type != null && type.equals("running"))
                new ParserTaskService(status, LineColor, type).execute(result);
            else
                new ParserTaskService(status, LineColor, type, origin, destination, step).execute(result);
        }
    }

    private class ParserTaskService extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        /**
         * Both constructors overwrite these defaults.
         */
        int LineColor = Color.BLUE;
        String type = "";
        LatLng origin;
        LatLng destination;
        int step;
        int status;

        ParserTaskService(int status, int LineColor, String type, LatLng origin, LatLng destination, int step) {
            this.LineColor = LineColor;
            this.type = type;
            this.status = status;
            this.origin = origin;
            this.step = step;
            this.destination = destination;
        }

        ParserTaskService(int status, int LineColor, String type) {
            this.LineColor = LineColor;
            this.type = type;
            this.status = status;
        }

        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                DataParser parser = new DataParser();

                // Starts parsing data
                routes = parser.parse(jObject);
            } catch (Exception e) {
                Log.e("ParserTask", e.toString());
                e.printStackTrace();
                Support.SendErrorLogToServer(activity, "android/rider/map", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            return routes;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points;
            // This stays null when result is an empty list, and that is handled as a failed route
            // below.
            PolylineOptions lineOptions = null;
            if (result == null) {
                return;
            }
            // Traversing through all the routes
            for (int i = 0; i < result.size(); i++) {
                points = new ArrayList<>();
                lineOptions = new PolylineOptions();

                // Fetching i-th route
                List<HashMap<String, String>> path = result.get(i);

                // Fetching all the points in i-th route
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);

                    double lat = Support.StringToDouble(point.get("lat"));
                    double lng = Support.StringToDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                // Adding all the points in the route to LineOptions
                lineOptions.addAll(points);
                lineOptions.width(10);
                lineOptions.color(LineColor);

            }

            // Drawing the last route's polyline in the Google Map
            if (lineOptions != null) {
                // Any drawn route resets the failure count. The thresholds at 5 and 10 therefore
                // count consecutive failures across segments.
                retryPolyLineCount = 0;
                if (type != null && type.equals("running")) {
                    if (RunningPolyline != null)
                        RunningPolyline.remove();
                    RunningPolyline = mGoogleMap.addPolyline(lineOptions);
                } else {
                    polylines.add(mGoogleMap.addPolyline(lineOptions));
                    // Draw the next segment only while index step + 2 exists. With 4 points
                    // (indices 0 to 3), step 1 gives 3 > 2 and draws 2 to 3 as step 2; step 2
                    // gives 3 > 3, so the running polyline starts instead.
                    if (allLatLongs.size() - 1 > step + 1)
                        startPolylineService(status, allLatLongs.get(step + 1), allLatLongs.get(step + 2), step + 1);
                    else
                        StartRunningPolyline(status);
                }
            } else {
                // Retries happen only when the result is non-null but holds no routes. A failed
                // download or unparsable JSON returns null and ends at the early return with no
                // retry.
                if (Support.GetPref(activity, "hasRide").equals("true")) {
                    retryPolyLineCount++;
                    // On the fifth failure in a row, the current segment is given up and the chain
                    // moves to the next one. On the tenth, it jumps straight to the running
                    // polyline. Every other count retries the same segment.
                    if (retryPolyLineCount == 5) {
                        if (allLatLongs.size() - 1 > step + 1)
                            startPolylineService(status, allLatLongs.get(step + 1), allLatLongs.get(step + 2), step + 1);
                        else
                            StartRunningPolyline(status);
                    } else if (retryPolyLineCount == 10) {
                        StartRunningPolyline(status);
                    } else {
                        // Index step + 1 must exist to retry segment step to step + 1. Otherwise
                        // only the running polyline is left to draw.
                        if (allLatLongs.size() - 1 > step)
                            startPolylineService(status, allLatLongs.get(step), allLatLongs.get(step + 1), step);
                        else
                            StartRunningPolyline(status);
                    }
                } else
                    clearPolyline();
            }
        }
    }

}
