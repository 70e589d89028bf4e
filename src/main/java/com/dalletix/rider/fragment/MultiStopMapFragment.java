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

/**
 * Multi-stop booking screen. It handles map long-clicks, map readiness, view clicks, location
 * updates and Google API client connection callbacks for one fragment instance.
 */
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
    public static boolean IsBraintreeCalled;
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
    ArrayList<LocationPojo> locationPojos;
    ArrayList<Marker> markerStops;
    LatLng finalLatLng, initLatLng;
    String StrTipPayment, TipRideId;
    ArrayList<LatLng> allLatLongs;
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
    private int currentStep = -1;
    private String currentStepStatus = "";
    private String currentStepId = "";
    private boolean isNoDriverAccepted;
    private ArrayList<Marker> markers;
    Rider rider;
    private Ride ride;
    int retryPolyLineCount = 0;
    boolean RequestingDriver = false;
    boolean IsLocationUpdateEnabled = true;
    String CDriver_ID = "0";
    boolean Init = true;
    /**
     * Base map zoom. onCreateView replaces it with twice the stored "ZoomLevel" preference when
     * that preference is set.
     */
    float defaultZoom = 14;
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
    Polyline RunningPolyline;
    private double mileFare = 0, timeFare = 0, Estimated_Fare = 0, AdjustedAmount = 0;
    int TipType = 0;
    long distance_in_meters, time_in_secs;
    LocationManager locationManager;
    PowerManager.WakeLock wakeLock;
    String State_id = "";
    private ProgressDialog pDialog;
    private String cvv;
    private String LastCard = "";
    private int year;
    private String CalenderEventId = "";
    private AlertDialog alertDialog;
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

        String arr = db.AccessRecurrenceSchedule(curDate);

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

}
