package com.dalletix.rider.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.dalletix.rider.adapter.Adapter_Prev_Image;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Ride;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.model.ScheduleDetail;
import com.dalletix.rider.model.ScheduleImage;
import com.dalletix.rider.model.ScheduleRecurrence;
import com.dalletix.rider.model.ScheduleStatus;
import com.dalletix.rider.model.VehicleClass;
import com.dalletix.rider.util.PlaceAutocompleteAdapter;
import com.dalletix.rider.util.RuntimePermissionsActivity;

import de.hdodenhof.circleimageview.CircleImageView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The activity is its own click listener and receives Google API connection failures. It also
 * receives Braintree cancel, error and nonce callbacks, so those results arrive here rather than
 * through separate objects.
 */
public class ScheduleActivity extends RuntimePermissionsActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, BraintreeCancelListener, BraintreeErrorListener, PaymentMethodNonceCreatedListener {

    /**
     * Request codes for permission and activity results share one dispatch path, so each value
     * (12345, 980, 981, 25, 26) must stay distinct. Otherwise a result cannot be matched to the
     * request that started it.
     */
    public static int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 12345;
    static int ReadWriteCalendar = 980;
    static int ReadWriteCalendarSchedule = 981;

    private ProgressDialog pDialog;
    private Ride ride;

    Toolbar toolbar;
    Adapter_Prev_Image img_Adapter;
    SharedPreferences.OnSharedPreferenceChangeListener listener;


    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;

    TextView txtDriverName,txtVehicleName;
    TextView txtNo,txtModel,txtVehicleNumber;
    CircleImageView imgDriver;
    ImageView imgVehicle;
    String ChoosedDesc;

    ArrayList<ScheduleImage> scheduleImage;
    ArrayList<RideImage> imageURLList;

    DBAdapter db;
    Rider rider;
    ScheduleDetail scheduleDetail;
    String picturePath,RideId,RegisterdDate,SelectedDate;
    Uri imageUri;
    int year,month;
    String currentDateStr, recurrenceDate = "";
    ImageView imgGreen;
    boolean MapRide,isCalendarEvent;

    EditText EdtPromoCode;
    CheckBox ChkAddToCalender;
    TextView BtnApplyPromoCode,TxtRecurrence,TxtVehicle_Class,TxtPromoCode;
    Spinner spinner_Vehicle_Class,spinner_Recurrence;
    Button btn_Save,btn_Cancel,btn_Pay,btn_Create_Schedule,btn_Clear_Schedule;
    RelativeLayout rlCalendar,rlDriver,rlVehicle,relative_Status,relative_MinimalFare;
    LinearLayout linear_Old_Schedule,linear_New_Schedule;
    RecyclerView recycler_Images;
    ImageView img_Vehicle_Class,ImgPromoCode;
    LinearLayout RelativeVehicleClass;
    TextView txt_Add_Image,txt_Status_Value,lblTotalFare1;
    RatingBar ratting_Driver_Rate;

    Dialog vehicle_class_dialog,pick_Dialog,ConfirmationDialog;
    private EditText edtVehicleClass;

    PinEntryEditText pinEntry;
    String StrTypedPin = "",LastCard;
    String cardNumber,cvv;
    String state_id = "";
    boolean IsMobVerified = false;
    int RecSMSCode = 0;

    //braintree
    BraintreeFragment mBraintreeFragment;
    String PaypalChargePrice = "";
    String PaypalChargeType = "Charge";

    private PlaceAutocompleteAdapter mAdapter,mAdapter2;
    private AutoCompleteTextView mAutocompleteView,mAutocompleteView2;
    private EditText txtReferencePickup,txtReferencePickup2;
    private LatLng location;
    private LatLng location2;
    private LatLng Prev_location;
    private LatLng Prev_location2;
    protected GoogleApiClient mGoogleApiClient,mGoogleApiClient2;
    private EditText txtDate;
    private EditText txtTime;
    private EditText txtDescription,txtRecurrenceDate;
    private DatePickerDialog dpd;
    private TimePickerDialog tdp;
    private SimpleDateFormat dateFormatter;

    private TextView lblMileDistance,lblEstimatedTime;

    ArrayList<RideImage> rideImages;
    ArrayList<ScheduleStatus> scheduleStatus;
    ScheduleRecurrence scheduleRecurrence;

    String CSchedule_ID = "",CRider_ID = "",CRideID = "",CDriver_ID = "";
    /**
     * Gallery and camera codes sit beside the permission codes above. A new code must not reuse
     * any of those five numbers.
     */
    int GALLERY_PICTURE=25;
    int CAMERA_REQUEST=26;
    double mile,Estimated_Fare,totalFare;
    long minuteDuration;
    int SelectedVehicleClassId=0;
    String SelectedVehicleClassName="";
    /**
     * This stays null until an event id is stored. Readers must handle null rather than an empty
     * string.
     */
    String CalenderEventId = null;
    /**
     * The base of a Google Distance Matrix request ends at "origins=", so the origin must be
     * appended first. The remaining query parameters follow it.
     */
    String urlDistanteTime = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=";
    /**
     * The id is kept as a string starting at "0". Comparisons must be against "0", not numeric 0.
     */
    String Schedule_ID = "0";
    String ScheduleStatusId = "1";
    ArrayList<String> Vehicle_Name = new ArrayList<>();
    ArrayList<VehicleClass> VehiclePojo = new ArrayList<>();
    /**
     * These three constants differ only by value (0, 1, 2). Any comparison against them relies on
     * no two being equal.
     */
    int Cons_Calculate = 0,Cons_Insert = 1,Cons_Update = 2;
    boolean isUserLoading = true;
    String RPickup="",RDrop="",RVehicle="",From = "List";
    String Type = "0";
    private VehicleClass vehicleClass;
    private String errorMessage = "Internet is not working";
    String cityName;
    String SelectedScheduleDate = "";
    double mileFare=0;
    double TollPrise = 0.0, AdjustedAmount=0.0;

    // Moves focus to the pickup reference field once a pickup place is chosen
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Neither position nor id is read, so picking a suggestion changes only focus. Nothing
            // in this listener stores the chosen place.
            txtReferencePickup.requestFocus();
        }
    };

    // Moves focus to the drop reference field once a drop place is chosen
    private AdapterView.OnItemClickListener mAutocompleteClickListener2
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // This mirrors the pickup listener for the second field. It also ignores the selected
            // item.
            txtReferencePickup2.requestFocus();
        }
    };

}
