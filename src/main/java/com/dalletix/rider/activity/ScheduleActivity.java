/*
 * Lets a rider create, edit, pay for and cancel a scheduled moving ride on one screen. On start it
 * loads the vehicle classes, their fares for the city and the list of schedule statuses, each call
 * made from the success callback of the one before. It then fills the form from an existing ride,
 * a map ride or a stored recurrence. A save runs CalculateDistance, CalculateFare and
 * CalculateFairWithTollPrice, which hand off to IncludingRide or UpdateRide; these save the ride
 * and schedule, upload images in SendImages and lead to payment. Most steps share fields such as
 * location, ride, totalFare and Schedule_ID, and the global app object, so the order of calls
 * matters.
 */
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
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.text.InputType;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;
import com.google.android.gms.location.places.Places;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.squareup.picasso.Picasso;
import java.util.Calendar;
import java.util.Locale;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ArrayAdapter;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.adapter.Adapter_Vehicle_Class;
import com.dalletix.rider.model.SaveSchedule;
import com.dalletix.rider.service.WebServices;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import android.util.Log;
import com.dalletix.rider.model.Pojo_PushNotification;
import com.dalletix.rider.model.Vehicle;
import java.text.ParseException;
import java.util.Date;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.provider.MediaStore;
import com.afollestad.materialcamera.MaterialCamera;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.dalletix.rider.fragment.MultiStopMapFragment;
import com.dalletix.rider.util.CropImage;
import java.io.File;
import java.text.DecimalFormat;
import org.json.JSONException;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.view.inputmethod.InputMethodManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import com.dalletix.rider.chat_module.Pojo_Typing;
import com.dalletix.rider.loc_pojos.Pojo_Ride_Information;
import com.dalletix.rider.service.ResponseListener;
import com.dalletix.rider.service.UploadRideImageService;
import android.content.res.Configuration;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.models.PayPalRequest;
import com.stripe.android.exception.AuthenticationException;
import android.text.Html;
import android.widget.TableRow;
import com.android.volley.VolleyLog;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.easyandroidanimations.library.BounceAnimation;
import com.google.gson.JsonParseException;

/**
 * Routes form clicks, Google API connection failures and the three Braintree callbacks to this
 * activity, so PayPal results arrive as onCancel, onError and onPaymentMethodNonceCreated. It
 * extends RuntimePermissionsActivity, whose onPermissionsGranted callback continues the flows that
 * first need storage, camera or calendar permission.
 */
public class ScheduleActivity extends RuntimePermissionsActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, BraintreeCancelListener, BraintreeErrorListener, PaymentMethodNonceCreatedListener {

    /**
     * Request code sent with the storage and camera permission request in UploadImage;
     * onPermissionsGranted maps it back to PickImage.
     */
    public static int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 12345;
    /**
     * Calendar permission code used when a new schedule is created with the calendar box ticked;
     * when it is granted, onPermissionsGranted runs CalculateDistance with Cons_Insert.
     */
    static int ReadWriteCalendar = 980;
    /**
     * Calendar permission code used by the toolbar calendar icon; when it is granted,
     * onPermissionsGranted runs updateScheduleCalenderStatus with the choice kept in
     * isCalendarEvent.
     */
    static int ReadWriteCalendarSchedule = 981;

    /**
     * One progress dialog shared by every chain of web calls. showProgressDialog and
     * hideProgressDialog check whether it is showing, and ShowAlert also hides it, so one dialog
     * spans a whole chain.
     */
    private ProgressDialog pDialog;
    /**
     * Ride record of the current schedule. CalculateFare replaces it with a new Ride and
     * IncludingRide fills and posts that one. UpdateRide, CancelRide and UpdatePaymentInfoToRide
     * replace it with the server copy before changing it.
     */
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
    /**
     * Delivery description read back from the server in GetRideDetail and shown in txtDescription.
     */
    String ChoosedDesc;

    ArrayList<ScheduleImage> scheduleImage;
    ArrayList<RideImage> imageURLList;

    DBAdapter db;
    Rider rider;
    ScheduleDetail scheduleDetail;
    /**
     * picturePath holds the latest compressed, cropped or saved image file. RideId is the ride id
     * as text. RegisterdDate and SelectedDate come from the server schedule and are sent back
     * unchanged by cancelSchedule, and RegisterdDate also by UpdateRide.
     */
    String picturePath,RideId,RegisterdDate,SelectedDate;
    Uri imageUri;
    /**
     * Card expiry month and year, copied from the rider record in AccessRiderCard or after a
     * payment method change; ConfirmPayment builds the Stripe card from them.
     */
    int year,month;
    /**
     * currentDateStr is the cancel time stamp in yyyy-MM-dd'T'HH:mm:ss. recurrenceDate is the
     * dd-MM-yyyy date picked for a by-day recurrence.
     */
    String currentDateStr, recurrenceDate = "";
    ImageView imgGreen;
    /**
     * MapRide marks a launch from the map screen. isCalendarEvent keeps the rider's add-or-remove
     * choice while the calendar permission request is pending.
     */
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

    /**
     * PIN view in the verification dialog. StrTypedPin copies its text each time a digit is added
     * or removed.
     */
    PinEntryEditText pinEntry;
    /**
     * LastCard holds the full stored card number; the confirmation dialog shows only its last four
     * digits and matches it against card patterns.
     */
    String StrTypedPin = "",LastCard;
    String cardNumber,cvv;
    /**
     * State id from the city fare entry of the selected class; CalculateFairWithTollPrice sends it
     * with the price adjustment request.
     */
    String state_id = "";
    boolean IsMobVerified = false;
    /**
     * Code returned by the SMS endpoint. The typed PIN must equal it as an integer for the phone
     * to be marked as verified.
     */
    int RecSMSCode = 0;

    //braintree
    BraintreeFragment mBraintreeFragment;
    /**
     * Set on the PayPal path of ConfirmPayment to the rounded amount and the charge type.
     */
    String PaypalChargePrice = "";
    String PaypalChargeType = "Charge";

    private PlaceAutocompleteAdapter mAdapter,mAdapter2;
    private AutoCompleteTextView mAutocompleteView,mAutocompleteView2;
    private EditText txtReferencePickup,txtReferencePickup2;
    /**
     * Pickup coordinates. They are set to null when the pickup field loses focus and filled again
     * by FindPickupLocation; CalculateDistance does nothing until both this and location2 are set.
     */
    private LatLng location;
    /**
     * Destination coordinates. They are cleared and filled again the same way, by
     * FindDestinationLocation.
     */
    private LatLng location2;
    /**
     * Pickup point as it was when the ride was loaded or last created. SendImages compares it with
     * location by object identity to tell whether the pickup was replaced since then.
     */
    private LatLng Prev_location;
    /**
     * Destination counterpart of Prev_location, compared the same way in SendImages.
     */
    private LatLng Prev_location2;
    protected GoogleApiClient mGoogleApiClient,mGoogleApiClient2;
    private EditText txtDate;
    private EditText txtTime;
    private EditText txtDescription,txtRecurrenceDate;
    private DatePickerDialog dpd;
    private TimePickerDialog tdp;
    /**
     * dd-MM-yyyy formatter shared by both date pickers and by the next-date calculation for a
     * stored recurrence.
     */
    private SimpleDateFormat dateFormatter;

    private TextView lblMileDistance,lblEstimatedTime;

    ArrayList<RideImage> rideImages;
    /**
     * Status list loaded in AccessPredefinds. GetRideDetail looks up the current status text in
     * it, so it must be loaded before GetRideDetail runs.
     */
    ArrayList<ScheduleStatus> scheduleStatus;
    /**
     * Recurrence passed in the launch intent. When present, its vehicle class, addresses, notes
     * and description prefill a new schedule.
     */
    ScheduleRecurrence scheduleRecurrence;

    /**
     * Ids that CancelRide saves for the cancel push notification. A driver id of 0, empty or
     * "null" means no driver is notified.
     */
    String CSchedule_ID = "",CRider_ID = "",CRideID = "",CDriver_ID = "";
    /**
     * Activity result code for the gallery pick; CAMERA_REQUEST is the code for the camera.
     */
    int GALLERY_PICTURE=25;
    int CAMERA_REQUEST=26;
    /**
     * mile is the route length in miles, Estimated_Fare the amount charged in ConfirmPayment, and
     * totalFare the fare worked out in CalculateFairWithTollPrice.
     */
    double mile,Estimated_Fare,totalFare;
    /**
     * Route time in whole minutes from the distance matrix. It sets the minute charge, the
     * assistant charge and the length of the price adjustment window.
     */
    long minuteDuration;
    /**
     * Selected vehicle class id. A value of 0 means no class is chosen, and CalculateFare then
     * hides the fare and stops.
     */
    int SelectedVehicleClassId=0;
    String SelectedVehicleClassName="";
    /**
     * Calendar event id of this schedule. The server can return the text "null", so the checks
     * test for both null and that string.
     */
    String CalenderEventId = null;
    /**
     * Distance matrix URL. CalculateDistance rebuilds it from this base each time before adding
     * the origin, the destination and the key.
     */
    String urlDistanteTime = Vars.GoogleApiUrl + "/maps/api/distancematrix/json?origins=";
    /**
     * Schedule id as text. It stays "0" until CreateSchedule or UpdateSchedule returns an id, and
     * a new schedule is sent with that value.
     */
    String Schedule_ID = "0";
    /**
     * Status of the loaded schedule, read in GetRideDetail. It decides which buttons show and
     * which fields can be edited, and it is passed to the image adapter.
     */
    String ScheduleStatusId = "1";
    ArrayList<String> Vehicle_Name = new ArrayList<>();
    /**
     * Vehicle classes, each listed twice: once with user loading off and once with it on. Fares
     * for both copies are filled per city. The class dialog, the spinner and onClickVehicleItem
     * all use positions in this list.
     */
    ArrayList<VehicleClass> VehiclePojo = new ArrayList<>();
    /**
     * Source codes for CalculateDistance and CalculateFare. Cons_Calculate only shows the fare,
     * Cons_Insert ends in IncludingRide and Cons_Update ends in UpdateRide. GetRideDetail passes
     * -1, which stops once the distance is shown.
     */
    int Cons_Calculate = 0,Cons_Insert = 1,Cons_Update = 2;
    /**
     * Loading flag of the selected class. Together with SelectedVehicleClassId it picks one of the
     * two copies of a class in VehiclePojo when city fares are matched.
     */
    boolean isUserLoading = true;
    /**
     * RPickup, RDrop and RVehicle prefill the form on a map launch. From records which screen
     * opened this one and changes back navigation and the status 7 and 9 steps in GetRideDetail.
     */
    String RPickup="",RDrop="",RVehicle="",From = "List";
    /**
     * Schedule type from the intent; UpdateScheduleState replaces it with the value from the
     * status preference.
     */
    String Type = "0";
    private VehicleClass vehicleClass;
    /**
     * Message for the next ShowAlert call. ShowAlert clears it after showing, so each alert needs
     * a new message.
     */
    private String errorMessage = "Internet is not working";
    String cityName;
    /**
     * Date built by the two pickers. The date picker writes dd-MM-yyyy here and the time picker
     * appends the time before the text is copied to txtDate.
     */
    String SelectedScheduleDate = "";
    /**
     * Per-mile rate of the selected class in the pickup city, set in CalculateFare. The mile
     * charge is this rate times mile.
     */
    double mileFare=0;
    /**
     * TollPrise is the total toll cash value for the route. AdjustedAmount is the time-based price
     * adjustment from CalculateFairWithTollPrice; the confirmation dialog shows it as a special
     * discount line when it is not zero.
     */
    double TollPrise = 0.0, AdjustedAmount=0.0;

    // Moves focus to the pickup reference field once a pickup place is chosen
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            txtReferencePickup.requestFocus();
        }
    };

    // Moves focus to the drop reference field once a drop place is chosen
    private AdapterView.OnItemClickListener mAutocompleteClickListener2
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            txtReferencePickup2.requestFocus();
        }
    };

	/**
	 * Builds the form, labels each view from the local label table, sets up the pickers and
	 * listeners, reads the launch mode from the intent and starts AccessPredefinds. If payment is
	 * not configured it closes the screen with result 1, but only after all of that setup,
	 * including the first web call, has started.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);
		Vars.Static_OBJ = (AppController) getApplicationContext();
		Support.GetStaticValues(ScheduleActivity.this);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		try {
			// The label database is opened first because every visible text below is read through
			// db.GetLabel. A failure is sent to the error log and setup goes on.
			db = new DBAdapter(this.getApplicationContext(), this
					.getApplicationContext().getFilesDir().getAbsolutePath());
			db.prepareDatabase();
		} catch (Exception e) {
			Support.SendErrorLogToServer(getApplicationContext(),
					"android/rider/ScheduleActivity", e,
					Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		// errorMessage gets its localized default now that the label table is open.
		errorMessage = db.GetLabel("Internet_is_not_working");
		TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_Title);
		ImageView imgNotification = (ImageView) toolbar
				.findViewById(R.id.img_Notification);
		txtTitle.setText(db.GetLabel("Schedule"));
		TextView TxtUnReadNotificationCount = (TextView) toolbar
				.findViewById(R.id.TxtUnReadNotificationCount);
		// The badge shows the global unread notification count and is hidden when the count is
		// zero.
		if (Vars.NotificationUnreadCount == 0) {
			TxtUnReadNotificationCount.setVisibility(View.GONE);
		} else {
			TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
			TxtUnReadNotificationCount
					.setText(Vars.NotificationUnreadCount + "");
		}
		// Sets the last activity to Notification before leaving, so the notification screen knows
		// where it was opened from.
		imgNotification.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Vars.Static_OBJ.setLastActivity("Notification");
				Support.RedirectIntoNotification(ScheduleActivity.this);
			}
		});
		rlCalendar = (RelativeLayout) toolbar.findViewById(R.id.rlCalendar);
		imgGreen = (ImageView) toolbar.findViewById(R.id.imgGreen);
		// The green mark on the calendar icon shows that the schedule has a calendar event. When
		// the mark is invisible the tap offers to add an event; when it is visible the tap offers
		// to remove it.
		rlCalendar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imgGreen.getVisibility() == View.INVISIBLE) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ScheduleActivity.this);
					builder.setMessage(
							db.GetLabel("Add_Schedule_into_Calender") + "?")
							.setCancelable(false)
							.setPositiveButton(db.GetLabel("Yes"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
											// The choice is stored in a field because the answer
											// arrives later, in onPermissionsGranted, which passes
											// it to updateScheduleCalenderStatus.
											isCalendarEvent = true;
											ScheduleActivity.super.requestAppPermissions(new String[] {
													Manifest.permission.WRITE_CALENDAR,
													Manifest.permission.READ_CALENDAR },
													ReadWriteCalendarSchedule);
										}
									})
							.setNegativeButton(db.GetLabel("No"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ScheduleActivity.this);
					String Remove_Schedule_from_Calendar = db
							.GetLabel("Remove_Schedule_from_Calendar");
					// Falls back to an English question when the label table has no text for this
					// key.
					if (Remove_Schedule_from_Calendar.isEmpty()) {
						Remove_Schedule_from_Calendar = "Do you want to remove this schedule from calendar?";
					}
					builder.setMessage(Remove_Schedule_from_Calendar + "?")
							.setCancelable(false)
							.setPositiveButton(db.GetLabel("Yes"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
											isCalendarEvent = false;
											ScheduleActivity.super.requestAppPermissions(new String[] {
													Manifest.permission.WRITE_CALENDAR,
													Manifest.permission.READ_CALENDAR },
													ReadWriteCalendarSchedule);
										}
									})
							.setNegativeButton(db.GetLabel("No"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		// The toolbar becomes the action bar, and its navigation icon calls onBackPressed so the
		// notification routing there also applies.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		// The dialog cannot be cancelled, so it stays up until hideProgressDialog or ShowAlert
		// closes it.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(db.GetLabel("Loading") + "...");
		pDialog.setCancelable(false);
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(db.GetLabel("Alert"));
		alertBuilder = new AlertDialog.Builder(this);
		imgDriver = (CircleImageView) findViewById(R.id.imgDriver);
		txtDriverName = (TextView) findViewById(R.id.txtDriverName);
		txtModel = (TextView) findViewById(R.id.txtModel);
		txtModel.setText(db.GetLabel("model"));
		txtNo = (TextView) findViewById(R.id.txtNo);
		txtNo.setText(db.GetLabel("Plate"));
		txtVehicleNumber = (TextView) findViewById(R.id.txtVehicleNumber);
		txtVehicleName = (TextView) findViewById(R.id.txtVehicleName);
		ratting_Driver_Rate = (RatingBar) findViewById(R.id.ratting_Driver_Rate);
		imgVehicle = (ImageView) findViewById(R.id.imgVehicle);
		rlDriver = (RelativeLayout) findViewById(R.id.rlDriver);
		rlVehicle = (RelativeLayout) findViewById(R.id.rlVehicle);
		TxtRecurrence = (TextView) findViewById(R.id.TxtRecurrence);
		TxtRecurrence.setText(db.GetLabel("Recurrence"));
		txtRecurrenceDate = (EditText) findViewById(R.id.txtRecurrenceDate);
		edtVehicleClass = (EditText) findViewById(R.id.edtVehicleClass);
		edtVehicleClass.setHint(db.GetLabel("Vehicle_Class"));
		if (!db.GetLabel("set_recurrence_date").isEmpty())
			txtRecurrenceDate.setHint(db.GetLabel("set_recurrence_date"));
		else
			txtRecurrenceDate.setHint("Set Recurrence Date");
		// No keyboard input; only the recurrence date picker fills this field.
		txtRecurrenceDate.setInputType(InputType.TYPE_NULL);
		txtRecurrenceDate.setFocusableInTouchMode(false);
		spinner_Recurrence = (Spinner) findViewById(R.id.spinner_Recurrence);
		ChkAddToCalender = (CheckBox) findViewById(R.id.ChkAddToCalender);
		ChkAddToCalender.setText(db.GetLabel("Add_Schedule_into_Calender"));
		lblTotalFare1 = (TextView) findViewById(R.id.lblTotalFare1);
		btn_Create_Schedule = (Button) findViewById(R.id.btn_Create_Schedule);
		btn_Create_Schedule.setText(db.GetLabel("Create_Schedule"));
		btn_Clear_Schedule = (Button) findViewById(R.id.btn_Clear_Schedule);
		btn_Clear_Schedule.setText(db.GetLabel("Reset"));
		btn_Save = (Button) findViewById(R.id.btn_Save);
		btn_Save.setText(db.GetLabel("Save"));
		btn_Pay = (Button) findViewById(R.id.btn_Pay);
		btn_Pay.setText(db.GetLabel("Pay"));
		btn_Cancel = (Button) findViewById(R.id.btn_Cancel);
		btn_Cancel.setText(db.GetLabel("Cancel"));

		linear_New_Schedule = (LinearLayout) findViewById(R.id.linear_New_Schedule);
		linear_Old_Schedule = (LinearLayout) findViewById(R.id.linear_Old_Schedule);

		// Starts empty. FetchImages replaces the list with the ride's stored images, and camera or
		// gallery results add to it.
		imageURLList = new ArrayList<RideImage>();
		// The first adapter gets status "1". RefreshImages builds a new one each time, so later
		// adapters get the status loaded by GetRideDetail.
		img_Adapter = new Adapter_Prev_Image(imageURLList, ScheduleStatusId,
				this);
		recycler_Images = (RecyclerView) findViewById(R.id.recycler_Images);
		LinearLayoutManager mLayoutManager3 = new LinearLayoutManager(this,
				OrientationHelper.HORIZONTAL, false);
		recycler_Images.setLayoutManager(mLayoutManager3);
		recycler_Images.setItemAnimator(new DefaultItemAnimator());
		recycler_Images.setAdapter(img_Adapter);
		// Two Places clients, auto-managed with ids 0 and 1, back the pickup and destination
		// suggestion adapters. Both must be released in onDestroy.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, 0, this).addApi(Places.GEO_DATA_API)
				.build();
		mAutocompleteView = (AutoCompleteTextView) findViewById(R.id.autocomplete_places);
		mAutocompleteView.setHint(db.GetLabel("Enter_Pickup_Location"));
		mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);
		mAdapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient, null);
		mAutocompleteView.setAdapter(mAdapter);

		mGoogleApiClient2 = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, 1, this).addApi(Places.GEO_DATA_API)
				.build();
		mAutocompleteView2 = (AutoCompleteTextView) findViewById(R.id.autocomplete_places2);
		mAutocompleteView2.setHint(db.GetLabel("Enter_Destination"));
		mAutocompleteView2.setOnItemClickListener(mAutocompleteClickListener2);
		mAdapter2 = new PlaceAutocompleteAdapter(this, mGoogleApiClient2, null);
		mAutocompleteView2.setAdapter(mAdapter2);

		// Losing focus clears location so that FindPickupLocation geocodes the current text again.
		// Every focus change, gained or lost, also sends an SMS code while the phone is not yet
		// verified.
		mAutocompleteView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					location = null;
					FindPickupLocation();
				}
				if (!Support.GetPref(getApplicationContext(),
						"IsMobileVerified").equals("true")) {
					SendSMSCode("" + Vars.Static_OBJ.getCellPhone(), false);
				}
			}
		});
		// Losing focus clears location2 and geocodes the destination text again.
		mAutocompleteView2
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							location2 = null;
							FindDestinationLocation();
						}
					}
				});
		relative_Status = (RelativeLayout) findViewById(R.id.relative_Status);
		TxtVehicle_Class = (TextView) findViewById(R.id.TxtVehicle_Class);
		TxtVehicle_Class.setText(db.GetLabel("Vehicle_Class"));
		txt_Status_Value = (TextView) findViewById(R.id.txt_Status_Value);
		relative_MinimalFare = (RelativeLayout) findViewById(R.id.relative_MinimalFare);
		img_Vehicle_Class = (ImageView) findViewById(R.id.img_Vehicle_Class);
		RelativeVehicleClass = (LinearLayout) findViewById(R.id.RelativeVehicleClass);
		spinner_Vehicle_Class = (Spinner) findViewById(R.id.spinner_Vehicle_Class);
		txt_Add_Image = (TextView) findViewById(R.id.txt_Add_Image);
		txt_Add_Image.setText(db.GetLabel("Add_Image"));
		txtReferencePickup = (EditText) findViewById(R.id.txtReferencePickup);
		txtReferencePickup.setHint(db.GetLabel("Enter_Pickup_Notes"));
		txtReferencePickup2 = (EditText) findViewById(R.id.txtReferencePickup2);
		txtReferencePickup2.setHint(db.GetLabel("Enter_Destination_Notes"));
		lblMileDistance = (TextView) findViewById(R.id.lblMileDistance);
		lblEstimatedTime = (TextView) findViewById(R.id.lblEstimatedTime);
		txtDate = (EditText) findViewById(R.id.txtDate);
		txtDate.setHint(db.GetLabel("Arrival_Date_Time"));
		// Read-only field. A tap opens the date picker and then the time picker, which writes the
		// final text.
		txtDate.setInputType(InputType.TYPE_NULL);
		txtDate.setFocusableInTouchMode(false);
		((TextView) findViewById(R.id.txt_MinimalFare))
				.setText(db.GetLabel("Minimal_Fare"));
		((TextView) findViewById(R.id.txt_Status_Name)).setText(db
				.GetLabel("Status: "));
		((TextView) findViewById(R.id.txt_Estimated)).setText(db
				.GetLabel("Estimated_time") + ": ");
		((TextView) findViewById(R.id.txt_Distance)).setText(db
				.GetLabel("Distance") + ": ");
		txtTime = (EditText) findViewById(R.id.txtTime);
		txtTime.setHint(db.GetLabel("Arrival_Time"));
		txtTime.setInputType(InputType.TYPE_NULL);
		txtTime.setFocusableInTouchMode(false);
		txtTime.setVisibility(View.GONE);
		btn_Create_Schedule.setOnClickListener(this);
		btn_Clear_Schedule.setOnClickListener(this);
		btn_Save.setOnClickListener(this);
		btn_Pay.setOnClickListener(this);
		btn_Cancel.setOnClickListener(this);
		imgVehicle.setOnClickListener(this);

		txtDescription = (EditText) findViewById(R.id.txtDescription);
		txtDescription.setHint(db.GetLabel("Tell_us_what_moving"));
		txtDescription.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		txtDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtReferencePickup.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		txtReferencePickup.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		txtReferencePickup2.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		txtReferencePickup2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mAutocompleteView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		mAutocompleteView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mAutocompleteView2.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		mAutocompleteView2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// Pickers start at now plus 8 hours 5 minutes
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.add(Calendar.HOUR, 8);
		newCalendar.add(Calendar.MINUTE, 5);
		// Date part of the text in txtDate. CalculateFairWithTollPrice, UpdateRide, IncludingRide
		// and updateScheduleCalenderStatus parse txtDate back with dd-MM-yyyy hh:mm a.
		dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		// Picking a date stores only the date part in SelectedScheduleDate, then opens the time
		// picker to finish the value.
		dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int month,
					int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, month, dayOfMonth);
				SelectedScheduleDate = dateFormatter.format(newDate.getTime());
				tdp.show();
			}

		}, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),
				newCalendar.get(Calendar.DAY_OF_MONTH));

		tdp = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int min) {
						// Append the time in 12-hour "hh:mm AM/PM" form
						String Am_Pm = "AM";
						// Examples: 13:05 becomes 01:05 PM and 00:30 becomes 12:30 AM. For 12:00,
						// hour 12 drops to 0, which then prints as 12, giving 12:00 PM.
						if (hour < 12) {
							Am_Pm = "AM";
						} else {
							Am_Pm = "PM";
							hour = hour - 12;
						}
						// Adds two leading zeros and keeps the last two characters, so 7 becomes
						// 07 and 11 stays 11. Minutes are padded the same way.
						String Hours = "00" + ((hour == 0) ? 12 : hour);
						Hours = Hours.substring(Hours.length() - 2,
								Hours.length());
						String Minutes = "00" + min;
						Minutes = Minutes.substring(Minutes.length() - 2,
								Minutes.length());
						SelectedScheduleDate = SelectedScheduleDate + " "
								+ Hours + ":" + Minutes + " " + Am_Pm;
						txtDate.setText(SelectedScheduleDate);
					}
				}, newCalendar.get(Calendar.HOUR_OF_DAY),
				newCalendar.get(Calendar.MINUTE), false);

		// Hides the keyboard first so the picker is not covered by it.
		txtDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Support.hideKeyboard(ScheduleActivity.this);
				dpd.show();
			}
		});

		txtTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				tdp.show();
			}
		});

		// The recurrence picker opens at today's date and only fills txtRecurrenceDate.
		// UpdatePaymentInfoToRide reads that field when it stores a by-day recurrence.
		txtRecurrenceDate.setOnClickListener(new OnClickListener() {
			@Override

			public void onClick(View v) {
				Support.hideKeyboard(ScheduleActivity.this);
				Calendar c = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						ScheduleActivity.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear,
										  int dayOfMonth) {
						Calendar newDate = Calendar.getInstance();
						newDate.set(year, monthOfYear, dayOfMonth);
						System.currentTimeMillis();
						recurrenceDate = dateFormatter.format(newDate.getTime());
						txtRecurrenceDate.setText(recurrenceDate);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

		txt_Add_Image.setOnClickListener(this);
		edtVehicleClass.setOnClickListener(this);
		// Spinner path for choosing a class. Position 0 clears the choice and hides the fare; any
		// other position loads the class image, stores id and name, and recalculates distance and
		// fare.
		spinner_Vehicle_Class
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (position != 0) {
							Picasso.with(getApplicationContext())
									.load(Support.GetPref(getApplicationContext(), "AccessURL")
											+ VehiclePojo.get(position)
													.getImageUrl()).fit()
									.into(img_Vehicle_Class);
							RelativeVehicleClass.setVisibility(View.VISIBLE);
							SelectedVehicleClassId = VehiclePojo.get(position)
									.getVehicleClassId();
							SelectedVehicleClassName = VehiclePojo.get(position)
									.getVehicleClassDescription();
							CalculateDistance(Cons_Calculate);
						} else {
							relative_MinimalFare.setVisibility(View.GONE);
							SelectedVehicleClassId = 0;
							SelectedVehicleClassName = "";
							RelativeVehicleClass.setVisibility(View.GONE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		// The screen starts in new-schedule mode; GetRideDetail switches to the existing-schedule
		// layout when a ride is loaded.
		relative_MinimalFare.setVisibility(View.GONE);
		relative_Status.setVisibility(View.GONE);
		linear_New_Schedule.setVisibility(View.VISIBLE);
		linear_Old_Schedule.setVisibility(View.GONE);
		// The intent carries one of four launch modes, checked in this order: an existing ride and
		// schedule; a map ride with pickup, drop and class; a calendar event id; or a stored
		// recurrence. Only the first key that matches is read.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("rideid")) {
				RideId = extras.getString("rideid");
				Schedule_ID = extras.getString("scheduleid");
				From = extras.getString("from");
				Type = extras.getString("type");
			} else if (extras.containsKey("pickup")) {
				RideId = extras.getString("MapRideId");
				RPickup = extras.getString("pickup");
				RDrop = extras.getString("drop");
				RVehicle = extras.getString("vehicle");
				MapRide = true;
			} else if (extras.containsKey("CalenderEventId")) {
				CalenderEventId = extras.getString("CalenderEventId");
			} else if (extras.containsKey("recurrence")) {
				scheduleRecurrence = (ScheduleRecurrence) extras
						.getSerializable("recurrence");
			}
		}

		// Starts the loading chain, which ends by filling the form for the chosen launch mode.
		prepareRecurrenceSpinner();
		AccessPredefinds();
		// Runs the load again when another part of the app writes Pref_ScheduleStatus. The
		// listener is registered in onResume and removed in onPause.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				if (key.equals("Pref_ScheduleStatus")) {
					UpdateScheduleState();
				}
			}
		};
		// Without a configured payment method the screen closes at once and returns result 1 to
		// the caller.
		if (!Support.GetPref(getApplicationContext(), "IsPaymentConfigured")
				.equals("true")) {
			Toast.makeText(getApplicationContext(),
					db.GetLabel("Please_configure_payment_method"),
					Toast.LENGTH_SHORT).show();
			setResult(1, new Intent());
			finish();
		}
	}


	/**
	 * Reloads vehicle classes and their city fares, then reopens the picker. It replaces the
	 * contents of VehiclePojo.
	 */
	public void getListClass() {
		// Does nothing while there is no network.
		if (Support.IsNetworkNotConnected(this))
			return;
		WebServices.AccessVehicleClassList(this, new AppController.JSONArrayCallback() {
			@Override
			public void onSuccess(JSONArray VehicleResult) {

				// The class list is parsed twice into separate objects so that each class appears
				// once with user loading off and once with it on, and the two copies do not share
				// state. For three classes from the server the list holds six entries: the first
				// three marked false, the next three true.
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<VehicleClass>>() {
				}.getType();
				ArrayList<VehicleClass> normalClass = gson.fromJson(VehicleResult.toString(), listType);
				VehiclePojo.clear();
				VehiclePojo.addAll(normalClass);

				ArrayList<VehicleClass> loadingClass = gson.fromJson(VehicleResult.toString(), listType);
				VehiclePojo.addAll(loadingClass);
				for (int i = 0; i < VehiclePojo.size(); i++) {
					if (i < normalClass.size())
						VehiclePojo.get(i).setUserLoading(false);
					else
						VehiclePojo.get(i).setUserLoading(true);
				}

				// Sorts by the id written as text, so 10 comes before 2. The sort is stable, so
				// for each id the copy with loading off stays ahead of the copy with loading on.
				Collections.sort(VehiclePojo,
						new Comparator<VehicleClass>() {
							@Override
							public int compare(VehicleClass I1, VehicleClass I2) {
								// ascending order
								return ("" + I1.getVehicleClassId()).compareTo("" + I2.getVehicleClassId());
							}
						});

				// Uses the typed pickup when the field has text, otherwise the location saved in
				// preferences, to find the city whose fares apply.
				LatLng location = (!mAutocompleteView.getText().toString().isEmpty()) ? ScheduleActivity.this.location : Support.GetPrefLatLong(ScheduleActivity.this);
				WebServices.GetCityNameFromLatLong(ScheduleActivity.this, location, new AppController.StringRequestCallback() {
					@Override
					public void onSuccess(String cityName) {
						WebServices.AccessLoadingVehicleClassList(ScheduleActivity.this, cityName, new AppController.JSONArrayCallback() {
							@Override
							public void onSuccess(JSONArray vehicleResult) {
								try {
									// Copies each city fare to the entry with the same class id
									// and loading flag. The minimum fare is that fare plus the
									// global service fee: a fare of 40 with a service fee of 5
									// gives 45.
									for (int j = 0; j < vehicleResult.length(); j++) {
										for (int i = 0; i < VehiclePojo.size(); i++) {
											JSONObject jsonObject = vehicleResult.getJSONObject(j);
											VehicleClass vehicleClass = VehiclePojo.get(i);
											if (jsonObject.getInt("VehicleClassId") == vehicleClass.getVehicleClassId() && jsonObject.getBoolean("UserLoading") == vehicleClass.isUserLoading()) {
												vehicleClass.setVehicleFare(jsonObject.getDouble("VehicleFare"));
												vehicleClass.setMinimumFare(jsonObject.getDouble("VehicleFare") + Vars.Static_OBJ.getServiceFee());
												VehiclePojo.set(i, vehicleClass);
											}
										}
									}
									// Opens the class dialog again now that the fares are filled.
									hideProgressDialog();
									showVehicleListDialog();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onError(VolleyError error) {
								Support.ResetSSLException(getApplicationContext(), error);
								if (error instanceof TimeoutError) {
									Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
									hideProgressDialog();
								} else {
									errorMessage = Support.CatchVolleyError(error);
									ShowAlert();
								}
							}
						});
					}

					@Override
					public void onError(VolleyError error) {
						Support.ResetSSLException(getApplicationContext(), error);
						if (error instanceof TimeoutError) {
							Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
							hideProgressDialog();
						} else {
							Toast.makeText(ScheduleActivity.this, "getting your current location! Please wait!", Toast.LENGTH_SHORT).show();
							hideProgressDialog();
						}
					}
				});
			}

			@Override
			public void onError(VolleyError error) {
				Support.ResetSSLException(getApplicationContext(), error);
				if (error instanceof TimeoutError) {
					Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
					hideProgressDialog();
				} else {
					hideProgressDialog();
				}
			}
		});
	}

	/**
	 * Always builds the class dialog anew: an open one is dismissed, a closed one is dropped, and
	 * the method calls itself with the field set to null. With fewer than four entries, meaning
	 * fewer than two classes after doubling, it loads the list first; getListClass calls back here
	 * when the fares arrive.
	 */
	public void showVehicleListDialog() {
		if (vehicle_class_dialog == null) {

			if (VehiclePojo.isEmpty() || VehiclePojo.size() < 4) {
				showProgressDialog();
				getListClass();

			} else {
				vehicle_class_dialog = new Dialog(this);
				vehicle_class_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				vehicle_class_dialog.setCancelable(true);
				vehicle_class_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				vehicle_class_dialog.setContentView(R.layout.pop_select_vehicle_update);

				RecyclerView recyclerView = (RecyclerView) vehicle_class_dialog.findViewById(R.id.recycler_VehicleClass);
				recyclerView.setLayoutManager(new LinearLayoutManager(this));
				// The rows are built straight from VehiclePojo, so a row position is an index into
				// that list.
				recyclerView.setAdapter(new Adapter_Vehicle_Class(ScheduleActivity.this, VehiclePojo));

				vehicle_class_dialog.show();

			}
		} else {
			if (vehicle_class_dialog.isShowing()) {
				vehicle_class_dialog.dismiss();
				showVehicleListDialog();
			} else {
				vehicle_class_dialog = null;
				showVehicleListDialog();
			}
		}
	}

	/**
	 * Applies the class at a VehiclePojo index. It stores the id, name and loading flag, shows the
	 * name with a loading note, closes the dialog and recalculates distance and fare. The loading
	 * flag decides which of the two copies of a class the later fare lookups match.
	 */
	public void onClickVehicleItem(int position) {
		SelectedVehicleClassId = VehiclePojo.get(position).getVehicleClassId();
		SelectedVehicleClassName = VehiclePojo.get(position).getVehicleClassDescription();
		isUserLoading = VehiclePojo.get(position).isUserLoading();
		String isLoading = (isUserLoading) ? " (You need to Load/Unload)" : " (Driver will HELP to Load/Unload)";
		edtVehicleClass.setText(SelectedVehicleClassName + isLoading);
		if (this.vehicle_class_dialog != null && this.vehicle_class_dialog.isShowing())
			this.vehicle_class_dialog.dismiss();
		CalculateDistance(Cons_Calculate);
	}

	/**
	 * Adds or removes the calendar event of the loaded schedule and saves the new event id on the
	 * server. It fetches the schedule first, so the update sends the server copy with only the
	 * date and event id changed. The green mark changes only after the update succeeds.
	 */
	private void updateScheduleCalenderStatus(final boolean isSetInCalendar) {
		if (Support.IsNetworkNotConnected(this)) return;
		showProgressDialog();
		WebServices.AccessSchedule(this, new AppController.JSONObjectCallback() {
			@Override
			public void onSuccess(JSONObject Result) {
				Gson gson = new Gson();
				Type type = new TypeToken<SaveSchedule>() {
				}.getType();
				SaveSchedule saveSchedule = gson.fromJson(Result.toString(), type);

				if (isSetInCalendar) {
					// Converts the shown date from dd-MM-yyyy hh:mm a to yyyy-MM-dd HH:mm:ss, so
					// 02:30 PM becomes 14:30:00. If parsing fails, the server date is kept.
					SimpleDateFormat sdfInput = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
					String dateInString = txtDate.getText().toString();
					SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					try {
						saveSchedule.ScheduleDateTime = sdfOutput.format(sdfInput.parse(dateInString));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Any older event is deleted before the new one is added, so adding again
					// replaces the event instead of creating a second one.
					if (CalenderEventId != null
							&& !CalenderEventId.equals("null")) {
						Support.DeleteCalendarEntry(ScheduleActivity.this, CalenderEventId);
					}
					CalenderEventId = Support.AddScheduleToCalender(ScheduleActivity.this, txtDescription.getText().toString(),
							mAutocompleteView.getText().toString(),
							saveSchedule.ScheduleDateTime);
				} else {
					if (CalenderEventId != null) {
						Support.DeleteCalendarEntry(ScheduleActivity.this, CalenderEventId);
						CalenderEventId = null;
					}
				}


				// After a removal the event id is sent as null.
				saveSchedule.RiderCalanderEventId = CalenderEventId;
				WebServices.UpdateSchedule(ScheduleActivity.this, saveSchedule, new AppController.JSONObjectCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						hideProgressDialog();
						// The mark follows the stored event: visible after an add, invisible after
						// a removal.
						if (isSetInCalendar)
							imgGreen.setVisibility(View.VISIBLE);
						else
							imgGreen.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onError(VolleyError error) {
						hideProgressDialog();
						if (error instanceof TimeoutError) {
							Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
						}
					}
				});
			}

			@Override
			public void onError(VolleyError error) {
				hideProgressDialog();
				if (error instanceof TimeoutError) {
					Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
				}
			}
		}, Schedule_ID);
	}


	/**
	 * Fills the recurrence spinner in a fixed order: none, by day, by week, by month.
	 * UpdatePaymentInfoToRide reads these as positions 0 to 3. Only by day, position 1, shows the
	 * field for choosing the next date.
	 */
	private void prepareRecurrenceSpinner() {
		List<String> categories = new ArrayList<>();
		categories.add(db.GetLabel("no_recurrence"));
		categories.add(db.GetLabel("by_day"));
		categories.add(db.GetLabel("by_week"));
		categories.add(db.GetLabel("by_month"));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getApplicationContext(),
				R.layout.spinner_item, categories);
		dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner_Recurrence.setAdapter(dataAdapter);
		spinner_Recurrence.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (position == 1)
					txtRecurrenceDate.setVisibility(View.VISIBLE);
				else
					txtRecurrenceDate.setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Runs the start-up chain. Each step runs in the success callback of the one before: vehicle
	 * classes, city name, city fares, then the status list. After the list it fills the form for
	 * the launch mode. The progress dialog stays up across the chain and is hidden at the end of
	 * the chosen branch or on an error.
	 */
	public void AccessPredefinds() {
		if (Support.IsNetworkNotConnected(this)) return;
		showProgressDialog();

		WebServices.AccessVehicleClassList(this, new AppController.JSONArrayCallback() {
			@Override
			public void onSuccess(JSONArray VehicleResult) {

				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<VehicleClass>>() {
				}.getType();
				ArrayList<VehicleClass> normalClass = gson.fromJson(VehicleResult.toString(), listType);
				VehiclePojo.clear();
				VehiclePojo.addAll(normalClass);

				ArrayList<VehicleClass> loadingClass = gson.fromJson(VehicleResult.toString(), listType);
				VehiclePojo.addAll(loadingClass);
				for (int i = 0; i < VehiclePojo.size(); i++) {
					if (i < normalClass.size())
						VehiclePojo.get(i).setUserLoading(false);
					else
						VehiclePojo.get(i).setUserLoading(true);
				}

				Collections.sort(VehiclePojo,
						new Comparator<VehicleClass>() {
							@Override
							public int compare(VehicleClass I1, VehicleClass I2) {
								// ascending order
								return ("" + I1.getVehicleClassId()).compareTo("" + I2.getVehicleClassId());
							}
						});

				LatLng location = (!mAutocompleteView.getText().toString().isEmpty()) ? ScheduleActivity.this.location : Support.GetPrefLatLong(ScheduleActivity.this);
				WebServices.GetCityNameFromLatLong(ScheduleActivity.this, location, new AppController.StringRequestCallback() {
					@Override
					public void onSuccess(String cityName) {
						WebServices.AccessLoadingVehicleClassList(ScheduleActivity.this, cityName, new AppController.JSONArrayCallback() {
							@Override
							public void onSuccess(JSONArray vehicleResult) {
								try {
									for (int j = 0; j < vehicleResult.length(); j++) {
										for (int i = 0; i < VehiclePojo.size(); i++) {
											JSONObject jsonObject = vehicleResult.getJSONObject(j);
											VehicleClass vehicleClass = VehiclePojo.get(i);
											if (jsonObject.getInt("VehicleClassId") == vehicleClass.getVehicleClassId() && jsonObject.getBoolean("UserLoading") == vehicleClass.isUserLoading()) {
												vehicleClass.setVehicleFare(jsonObject.getDouble("VehicleFare"));
												vehicleClass.setMinimumFare(jsonObject.getDouble("VehicleFare") + Vars.Static_OBJ.getServiceFee());
												VehiclePojo.set(i, vehicleClass);
											}
										}
									}
									// A recurrence launch selects its stored vehicle class now,
									// before the status list loads. The id is stored as text and
									// parsed here.
									if (scheduleRecurrence != null) {
										for (int i = 0; i < VehiclePojo.size(); i++) {
											if (VehiclePojo.get(i).getVehicleClassId() == Integer.parseInt(scheduleRecurrence.vehicle_class_id)) {
												onClickVehicleItem(i);
											}
										}
									}

									if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;

									WebServices.AccessScheduleStatusList(ScheduleActivity.this, new AppController.JSONArrayCallback() {
										@Override
										public void onSuccess(JSONArray StatusResult) {

											Gson gson = new Gson();
											Type listType = new TypeToken<ArrayList<ScheduleStatus>>() {
											}.getType();
											scheduleStatus = gson.fromJson(StatusResult.toString(), listType);
											// An existing ride is checked first. Schedule_ID
											// starts as "0", not null, so any launch that sets
											// RideId takes this branch. The map branch needs all
											// three prefill values, and the recurrence branch also
											// geocodes the restored addresses through
											// checkAddress.
											if (RideId != null && !RideId.equals("null")
													&& Schedule_ID != null && !Schedule_ID.equals("null"))
												GetRideDetail();
											else if (!RPickup.equals("") && !RDrop.equals("") && !RVehicle.equals("")) {
												mAutocompleteView.setText(RPickup);
												mAutocompleteView2.setText(RDrop);
												for (int i = 0; i < VehiclePojo.size(); i++) {
													if (VehiclePojo.get(i).getVehicleClassId() == Integer.parseInt(RVehicle)) {
														onClickVehicleItem(i);
													}
												}
												hideProgressDialog();
											} else if (scheduleRecurrence != null) {
												// Restores the addresses, notes and description
												// saved with the recurrence; checkAddress then turns
												// the addresses back into coordinates.
												mAutocompleteView.setText(scheduleRecurrence.pickup_location);
												mAutocompleteView2.setText(scheduleRecurrence.drop_location);
												txtReferencePickup.setText(scheduleRecurrence.pickup_notes);
												txtReferencePickup2.setText(scheduleRecurrence.drop_notes);
												txtDescription.setText(scheduleRecurrence.description);
												checkAddress();
												hideProgressDialog();
											} else
												hideProgressDialog();

										}

										@Override
										public void onError(VolleyError error) {
											hideProgressDialog();
											if (error instanceof TimeoutError) {
												Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
											}
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onError(VolleyError error) {
								Support.ResetSSLException(getApplicationContext(), error);
								if (error instanceof TimeoutError) {
									Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
									hideProgressDialog();
								} else {
									errorMessage = Support.CatchVolleyError(error);
									ShowAlert();
								}
							}
						});
					}

					@Override
					public void onError(VolleyError error) {
						Support.ResetSSLException(getApplicationContext(), error);
						if (error instanceof TimeoutError) {
							Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
							hideProgressDialog();
						} else {
							Toast.makeText(ScheduleActivity.this, "getting your current location! Please wait!", Toast.LENGTH_SHORT).show();
							hideProgressDialog();
						}
					}
				});
			}

			@Override
			public void onError(VolleyError error) {
				Support.ResetSSLException(getApplicationContext(), error);
				if (error instanceof TimeoutError) {
					Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
					hideProgressDialog();
				} else {
					hideProgressDialog();
				}
			}
		});


	}

    /**
     * Last step of a cancellation: it notifies the driver, if there is one, and closes the screen.
     * Without a driver id it only thanks the rider and finishes. Otherwise it sends a notification
     * with type 10 and the four ids saved by CancelRide, and finishes only when that send
     * succeeds.
     */
    public void CancelPushNotification() {
        if (CDriver_ID.equals("0") || CDriver_ID.equals("") || CDriver_ID.equals(null) || CDriver_ID.equals("null")) {
            Toast.makeText(getApplicationContext(), db.GetLabel("Thank_you_hope_you_will_back_other_time"), Toast.LENGTH_LONG).show();
            hideProgressDialog();
            finish();
            return;
        }

        Pojo_PushNotification pushNotification = new Pojo_PushNotification();
        // The ids are kept as text and converted to long values for the notification.
        pushNotification.driverId = Support.StringToLong(CDriver_ID);
        pushNotification.rideId = Support.StringToLong(CRideID);
        pushNotification.riderId = Support.StringToLong(CRider_ID);
        pushNotification.scheduleId = Support.StringToLong(CSchedule_ID);
        pushNotification.typeNotify = "10";

        if (Support.IsNetworkNotConnected(ScheduleActivity.this))
            return;

        WebServices.SendPushNotificationToDriver(ScheduleActivity.this, pushNotification, new AppController.JSONObjectCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                hideProgressDialog();
                Toast.makeText(getApplicationContext(), db.GetLabel("Thank_you_hope_you_will_back_other_time"), Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
                error.printStackTrace();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        });
    }


    /**
     * When the screen was opened from a notification, back sets the last activity, starts the menu
     * screen and closes this one. Otherwise the default back behaviour applies.
     */
    @Override
    public void onBackPressed() {
        if (From != null && From.equals("Notification")) {
            Vars.Static_OBJ.setLastActivity("PaymentSchedule");
            startActivity(new Intent(ScheduleActivity.this, MenuPageActivity.class));
            finish();
            return;
        }
        super.onBackPressed();
    }


    /**
     * Loads an existing ride and its schedule into the form. It fills both addresses by reverse
     * geocoding and stores the coordinates in location and Prev_location so later saves can tell
     * whether they changed. It then reads the schedule to set class, date, status text, buttons
     * and which fields can be edited, fetches the vehicle when a status needs it, and ends with
     * the ride images.
     */
    void GetRideDetail() {
        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) {
            return;
        }

        WebServices.AccessRide(ScheduleActivity.this, RideId, new AppController.JSONObjectCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                Type type = new TypeToken<ScheduleDetail>() {
                }.getType();
                scheduleDetail = gson.fromJson(response.toString(), type);

                // Stores the ride's payment option in preferences; ConfirmPayment and the
                // confirmation dialog read CurrentPaymentOption from there.
                if (scheduleDetail.getPaymentoption() != null && !scheduleDetail.getPaymentoption().isEmpty() && !scheduleDetail.getPaymentoption().equals("null")) {
                    Support.SetPref(getApplicationContext(), "CurrentPaymentOption", scheduleDetail.getPaymentoption());
                }


                // Coordinates arrive as text and may be the string "null". The address text is
                // filled later, when reverse geocoding returns.
                if (scheduleDetail.getInitialRiderLatitude() != null && scheduleDetail.getInitialRiderLongitude() != null && !scheduleDetail.getInitialRiderLatitude().equals("null") && !scheduleDetail.getInitialRiderLongitude().equals("null")) {
                    LatLng point = new LatLng(Support.StringToDouble(scheduleDetail.getInitialRiderLatitude()), Support.StringToDouble(scheduleDetail.getInitialRiderLongitude()));
                    WebServices.GetAddressFromLatLong(ScheduleActivity.this, point, new AppController.StringRequestCallback() {

                        @Override
                        public void onSuccess(String address) {
                            mAutocompleteView.setText(address);
                        }

                        @Override
                        public void onError(VolleyError e) {
                            // A failed reverse lookup clears the global address; the field keeps
                            // its text.
                            Vars.Static_OBJ.setAddress("");
                        }
                    });

                    // Both fields point to the same object, which SendImages later tests with ==.
                    location = Prev_location = point;
                    Log.e("LocationTest", "Prev_Lat" + Prev_location.latitude);
                    Log.e("LocationTest", "Prev_Lon" + Prev_location.longitude);

                }

                if (scheduleDetail.getFinalRiderLatitude() != null && scheduleDetail.getFinalRiderLongitude() != null && !scheduleDetail.getFinalRiderLatitude().equals("null") && !scheduleDetail.getFinalRiderLongitude().equals("null")) {
                    LatLng point2 = new LatLng(Support.StringToDouble(scheduleDetail.getFinalRiderLatitude()), Support.StringToDouble(scheduleDetail.getFinalRiderLongitude()));
                    WebServices.GetAddressFromLatLong(ScheduleActivity.this, point2, new AppController.StringRequestCallback() {

                        @Override
                        public void onSuccess(String address) {
                            mAutocompleteView2.setText(address);
                        }

                        @Override
                        public void onError(VolleyError e) {
                            Vars.Static_OBJ.setAddress("");
                        }
                    });

                    location2 = Prev_location2 = point2;
                    Log.e("LocationTest", "Prev_Lat 2" + Prev_location2.latitude);
                    Log.e("LocationTest", "Prev_Lon 2" + Prev_location2.longitude);

                }
                // Pickup and destination notes come straight from the ride record.
                txtReferencePickup.setText(scheduleDetail.getAddressReferenceRider());
                txtReferencePickup2.setText(scheduleDetail.getAddressReferenceRider2());

                if (Support.IsNetworkNotConnected(ScheduleActivity.this))
                    return;
                WebServices.AccessSchedule(ScheduleActivity.this, new AppController.JSONObjectCallback() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {

                            ChoosedDesc = response.getString("DeliveryDescription");
                            ScheduleStatusId = response.getString("ScheduleStatusId");
                            SelectedVehicleClassId = response.getInt("VehicleClassId");
                            SelectedDate = response.getString("ScheduleDateTime");
                            RegisterdDate = (response.getString("RegisteredDate"));
                            CalenderEventId = response.getString("RiderCalanderEventId");

                            // The calendar icon is shown only for a loaded schedule.
                            rlCalendar.setVisibility(View.VISIBLE);

                            // The mark is set from the event id read here, which may be the string
                            // "null".
                            if (CalenderEventId == null || CalenderEventId.equals("null"))
                                imgGreen.setVisibility(View.INVISIBLE);
                            else
                                imgGreen.setVisibility(View.VISIBLE);


                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

                            txtDescription.setText(ChoosedDesc);
                            // Selects the schedule's class through onClickVehicleItem, which also
                            // recalculates distance and fare.
                            for (int i = 0; i < VehiclePojo.size(); i++) {
                                if (VehiclePojo.get(i).getVehicleClassId() == SelectedVehicleClassId) {
                                    onClickVehicleItem(i);
                                }
                            }
                            // Shows the status row only when the schedule's status id is found in
                            // the loaded list.
                            for (int i = 0; i < scheduleStatus.size(); i++) {
                                if (response.getString("ScheduleStatusId").equals(scheduleStatus.get(i).getScheduleStatusId())) {
                                    relative_Status.setVisibility(View.VISIBLE);
                                    txt_Status_Value.setText(scheduleStatus.get(i).getScheduleStatusDescription());
                                }
                            }
                            try {
                                // Shows the server date, in yyyy-MM-dd'T'HH:mm:ss, in the form's
                                // dd-MM-yyyy hh:mm a format, so 14:30:00 appears as 02:30 PM.
                                Date dateC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(SelectedDate);
                                SimpleDateFormat sdfval = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                                String dateValue = sdfval.format(dateC);
                                txtDate.setText(dateValue);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 14", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }

                            // Source -1 updates the distance and time labels and runs the limit
                            // checks, but skips CalculateFare, so no fare request is sent.
                            CalculateDistance(-1);


                            // Switches to the existing-schedule layout with the save, pay and
                            // cancel buttons.
                            linear_New_Schedule.setVisibility(View.GONE);
                            linear_Old_Schedule.setVisibility(View.VISIBLE);


                            // Buttons by status id: 1, 5, 6, 7 and 9 allow adding images, saving
                            // and cancelling; 2 and 8 allow only cancelling; 3, 4 and 10 allow
                            // none of them. The pay button is hidden for every status listed.
                            if (ScheduleStatusId.equals("1")) {
                                txt_Add_Image.setVisibility(View.VISIBLE);
                                btn_Save.setVisibility(View.VISIBLE);
                                btn_Pay.setVisibility(View.GONE);
                                btn_Cancel.setVisibility(View.VISIBLE);

                            }


                            if (ScheduleStatusId.equals("7") || ScheduleStatusId.equals("6") || ScheduleStatusId.equals("9") || ScheduleStatusId.equals("5")) {
                                txt_Add_Image.setVisibility(View.VISIBLE);
                                btn_Save.setVisibility(View.VISIBLE);
                                btn_Pay.setVisibility(View.GONE);
                                btn_Cancel.setVisibility(View.VISIBLE);
                            }
                            if (ScheduleStatusId.equals("2") || ScheduleStatusId.equals("8")) {
                                txt_Add_Image.setVisibility(View.GONE);
                                btn_Save.setVisibility(View.GONE);
                                btn_Pay.setVisibility(View.GONE);
                                btn_Cancel.setVisibility(View.VISIBLE);
                            }
                            if (ScheduleStatusId.equals("3") || ScheduleStatusId.equals("4") || ScheduleStatusId.equals("10")) {
                                txt_Add_Image.setVisibility(View.GONE);
                                btn_Save.setVisibility(View.GONE);
                                btn_Pay.setVisibility(View.GONE);
                                btn_Cancel.setVisibility(View.GONE);
                            }

                            // Statuses 2, 3, 4, 8 and 10 lock every input; all others unlock them.
                            // The calendar box is hidden in both cases, so for a loaded schedule
                            // the toolbar icon is the only calendar control.
                            if (ScheduleStatusId.equals("2") || ScheduleStatusId.equals("3") || ScheduleStatusId.equals("4") || ScheduleStatusId.equals("8") || ScheduleStatusId.equals("10")) {

                                edtVehicleClass.setEnabled(false);
                                spinner_Recurrence.setEnabled(false);
                                txtReferencePickup.setEnabled(false);
                                txtReferencePickup2.setEnabled(false);
                                txtDescription.setEnabled(false);
                                txtDate.setEnabled(false);
                                txtTime.setEnabled(false);
                                mAutocompleteView2.setEnabled(false);
                                mAutocompleteView.setEnabled(false);

                                ChkAddToCalender.setVisibility(View.GONE);

                            } else {

                                edtVehicleClass.setEnabled(true);
                                spinner_Recurrence.setEnabled(true);
                                txtReferencePickup.setEnabled(true);
                                txtReferencePickup2.setEnabled(true);
                                txtDescription.setEnabled(true);
                                txtDate.setEnabled(true);
                                txtTime.setEnabled(true);
                                mAutocompleteView2.setEnabled(true);
                                mAutocompleteView.setEnabled(true);

                                ChkAddToCalender.setVisibility(View.GONE);
                            }


                            // Unless the screen was opened from the map, status 7 sends the driver
                            // request again.
                            if (!From.equals("map") && ScheduleStatusId.equals("7")) {
                                SendDriverRequest();
                            }

                            // Status 9 asks whether to keep waiting or cancel, except on a map or
                            // ListOpen launch; No goes to CancelRide.
                            if (!From.equals("map") && ScheduleStatusId.equals("9") && !From.equals("ListOpen")) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScheduleActivity.this);
                                alertDialogBuilder.setTitle("Alert");
                                Support.SendOccurrenceToServer(ScheduleActivity.this, 26, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                                alertDialogBuilder
                                        .setMessage(db.GetLabel("we_dont_find_drivers_available"))
                                        .setCancelable(false).setPositiveButton(db.GetLabel("Yes"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }

                                        }).setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.dismiss();
                                        CancelRide();

                                    }
                                });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                            // For statuses 2, 3 and 10 the assigned vehicle is shown when the ride
                            // has one. Every branch ends in FetchImages, which hides the progress
                            // dialog.
                            if (ScheduleStatusId.equals("2") || ScheduleStatusId.equals("3") || ScheduleStatusId.equals("10")) {
                                if (scheduleDetail.getVehicleId() == null || scheduleDetail.getVehicleId().equals("null")) {
                                    rlVehicle.setVisibility(View.GONE);
                                    FetchImages();
                                } else {
                                    WebServices.FetchVehicle(ScheduleActivity.this, scheduleDetail.getVehicleId(), new AppController.JSONObjectCallback() {

                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            Gson gson = new Gson();
                                            Type type = new TypeToken<Vehicle>() {
                                            }.getType();
                                            Vehicle pojoVehicle = gson.fromJson(response.toString(), type);

                                            rlVehicle.setVisibility(View.VISIBLE);
                                            // The full image URL is kept as the view tag so a tap
                                            // on the photo can open it full screen.
                                            imgVehicle.setTag(Support.GetPref(getApplicationContext(), "AccessURL") + pojoVehicle.SidePhotoVehicleURL);
                                            Picasso.with(getApplicationContext()).load(Support.GetPref(getApplicationContext(), "AccessURL") + pojoVehicle.SidePhotoVehicleURL).fit().into(imgVehicle);
                                            txtVehicleNumber.setText(pojoVehicle.PlateNumber);
                                            txtVehicleName.setText(pojoVehicle.VehicleName);

                                            FetchImages();
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            rlVehicle.setVisibility(View.GONE);
                                            FetchImages();
                                        }
                                    });
                                }
                            } else {
                                FetchImages();
                            }

                            Support.hideKeyboard(ScheduleActivity.this);


                        } catch (Exception e) {
                            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleAct/AccessSchedule", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            e.printStackTrace();
                            hideProgressDialog();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        hideProgressDialog();
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                        }
                    }

                }, Schedule_ID);
            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        });
    }

    /**
     * Replaces imageURLList with the ride's stored images. A relative URL gets the AccessURL
     * prefix, so /img/a.jpg becomes AccessURL followed by /img/a.jpg; a URL that contains http is
     * kept as it is. Server images keep their ids, which lets RemoveImage delete them on the
     * server and SendImages skip them.
     */
    void FetchImages() {
        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) {
            hideProgressDialog();
            return;
        }
        showProgressDialog();

        WebServices.AccessRideImageByID(this, RideId, new AppController.JSONArrayCallback() {

            @Override
            public void onSuccess(JSONArray response) {
                hideProgressDialog();
                Gson gson = new Gson();
                Type type = new TypeToken<List<RideImage>>() {
                }.getType();
                String imageURL = "";
                // A new list object replaces the old one, so RefreshImages must build a new
                // adapter on it.
                imageURLList = new ArrayList<>();
                rideImages = gson.fromJson(response.toString(), type);
                for (int j = 0; j < rideImages.size(); j++) {
                    imageURL = rideImages.get(j).getRideImageUrl();
                    if (!imageURL.contains("http"))
                        imageURL = Support.GetPref(ScheduleActivity.this, "AccessURL") + imageURL;
                    RideImage image = new RideImage();
                    image.setRideId(rideImages.get(j).getRideId());
                    image.setRideImageId(rideImages.get(j).getRideImageId());
                    image.setRideImageUrl(imageURL);
                    imageURLList.add(image);
                }

                // An empty result hides the image strip without building a new adapter.
                if (imageURLList.isEmpty()) {
                    recycler_Images.setVisibility(View.GONE);
                } else {
                    RefreshImages();
                }
            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
            }
        });

    }


    /**
     * Asks for storage and camera permission; when granted, onPermissionsGranted opens PickImage.
     */
    public void UploadImage() {
        super.requestAppPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
    }

    /**
     * Offers the camera or the gallery. The camera saves into the app's image folder and returns
     * with CAMERA_REQUEST, and the gallery returns with GALLERY_PICTURE. In onActivityResult both
     * results are compressed and sent to the crop screen.
     */
    void PickImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleActivity.this);
        builder.setMessage(db.GetLabel("Pick_Image_From"));
        builder.setPositiveButton(db.GetLabel("Camera"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rear camera, retries allowed and no automatic submit, so the rider confirms each
                // shot.
                MaterialCamera materialCamera = new MaterialCamera(ScheduleActivity.this).saveDir(Support.GetImageDir())
                        .defaultToFrontFacing(false).allowRetry(true)
                        .autoSubmit(false);
                materialCamera.stillShot().labelConfirm(R.string.ok);
                materialCamera.start(CAMERA_REQUEST);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(db.GetLabel("Gallery"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent galleryPicIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(galleryPicIntent, GALLERY_PICTURE);
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Handles results from PayPal, the payment method screen, the gallery, the camera and both
     * crop screens. The checks are separate if statements, so one result can reach more than one
     * block. For example, a cancelled PayPal result shows an alert and also reaches the last else
     * branch, which shows the cancel toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 123 carries a PayPal SDK confirmation. Its authorization id is saved as the
        // charge code with payment method 1.
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                PaymentConfirmation confirm = data.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        String paymentDetails = confirm.toJSONObject().toString(4);
                        Log.i("paymentExample", paymentDetails);

                        JSONObject jsonObj = new JSONObject(paymentDetails);

                        String authorization_id = jsonObj.getJSONObject("response").getString("authorization_id");
                        UpdatePaymentInfoToRide(authorization_id, "1");
                    } catch (Exception e) {
                        Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 19", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }

            } else if (resultCode == RESULT_CANCELED) {
                errorMessage = db.GetLabel("User_Cancelled");
                ShowAlert();
                hideProgressDialog();

                Log.i("paymentExample", "The user canceled.");

            } else if (resultCode == com.paypal.android.sdk.payments.PaymentActivity.RESULT_EXTRAS_INVALID) {
                hideProgressDialog();
                errorMessage = db.GetLabel("Please_try_again");
                ShowAlert();

                Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");

            }
        }
        // After the payment method screen, result -1 (RESULT_OK) brings back the rider with the
        // new card. The confirmation dialog is built again whatever the result.
        if (requestCode == MultiStopMapFragment.PAYMENT_METHOD_CHANGE_RESULT) {
            if (resultCode == -1) {
                rider = (Rider) data.getSerializableExtra("rider");

                LastCard = rider.CardNumber;
                cardNumber = rider.CardNumber;
                month = rider.ExpirationMonth;
                year = rider.ExpirationYear;
                cvv = String.valueOf(rider.CVV);
            }
            showConfirmationDialog();
        }

        if (requestCode == GALLERY_PICTURE) {
            if (resultCode == RESULT_OK) {
                try {
                    //------Code for gallery---------.
                    Uri selectedImage = data.getData();
                    // Reads the file path of the picked image from the media store's DATA column.
                    String[] filePath = {MediaStore.Images.Media.DATA};

                    Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                    try {
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(filePath[0]);
                        picturePath = c.getString(columnIndex);
                    } finally {
                        c.close();
                    }


                    // The image is compressed before cropping. Request code 192 brings the cropped
                    // image back further below.
                    showProgressDialog();
                    picturePath = Support.compressImage(getApplicationContext(), picturePath);

                    imageUri = Uri.fromFile(new File(picturePath));
                    hideProgressDialog();
                    Intent in1 = new Intent(ScheduleActivity.this, CropImage.class);
                    in1.putExtra("uri", imageUri);
                    startActivityForResult(in1, 192);
                    //----------------------
                } catch (Exception e) {
                    try {
                        errorMessage = db.GetLabel("Invalid_image");
                        ShowAlert();
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 20", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 21", e1, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }
            } else {
                try {
                    if (resultCode == RESULT_CANCELED) {
                        Toast.makeText(getApplicationContext(), db.GetLabel("User_Cancelled"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 21", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

        } else if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The camera returns a file URI, and its path is used directly.
                Uri uri = data.getData();
                picturePath = uri.getPath();
                showProgressDialog();

                picturePath = Support.compressImage(getApplicationContext(), picturePath);

                imageUri = Uri.fromFile(new File(picturePath));
                hideProgressDialog();
                Intent in1 = new Intent(ScheduleActivity.this, CropImage.class);
                in1.putExtra("uri", imageUri);
                startActivityForResult(in1, 192);
            } else if (data != null) {
                // A failed capture carries its exception in the result extras; it is only printed.
                Exception e = (Exception) data.getSerializableExtra(MaterialCamera.ERROR_EXTRA);
                if (e != null) {
                    e.printStackTrace();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            Toast.makeText(getApplicationContext(), db.GetLabel("User_Cancelled"), Toast.LENGTH_SHORT).show();
        }

        // Crop result from the cropper library. The bitmap is saved to a file and added with ride
        // and image ids of 0, which SendImages reads as not yet uploaded.
        if (requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {


            com.theartofdev.edmodo.cropper.CropImage.ActivityResult result = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                try {
                    Bitmap btm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                    picturePath = Support.SaveImage(btm);
                    RideImage image = new RideImage();
                    image.setRideId("0");
                    image.setRideImageId("0");
                    image.setRideImageUrl(picturePath);
                    imageURLList.add(image);
                    RefreshImages();
                } catch (Exception e) {
                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 22", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            } else if (resultCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                Exception error = result.getError();
                Toast.makeText(this.getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }


        // Result from the in-app crop screen started above; handled the same way as the library
        // crop result.
        if (requestCode == 192 && resultCode == RESULT_OK) {
            try {
                Bitmap btm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), (Uri) data.getParcelableExtra("uri"));
                picturePath = Support.SaveImage(btm);
                RideImage image = new RideImage();
                image.setRideId("0");
                image.setRideImageId("0");
                image.setRideImageUrl(picturePath);
                imageURLList.add(image);
                RefreshImages();
            } catch (Exception e) {
                Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 23", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }

    }

    /**
     * Builds a new adapter over imageURLList with the current status id, so the adapter always
     * sees the latest list object and status, then shows the strip.
     */
    public void RefreshImages() {
        try {
            img_Adapter = new Adapter_Prev_Image(imageURLList, ScheduleStatusId, ScheduleActivity.this);
            recycler_Images.setAdapter(img_Adapter);
            img_Adapter.notifyDataSetChanged();
            recycler_Images.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 23", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    /**
     * Shows the shared dialog only when it is hidden.
     */
    private void showProgressDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Hides the dialog if it exists and is showing; ShowAlert and every error path call it.
     */
    private void hideProgressDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }


    /**
     * Hides the progress dialog so it does not outlive the window, then stops auto-management of
     * each connected Places client and disconnects it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgressDialog();

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.stopAutoManage(this);
            mGoogleApiClient.disconnect();
        }
        if (mGoogleApiClient2.isConnected()) {
            mGoogleApiClient2.stopAutoManage(this);
            mGoogleApiClient2.disconnect();
        }
    }

    /**
     * The status listener is active only while the screen is in front: it is removed here and
     * added back in onResume.
     */
    @Override
    public void onPause() {
        Support.sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Support.GetStaticValues(this);
        Support.sharedpreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Public with a View parameter, the signature a layout onClick attribute needs; it only hides
     * the keyboard.
     */
    public void HideKeyboardClicker(View view) {
        Support.hideKeyboard(ScheduleActivity.this);
    }

    /**
     * Geocodes the pickup text only when location is null and the text is not empty, then
     * recalculates with Cons_Calculate. Errors are ignored, so location stays null and a later
     * save reports the pickup as not found.
     */
    public void FindPickupLocation() {
        if ((location == null) && (!mAutocompleteView.getText().toString().isEmpty())) {

            // Resolve the typed pickup address to coordinates

            WebServices.GetLatLongFromAddress(this, mAutocompleteView.getText().toString(), new AppController.StringRequestCallback() {

                @Override
                public void onSuccess(String response) {
                    // update the location variable
                    location = Support.GetLatLng(response);
                    CalculateDistance(Cons_Calculate);
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
    }

    /**
     * Geocodes the destination text only when location2 is null and the text is not empty. Errors
     * leave location2 null, and a later save reports the destination as not found.
     */
    public void FindDestinationLocation() {
        if ((location2 == null) && (!mAutocompleteView2.getText().toString().isEmpty())) {

            // Resolve the typed destination address to coordinates

            WebServices.GetLatLongFromAddress(this, mAutocompleteView2.getText().toString(), new AppController.StringRequestCallback() {

                @Override
                public void onSuccess(String response) {
                    // update the location variable
                    location2 = Support.GetLatLng(response);
                    CalculateDistance(Cons_Calculate);
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
    }
    /**
     * Starts geocoding for each field that has text; each helper returns at once when its location
     * is already known.
     */
    public void checkAddress() {
        if (!mAutocompleteView.getText().toString().trim().equals("")) {
            FindPickupLocation();
        }

        if (!mAutocompleteView2.getText().toString().trim().equals("")) {
            FindDestinationLocation();
        }

    }
    /**
     * Asks the distance matrix service for the road distance and time between location and
     * location2, checks the ride limits from preferences, and passes Source on to CalculateFare
     * when the limits pass and Source is 0 or more. It calls checkAddress first, whose geocoding
     * callbacks call back here with Cons_Calculate. A missing point therefore ends this call
     * quietly, and the fare is worked out when geocoding returns.
     */
    public void CalculateDistance(final int Source) {
        checkAddress();
        if (location == null || location2 == null) {

        } else {

            Location oldLocation = new Location("");
            oldLocation.setLatitude(location.latitude);
            oldLocation.setLongitude(location.longitude);

            Location newLocation = new Location("");
            newLocation.setLatitude(location2.latitude);
            newLocation.setLongitude(location2.longitude);

            float distance = oldLocation.distanceTo(newLocation);
            // The labels show -- until a response arrives, and again if it fails.
            lblMileDistance.setText("--");
            lblEstimatedTime.setText("--");

            final String API_KEY = getResources().getString(R.string.api_key);

            // Rebuilt from the base each time, so the origins from an earlier call are not carried
            // over.
            urlDistanteTime = Vars.GoogleApiUrl + "/maps/api/distancematrix/json?origins=";
            urlDistanteTime += location.latitude + "," + location.longitude
                    + "&destinations=" + location2.latitude + "," + location2.longitude
                    + "&mode=driving&language=en-GB&key=" + API_KEY;

            if (Support.IsNetworkNotConnected(ScheduleActivity.this))
                return;

            WebServices.CalculateDistanceAndTime(ScheduleActivity.this, new AppController.JSONObjectCallback() {

                @Override
                public void onSuccess(JSONObject response) {

                    JSONObject obj = null;
                    double distanceInKm;
                    DecimalFormat df;
                    try {
                        // Only the first row and first element are read, which match the single
                        // origin and destination sent.
                        obj = (JSONObject) response.getJSONArray("rows").get(0);
                        obj = (JSONObject) obj.getJSONArray("elements").get(0);
                        if (obj.has("distance")) {
                            Long distanceInMeters = obj.getJSONObject("distance").getLong("value");
                            // Fractional kilometres are kept when converting. For example,
                            // 2,800 m becomes 2.8 km, then 1.7398388 mi, which displays as
                            // "1.74".
                            distanceInKm = distanceInMeters / 1000.0;
                            mile = (float) (distanceInKm * 0.621371);
                            df = new DecimalFormat("#.##");

                            // Integer division drops partial minutes, so 359 seconds gives 5
                            // minutes.
                            Long sec = obj.getJSONObject("duration").getLong("value");
                            minuteDuration = sec / 60;
                            String time = obj.getJSONObject("duration").getString("text");

                            // if Location cannot find the distance in KM
                            if (mile == 0) {
                                // The fallback uses the straight-line distance: 1500 metres gives
                                // 1.5 km and 0.9315 miles.
                                float meter = Support.GetDistance(location.latitude, location.longitude,
                                        location2.latitude, location2.longitude);
                                double km = meter / 1000;
                                mile = Float.parseFloat(km * 0.621 + "");
                            }

                            lblMileDistance.setText(Support.StringToDouble(df.format(mile)) + " mi");
                            lblEstimatedTime.setText(time);

                            // A limit that reads as 0 turns its check off.
                            double MinimumRideTimeInMinutes = Support.StringToDouble(Support.GetPref(
                                    getApplicationContext(), "MinimumRideTimeInMinutes"));

                            double MinimumRideDistanceInMeters = Support.StringToDouble(Support.GetPref(
                                    getApplicationContext(), "MinimumRideDistanceInMeters"));

                            double MaximumRideTimeInMinutes = Support.StringToDouble(Support.GetPref(
                                    getApplicationContext(), "MaximumRideTimeInMinutes"));
                            double MaximumRideDistanceInKilometers = Support.StringToDouble(Support.GetPref(
                                    getApplicationContext(), "MaximumRideDistanceInMiles"));


                            // The minimum checks run before the maximum ones. When distance and
                            // time both fail, the distance message is shown.
                            if ((MinimumRideTimeInMinutes != 0 && minuteDuration < MinimumRideTimeInMinutes)
                                    || (MinimumRideDistanceInMeters != 0 && distanceInMeters.longValue() < MinimumRideDistanceInMeters)) {
                                if (MinimumRideDistanceInMeters != 0 && distanceInMeters.longValue() < MinimumRideDistanceInMeters) {
                                    errorMessage = db.GetLabel("Minimum_distance_must_be_greater") + " " + MinimumRideDistanceInMeters + " " + db.GetLabel("meters");
                                    ShowAlert();
                                } else {
                                    errorMessage = db.GetLabel("Minimum_time_must_be_greater") + " " + MinimumRideTimeInMinutes + " " + db.GetLabel("minute");
                                    ShowAlert();
                                }
                            } else if ((MaximumRideTimeInMinutes != 0 && minuteDuration > MaximumRideTimeInMinutes)
                                    || (MaximumRideDistanceInKilometers != 0 && mile > MaximumRideDistanceInKilometers)) {
                                if (MaximumRideDistanceInKilometers != 0 && mile > MaximumRideDistanceInKilometers) {
                                    errorMessage = db.GetLabel("Maximum_distance_must_be_less") + " " + MaximumRideDistanceInKilometers + " " + db.GetLabel("miles");
                                    ShowAlert();
                                } else {
                                    errorMessage = db.GetLabel("Maximum_time_must_be_less") + " " + MaximumRideTimeInMinutes + " " + db.GetLabel("minute");
                                    ShowAlert();
                                }
                            } else {
                                // This is the only place where the chain moves on to the fare. An
                                // alert above ends the save, and ShowAlert hides the progress
                                // dialog.
                                if (Source >= 0) {
                                    CalculateFare(Source);
                                }
                            }
                        } else {
                            // An element without a distance field shows Location_not_found, with
                            // an English fallback when the label is empty.
                            errorMessage = db.GetLabel("Location_not_found");
                            if (errorMessage.isEmpty()) {
                                errorMessage = "Location not found! Please Choose some other location";
                            }
                            ShowAlert();
                        }
                    } catch (JSONException e) {
                        // A malformed response resets the labels and is logged; no alert is shown.
                        lblMileDistance.setText("--");
                        lblEstimatedTime.setText("--");
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 2", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }

                }

                @Override
                public void onError(VolleyError error) {
                    hideProgressDialog();
                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    }

                    lblMileDistance.setText("--");
                    lblEstimatedTime.setText("--");
                }
            }, urlDistanteTime);
        }
    }

    /**
     * Reverse geocodes the pickup with the platform Geocoder and returns the state acronym of the
     * first result's admin area, or an empty string when there is no result. It waits for the
     * geocoder on the calling thread. An IOException is printed but not sent to the error log.
     */
    public String getStateName() {
        String Statename = "";
        try {
            Geocoder geocode = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> address = geocode.getFromLocation(location.latitude, location.longitude, 1);
            if (address.size() > 0) {
                Statename = Support.GetStateAcronym(address.get(0).getAdminArea());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!(e instanceof IOException)) {
                Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 15", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }
        return Statename;
    }

    /**
     * A failed Google API connection shows a toast with the error code.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this, "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Single click handler for the form buttons, the add-image link, the vehicle class field and
     * the vehicle photo, chosen by view id.
     */
    @Override
    public void onClick(final View view) {
        boolean cancel = false;
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (view.getId()) {

            // Clears every input and both coordinates and empties the image list. Only the local
            // list changes; images already on the server are not deleted.
            case R.id.btn_Clear_Schedule: {
                mAutocompleteView.setText("");
                mAutocompleteView2.setText("");
                txtDate.setText("");
                edtVehicleClass.setText("");
                location = null;
                location2 = null;
                txtReferencePickup.setText("");
                txtReferencePickup2.setText("");
                txtDescription.setText("");
                lblEstimatedTime.setText("##.###");
                lblMileDistance.setText("##.###");
                imageURLList.clear();
                RefreshImages();
                break;
            }
            case R.id.btn_Pay: {
                AccessRiderCard();
                break;
            }
            case R.id.btn_Save: {
                if (this.getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                }
                // Each failing check sets its own message and shows its own alert. None returns
                // early, so several alerts can open at once. If every check passes, the distance
                // is recalculated with Cons_Update, which ends in UpdateRide.
                if (mAutocompleteView.getText().length() == 0 || mAutocompleteView2.getText().length() == 0) {
                    errorMessage = db.GetLabel("Please_Enter_pickup_destination");
                    ShowAlert();
                    cancel = true;
                }
                if (txtDate.getText().toString().equals("")) {
                    errorMessage = db.GetLabel("Please_Enter_Arrival_DateTime");
                    ShowAlert();
                    cancel = true;
                }
                if (txtDescription.getText().toString().equals("")) {
                    errorMessage = db.GetLabel("Inform_need_to_skip");
                    ShowAlert();
                    cancel = true;
                }
                if (edtVehicleClass.getText().toString().isEmpty()) {
                    errorMessage = db.GetLabel("Please_Select_Vehicle_Class");
                    ShowAlert();
                    cancel = true;
                }
                // The message quotes getMinimumTimeSetSchedule in hours.
                if (!Support.IsMinimumTimeForSchedule(txtDate.getText().toString())) {
                    errorMessage = db.GetLabel("Schedule_Time_must_greater") + " " + Vars.Static_OBJ.getMinimumTimeSetSchedule() + " " + db.GetLabel("hours");
                    ShowAlert();
                    cancel = true;
                }
                if (location == null) {
                    errorMessage = db.GetLabel("Pickup_not_found");
                    ShowAlert();
                    cancel = true;
                }
                if (location2 == null) {
                    errorMessage = db.GetLabel("Destination_not_found");
                    ShowAlert();
                    cancel = true;
                }
                // A schedule cannot be saved or created without at least one image.
                if(imageURLList.isEmpty()){
                    errorMessage = db.GetLabel("Please_Upload_Images_of_Moving_Items");
                    ShowAlert();
                    cancel = true;
                }

                if (!cancel) {
                    showProgressDialog();
                    CalculateDistance(Cons_Update);
                }
                break;
            }
            // Shows progress first; CancelRide hides it before asking how to cancel.
            case R.id.btn_Cancel: {
                showProgressDialog();
                CancelRide();
                break;
            }
            case R.id.btn_Create_Schedule: {

                // An unverified phone starts SMS verification instead of creating the schedule.
                // Nothing resumes afterwards, so the rider must tap Create again.
                if (!Support.GetPref(getApplicationContext(),"IsMobileVerified").equals("true")) {
                    SendSMSCode("" + Vars.Static_OBJ.getCellPhone(), false);
                }
                else{
                    if (this.getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                    }
                    if (mAutocompleteView.getText().length() == 0 || mAutocompleteView2.getText().length() == 0) {
                        errorMessage = db.GetLabel("Please_Enter_pickup_destination");
                        ShowAlert();
                        cancel = true;
                    }
                    if (txtDate.getText().toString().equals("")) {
                        errorMessage = db.GetLabel("Please_Enter_Arrival_DateTime");
                        ShowAlert();
                        cancel = true;
                    }
                    if (txtDescription.getText().toString().equals("")) {
                        errorMessage = db.GetLabel("Inform_need_to_skip");
                        ShowAlert();
                        cancel = true;
                    }
                    if (edtVehicleClass.getText().toString().isEmpty()) {
                        errorMessage = db.GetLabel("Please_Select_Vehicle_Class");
                        ShowAlert();
                        cancel = true;
                    }
                    if (!Support.IsMinimumTimeForSchedule(txtDate.getText().toString())) {
                        errorMessage = db.GetLabel("Schedule_Time_must_greater") + " " + Vars.Static_OBJ.getMinimumTimeSetSchedule() + " " + db.GetLabel("hours");
                        ShowAlert();
                        cancel = true;
                    }
                    if (location == null) {
                        errorMessage = db.GetLabel("Pickup_not_found");
                        ShowAlert();
                        cancel = true;
                    }
                    if (location2 == null) {
                        errorMessage = db.GetLabel("Destination_not_found");
                        ShowAlert();
                        cancel = true;
                    }
                    if(imageURLList.isEmpty()){
                        errorMessage = db.GetLabel("Please_Upload_Images_of_Moving_Items");
                        ShowAlert();
                        cancel = true;
                    }
                    if (!cancel) {
                        // With the calendar box ticked, creation waits for calendar permission.
                        // onPermissionsGranted then runs CalculateDistance with Cons_Insert, so
                        // IncludingRide can write the event.
                        if (ChkAddToCalender.isChecked()) {
                            super.requestAppPermissions(new
                                    String[]{android.Manifest.permission.WRITE_CALENDAR,
                                    android.Manifest.permission.READ_CALENDAR}, ReadWriteCalendar);
                        } else {
                            showProgressDialog();
                            CalculateDistance(Cons_Insert);
                        }
                    }
                }
                break;
            }
            case R.id.txt_Add_Image: {
                // At most five images: adding is allowed while fewer than five are listed.
                if (imageURLList.size() < 5) {
                    UploadImage();
                }else {
                    errorMessage = db.GetLabel("Exceed_limit");
                    ShowAlert();
                }
                break;
            }
            case R.id.edtVehicleClass:{
               showVehicleListDialog();
               break;
            }
            case R.id.imgVehicle:{
                // The tag is set only when GetRideDetail loaded an assigned vehicle. On Lollipop
                // and later the photo opens with a shared element transition.
                if(imgVehicle.getTag()!=null){
                    Intent i = new Intent(ScheduleActivity.this, ImageFullViewActivity.class);
                    i.putExtra("URL", "" + imgVehicle.getTag());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ScheduleActivity.this,
                                imgVehicle, ViewCompat.getTransitionName(imgVehicle));
                        startActivity(i, options.toBundle());
                    } else {
                        startActivity(i);
                    }
                }
                break;
            }
        }

    }

    /**
     * Reloads the ride, saves the ids for the driver notification and asks the rider to confirm.
     * If the schedule time has passed or falls inside the minimum schedule window, the cancel fee
     * applies and CancelRideWithServicCharge runs; otherwise CancelRideWithFullRefund runs. The
     * progress dialog is hidden before the question.
     */
    public void CancelRide() {
        if(Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
        WebServices.AccessRide(ScheduleActivity.this, RideId, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                Type fooType = new TypeToken<Ride>() {
                }.getType();
                ride = gson.fromJson(response.toString(), fooType);
                // These ids are read later by CancelPushNotification, once cancelSchedule
                // succeeds.
                CSchedule_ID = "" + Schedule_ID;
                CRider_ID = "" + ride.RiderId;
                CRideID = "" + ride.RideId;
                CDriver_ID = "" + ride.DriverId;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScheduleActivity.this);
                new AlertDialog.Builder(ScheduleActivity.this).create();
                alertDialog.setTitle(db.GetLabel("Warning"));
                // Too late for a free cancellation: the rider is charged the cancel fee
                if (Support.IsTimeCrossed(SelectedDate) || Support.IsTimeDiffMinimumTimeSetSchedule(SelectedDate)) {
                    errorMessage = db.GetLabel("Cancel_ride_with_service_payment");
                    hideProgressDialog();
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The cancel fee becomes the ride's final fare before it is charged.
                            ride.FinalRideFare = Vars.Static_OBJ.getCancelFee();
                            CancelRideWithServicCharge();
                        }
                    })
                            .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.create().show();
                }
                else {
                    // With enough time left, the rider only confirms and the cancellation uses the
                    // full-refund path.
                    errorMessage = db.GetLabel("Are_you_sure_want_to_Cancel_the_Schedule");
                    hideProgressDialog();
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CancelRideWithFullRefund();
                        }
                    })
                            .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.create().show();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = "2-" + Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });
    }

    /**
     * Marks the ride with status 3 and the current time, then collects the cancel fee. Payment
     * option 0 charges the stored card through a Stripe token and /api/stripecharge, then passes
     * the new charge id to RideUpdateFinal in cancelfine mode. Any other option passes the ride's
     * existing InitialChargeCode. Success on either path continues to cancelSchedule.
     */
    public void CancelRideWithServicCharge(){
            Calendar c = new GregorianCalendar();
            currentDateStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(c.getTime());
            ride.StatusRideId = 3;
            ride.ApprovedDate = currentDateStr;
            if(Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
            // Payment option 0 is the card path; the card comes from the ride record loaded by
            // CancelRide.
            if (ride.PaymentOption == 0) {
                try {
                    cvv = String.valueOf(ride.CVV);
                    Card card = new Card(ride.CardNumber, Integer.valueOf(ride.ExpirationMonth), Integer.valueOf(ride.ExpirationYear), cvv);
                    Stripe stripe = new Stripe(this, Vars.Static_OBJ.getPublishKeyStripe());
                        stripe.createToken(
                                card,
                                new TokenCallback() {
                                    @Override
                                    public void onSuccess(Token token) {
                                        // The charge body holds the token, the fee amount and the
                                        // rider name.
                                        final Map<String, String> stripeParms = new HashMap<String, String>();
                                        stripeParms.put("Token", token.getId());
                                        stripeParms.put("Amount", String.valueOf(ride.FinalRideFare));
                                        stripeParms.put("CardHolderName", Vars.Static_OBJ.getRiderName());
                                        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, Support.GetPref(getApplicationContext(),"AccessURL")
                                                + "/api/stripecharge",
                                                new JSONObject(stripeParms),
                                                new com.android.volley.Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(final JSONObject response) {

                                                        try {
                                                            // Only a real ChargeId, not the string "null",
                                                            // continues to RideUpdateFinal.
                                                            if (!response.getString("ChargeId").equals(null) && !response.getString("ChargeId").equals("null")) {
                                                                final String ChargeId = response.getString("ChargeId");
                                                                if(Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
                                                                WebServices.RideUpdateFinal(ScheduleActivity.this, ride, "" + ride.RideId, ChargeId, "cancelfine", new AppController.JSONObjectCallback() {
                                                                    @Override
                                                                    public void onSuccess(JSONObject response) {
                                                                        cancelSchedule();
                                                                    }
                                                                    @Override
                                                                    public void onError(VolleyError error) {
                                                                        hideProgressDialog();
                                                                        errorMessage = Support.CatchVolleyError(error);
                                                                        ShowAlert();
                                                                        Log.e("onError: ", Support.CatchVolleyError(error));
                                                                    }
                                                                });
                                                            }
                                                        } catch (JSONException e1) {
                                                            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleAct/stripeRequest", e1, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                            e1.printStackTrace();
                                                        }
                                                    }
                                                },
                                                new com.android.volley.Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Support.ResetSSLException(getApplicationContext(), error);
                                                        if (error instanceof TimeoutError) {
                                                            Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                                            hideProgressDialog();
                                                        } else {
                                                            // Non-timeout errors are logged with the request
                                                            // parameters before the payment failure alert.
                                                            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleAct/createToken", "URL : /api/stripechargeParms: " + new Gson().toJson(stripeParms) + " || Error: " + Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                            errorMessage = db.GetLabel("Payment_not_success");
                                                            ShowAlert();
                                                        }
                                                    }
                                                }) {
                                            @Override
                                            public Map<String, String> getHeaders() throws AuthFailureError {
                                                // Every direct request here sends JSON with the
                                                // bearer token from the global app object.
                                                Map<String, String> headers = new HashMap<String, String>();
                                                headers.put("Content-Type", "application/json; charset=utf-8");
                                                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());

                                                return headers;
                                            }
                                            @Override
                                            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                                                try {
                                                    // An empty body becomes a null JSONObject instead of
                                                    // a parse error.
                                                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                                    return com.android.volley.Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null, HttpHeaderParser.parseCacheHeaders(response));
                                                } catch (UnsupportedEncodingException e) {
                                                    return com.android.volley.Response.error(new ParseError(e));
                                                } catch (JSONException je) {
                                                    return com.android.volley.Response.error(new ParseError(je));
                                                }
                                            }
                                        };
                                        // Zero retries, so a timed-out charge is not sent a second
                                        // time by the request queue.
                                        req.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout,
                                                0, 1f));
                                        req.setShouldCache(false);
                                        AppController.getInstance().addToRequestQueue(req);
                                    }

                                    @Override
                                    public void onError(Exception error) {
                                        Log.e("Exception stripe", error.toString());
                                        errorMessage = "21-Internet is not working";
                                        ShowAlert();
                                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 4", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }
                                }
                        );
                } catch (Exception e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 4", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            } else{
                // Other payment options do not charge again here; the existing charge code goes
                // with the cancelfine update.
                WebServices.RideUpdateFinal(ScheduleActivity.this, ride, "" + ride.RideId, ride.InitialChargeCode, "cancelfine", new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        cancelSchedule();
                    }
                    @Override
                    public void onError(VolleyError error) {
                        hideProgressDialog();
                        errorMessage = Support.CatchVolleyError(error);
                        ShowAlert();
                        Log.e("onError: ", Support.CatchVolleyError(error));
                    }
                });
            }
    }
    
    /**
     * Marks the ride as cancelled with status 3 and the current time, and sends it in cancel mode
     * with its InitialChargeCode. On success it removes the Firebase ride node and runs
     * cancelSchedule.
     */
    public void CancelRideWithFullRefund(){
        showProgressDialog();
        Calendar c = new GregorianCalendar();
        currentDateStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(c.getTime());
        ride.StatusRideId = 3;
        ride.ApprovedDate = currentDateStr;
        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
            WebServices.RideUpdateFinal(ScheduleActivity.this, ride, "" + ride.RideId, ride.InitialChargeCode, "cancel", new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    RemoveRideFromFirebase();
                    cancelSchedule();
                }
                @Override
                public void onError(VolleyError error) {
                    hideProgressDialog();
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                    Log.e("onError: ", Support.CatchVolleyError(error));
                }
            });
    }

    /**
     * Posts the charge id to /api/striperefund. A ChargeId of null or "null" is an error: user
     * errors show the server's message, others are logged with the request. On success a toast
     * confirms the refund; Redirection "2" then continues with AccessRiderCard for a new payment,
     * while "1" stops there.
     */
    private void Refund(final String id, final String Redirection) {
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("Id", id);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Support.GetPref(getApplicationContext(),"AccessURL") + "/api/striperefund", new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A null ChargeId is read as a refund failure, and ErrorType decides
                            // whose message is shown.
                            if (response.getString("ChargeId").equals(null) || response.getString("ChargeId").equals("null")) {
                                if(response.getString("ErrorType").equalsIgnoreCase("User")){
                                    errorMessage=response.getString("ErrorMessage");
                                    ShowAlert();
                                }else{
                                    errorMessage=db.GetLabel("Please_Try_Again");
                                    Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/Payment/stripeRequest","ErrorType = " + response.getString("ErrorType") +
                                            " ErrorMessage = " + response.getString("ErrorMessage"),
                                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/Payment/stripeRequest",
                                            new Gson().toJson(jsonParams),
                                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            } else {
                                response.getString("ChargeId");
                                Toast.makeText(getApplicationContext(), db.GetLabel("Refunded_Successfully"), Toast.LENGTH_SHORT).show();

                                if (!Redirection.equals("1")) {
                                    if (Redirection.equals("2")) {
                                        AccessRiderCard();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/ScheduleActivity 24",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Support.ResetSSLException(getApplicationContext(),error);
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/ScheduleAct/stripeRequest",
                            "URL: /api/striperefund " +
                                    "Parms: " + new Gson().toJson(jsonParams) + " || Error: " + Support.GetError(error),
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                    errorMessage = db.GetLabel("Payment_not_success");
                    ShowAlert();
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                    JSONObject res = null;
                    if (jsonString != null && jsonString.length() > 0) {
                        res = new JSONObject(jsonString);
                    }
                    return Response.success(res, HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };

        // No retries, as for the charge requests.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Saves the schedule with status 4 and no driver, keeping the loaded dates, class and
     * description, after deleting any calendar event. When the server answers with a ScheduleId it
     * removes the Firebase ride node and calls CancelPushNotification, which closes the screen.
     */
    public void  cancelSchedule(){
        SaveSchedule saveSchedule = new SaveSchedule();
        saveSchedule.DeliveryDescription = txtDescription.getText().toString();
        saveSchedule.RideId =Support.StringToLong(RideId);
        saveSchedule.ScheduleId = Schedule_ID;
        saveSchedule.RiderId = Vars.Static_OBJ.getRiderId();
        saveSchedule.ScheduleStatusId = "4";
        saveSchedule.RegisteredDate = RegisterdDate;
        saveSchedule.VehicleClassId = SelectedVehicleClassId;
        saveSchedule.ScheduleDateTime = SelectedDate;
        saveSchedule.DriverId = null;
        // The event id may be the string "null", which means there is nothing to delete.
        if(CalenderEventId!=null) {
            if (!CalenderEventId.equals("null")) {
                Support.DeleteCalendarEntry(this, CalenderEventId);
                CalenderEventId = null;
            }
        }

        if (Support.IsNetworkNotConnected(this))
            return;
        WebServices.UpdateSchedule(this, saveSchedule, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Nothing happens without ScheduleId in the reply; the progress dialog stays
                    // up.
                    if(response.has("ScheduleId")){
                        Schedule_ID = response.getString("ScheduleId");
                        RemoveRideFromFirebase();
                        CancelPushNotification();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/ScheduleActivity 5",e,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                if (volleyError instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = "28-" + Support.CatchVolleyError(volleyError);
                    ShowAlert();
                }

            }
        });
    }

    /**
     * Deletes the rides child of this ride under Vars.Firebase_DB; an empty RideId skips it.
     */
    public void RemoveRideFromFirebase(){
        if(!RideId.isEmpty()) {
            String childPath = Vars.Firebase_DB + "/rides/" + RideId;
            AppController.getFirebaseRef().child(childPath).removeValue();
        }
    }

    /**
     * Refreshes the fares for the pickup city and starts the toll lookup, whose callback runs
     * CalculateFairWithTollPrice. It needs text in both address fields and a chosen class;
     * otherwise the fare panel is hidden. Every path of the toll callback, errors included,
     * continues with a toll of 0 when no toll is known.
     */
    public void CalculateFare(final int Source){
        if(mAutocompleteView.getText().length()==0||mAutocompleteView2.getText().length()==0){
            relative_MinimalFare.setVisibility(View.GONE);
            return;
        }
        if(SelectedVehicleClassId==0){
            relative_MinimalFare.setVisibility(View.GONE);
            return;
        }

        if(mAutocompleteView.getText().length()!=0) {
            WebServices.GetCityNameFromLatLong(this, location , new AppController.StringRequestCallback() {
                @Override
                public void onSuccess(String response) {

                    // The city name is kept in a field and used for the fare lookup.
                    cityName = response;
                    if (Support.IsNetworkNotConnected(ScheduleActivity.this))
                        return;
                    WebServices.AccessLoadingVehicleClassList(ScheduleActivity.this, cityName, new AppController.JSONArrayCallback() {
                        @Override
                        public void onSuccess(JSONArray response) {
                            try {
                                // A fresh Ride starts here with only CityId set; IncludingRide
                                // fills the rest for a new schedule.
                                ride = new Ride();
                                for (int jsonIndex = 0; jsonIndex < response.length(); jsonIndex++) {
                                    for (int vehicleIndex = 0; vehicleIndex < VehiclePojo.size(); vehicleIndex++) {
                                        JSONObject obj = response.getJSONObject(jsonIndex);
                                        VehicleClass v = VehiclePojo.get(vehicleIndex);
                                        // Matches on class id and loading flag and updates fare,
                                        // image and minimum fare for every match. Only the
                                        // selected class with the selected flag goes on to the
                                        // toll lookup.
                                        if (obj.getInt("VehicleClassId") == v.getVehicleClassId()) {
                                            if (obj.getBoolean("UserLoading") == v.isUserLoading()) {
                                                v.setVehicleFare(obj.getDouble("VehicleFare"));
                                                v.setImageUrl(obj.getString("ImageUrl"));
                                                v.setMinimumFare(obj.getDouble("VehicleFare") + Vars.Static_OBJ.getServiceFee());
                                                VehiclePojo.set(vehicleIndex, v);
                                                if (SelectedVehicleClassId == v.getVehicleClassId() && isUserLoading == v.isUserLoading()) {
                                                    String cityId = obj.getString("CityId");
                                                    // Stores the city's per-mile rate and state id for
                                                    // the fare and the price adjustment, and puts the
                                                    // class fare in the global object, where
                                                    // CalculateFairWithTollPrice reads it.
                                                    mileFare = obj.getDouble("MileFare");
                                                    state_id = obj.getString("StateId");


                                                    ride.CityId = Support.StringToInteger(cityId);
                                                    Vars.Static_OBJ.setVehicleFare(v.getVehicleFare());

                                                           WebServices.GetTollPrice(ScheduleActivity.this, new LatLng(location.latitude, location.longitude), new LatLng(location2.latitude, location2.longitude), new AppController.JSONArrayCallback() {
                                                               @Override
                                                               public void onSuccess(JSONArray response) {
                                                                   try {
                                                                       // Adds up cash_value_USA over all returned toll
                                                                       // entries; an empty list means no toll.
                                                                       if (response.length() > 0) {
                                                                           TollPrise = 0;
                                                                           for (int i = 0; i < response.length(); i++) {
                                                                               JSONObject obj = new JSONObject(response.get(i).toString());
                                                                               TollPrise += obj.getDouble("cash_value_USA");
                                                                           }
                                                                           CalculateFairWithTollPrice(Source);
                                                                       }else{
                                                                           TollPrise = 0;
                                                                           CalculateFairWithTollPrice(Source);
                                                                       }
                                                                   }catch (Exception e){
                                                                       e.printStackTrace();
                                                                       TollPrise = 0;
                                                                       CalculateFairWithTollPrice(Source);
                                                                       Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/ScheduleActivity 3",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                                   }
                                                               }

                                                               @Override
                                                               public void onError(VolleyError volleyError) {
                                                                   // A failed toll lookup still goes on with a toll of
                                                                   // 0, so the fare and save chain continue.
                                                                   hideProgressDialog();
                                                                   TollPrise = 0;
                                                                   CalculateFairWithTollPrice(Source);
                                                                   if (volleyError instanceof TimeoutError) {
                                                                       Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                                                   }
                                                               }
                                                           });
                                                    // Leaves the inner loop over VehiclePojo; the outer
                                                    // loop goes on over the remaining city entries.
                                                    break;

                                                }


                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(VolleyError volleyError) {
                            Support.ResetSSLException(getApplicationContext(),volleyError);
                            if (volleyError instanceof TimeoutError) {
                                Support.ShowAlert(ScheduleActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
                                hideProgressDialog();
                            } else {
                                hideProgressDialog();
                                errorMessage = "46-" + Support.CatchVolleyError(volleyError);
                                ShowAlert();
                            }
                        }
                    });
                }

                @Override
                public void onError(VolleyError volleyError) {
                    if (volleyError instanceof TimeoutError) {
                        Support.ShowAlert(ScheduleActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
                        hideProgressDialog();
                    }else {
                        errorMessage = "133-" + Support.CatchVolleyError(volleyError);
                        ShowAlert();
                    }
                    return;
                }
            });
        }
    }

    /**
     * Works out totalFare and stores it in the global object, then fetches a price adjustment for
     * the schedule date and, depending on Source, goes on to IncludingRide or UpdateRide. The
     * total is the service fee plus the mile charge, the minute charge and the tolls, plus an
     * assistant charge when assistants are selected.
     */
    private void CalculateFairWithTollPrice(final int Source){
        try {
            double MinuteFare = 0.0;
            // Up to 30 minutes costs the flat class fare; beyond that the 30-minute fare is scaled
            // per minute. With a class fare of 60 and 45 minutes the minute charge is 60 / 30 × 45
            // = 90.
            if (minuteDuration < 31) {
                MinuteFare = Vars.Static_OBJ.getVehicleFare();
            } else {
                MinuteFare = (Vars.Static_OBJ.getVehicleFare() / 30) * minuteDuration;

            }

            // Example: a rate of 1.5 over 10 miles gives 15. With a service fee of 5, a minute
            // charge of 90 and a toll of 4, the total is 114.
            double MileFare = mileFare * mile;
            totalFare = Vars.Static_OBJ.getServiceFee()+MileFare  + MinuteFare+TollPrise;

            // Assistant charge is assistants × hourly rate / 60 × minutes: 2 assistants at 30 per
            // hour for 45 minutes add 45.
            if (Vars.Static_OBJ.getAssistantHourFareSelected()>0) {
                double assistentFair = ((Vars.Static_OBJ.getAssistantHourFareSelected() * Vars.Static_OBJ.getAssistantHourFare()) / 60) * minuteDuration;
                totalFare += assistentFair;
            }

            Vars.Static_OBJ.setPaymentAmount(totalFare);

            // A total of 0 or less hides the fare panel and shows --.
            if(totalFare<=0){
                relative_MinimalFare.setVisibility(View.GONE);
                lblTotalFare1.setText("--");
            }else{
                relative_MinimalFare.setVisibility(View.VISIBLE);
                lblTotalFare1.setText(String.format("$ %.2f", totalFare));
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm", Locale.US);
            String startTime = "";
            String ScheduleStartTime = txtDate.getText().toString();
            SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
            String fromDate = ScheduleStartTime;
            String endTime = "";
            // Splits the shown date into yyyy-MM-dd and HH:mm for the adjustment request; if
            // parsing fails, both stay empty.
            try {

                startTime = df.format(curFormater.parse(fromDate));
                endTime = timeformat.format(curFormater.parse(fromDate));
            } catch (Exception e) {
                endTime = endTime.replace("AM", "A.M").replace("PM", "P.M");

            }



        //GetPriceAdjustment>>
            WebServices.GetPriceAdjustment(ScheduleActivity.this, state_id, "" + ride.CityId, startTime, endTime, new AppController.JSONArrayCallback() {
                @Override
                public void onSuccess(JSONArray response) {
                try{
                    // Only the first adjustment entry is used. AdjustedAmount is Price / 60 times
                    // the minutes from now until the trip ends or the window closes, whichever
                    // comes first. A Price of 12 and a 40-minute trip ending before the window
                    // closes give 40 × 0.2 = 8.
                    if (response.length() > 0) {
                        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        SimpleDateFormat curFormater1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                        String InitialDate = d.format(curFormater1.parse(response.getJSONObject(0).getString("InitialDate")));
                        String FinalDate = d.format(curFormater1.parse(response.getJSONObject(0).getString("FinalDate")));

                        double Price = response.getJSONObject(0).getDouble("Price");
                        String InitialHour = response.getJSONObject(0).getString("InitialHour");
                        String FinalHour = response.getJSONObject(0).getString("FinalHour");

                        Vars.Static_OBJ.setPriceAdjustment(Price);

                        String Date_StartTimex = InitialDate + " " + InitialHour;
                        String Date_EndTimex = FinalDate + " " + FinalHour;

                        // The window is measured from the current time, cut to whole seconds by
                        // formatting and parsing, not from the schedule time.
                        Calendar now = Calendar.getInstance();
                        String currentLocalTime = curFormater.format(now.getTime());
                        now.setTime(curFormater.parse(currentLocalTime));
                        now.add(Calendar.MINUTE, Integer.parseInt(String.valueOf(ScheduleActivity.this.minuteDuration)));

                        String NowPlusTripTime = curFormater.format(now.getTime());
                        Date FinalDate1 = curFormater.parse(Date_EndTimex);
                        Date NowPlusTripTime1 = curFormater.parse(NowPlusTripTime);

                        long tripFinalTime=0;
                        if (NowPlusTripTime1.before(FinalDate1)) {
                            tripFinalTime=Support.GetMinsDiff(currentLocalTime,NowPlusTripTime);
                        } else {
                            tripFinalTime=Support.GetMinsDiff(currentLocalTime, Date_EndTimex);
                        }
                        double perminutefare = Price /60;
                        double TimeBaseFare=tripFinalTime*perminutefare;
                        AdjustedAmount=TimeBaseFare;

                    } else {
                        AdjustedAmount=0.0;
                        Vars.Static_OBJ.setPriceAdjustment(0.0);
                    }
                    // The adjustment is not added to the total; the original and payment amounts
                    // both become totalFare.
                    Vars.Static_OBJ.setOriginalAmount(Support.StringToDouble(totalFare+""));
                    Vars.Static_OBJ.setPaymentAmount(Support.StringToDouble(totalFare+""));


                        // Cons_Calculate stops here, once the fare is shown.
                        if(Source == Cons_Insert){
                            ride.PriceForAdjustment=Vars.Static_OBJ.getPriceAdjustment();
                            IncludingRide();
                        }else if(Source == Cons_Update){
                            UpdateRide();
                        }

                    }catch(Exception e){
                        errorMessage = db.GetLabel("Please_Try_Again");
                        hideProgressDialog();
                        Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/NewMapActivity/GetPriceAdjustment",e,
                                Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
                }

            @Override
            public void onError(VolleyError volleyError) {
                if (volleyError instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = Support.CatchVolleyError(volleyError);
                    ShowAlert();
                    hideProgressDialog();
                }
            }
        });

        } catch (Exception e) {
            Support.SendErrorLogToServer(ScheduleActivity.this,"android/rider/ScheduleAct/AccessCityInfo",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
            e.printStackTrace();
        }
    }

    /**
     * Saves changes to an existing ride and its schedule. It reloads the ride from the server and
     * sets coordinates, notes, status 6, mile rate, tolls, adjustment, initial fare and miles,
     * then saves it. It then saves the schedule with the new date and class and uploads new images
     * through SendImages.
     */
    private void UpdateRide() {
        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
        WebServices.AccessRide(ScheduleActivity.this, RideId, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                Type listType = new TypeToken<Ride>() {
                }.getType();
                ride = gson.fromJson(response.toString(), listType);
                ride.TollCost = TollPrise;
                ride.PriceForAdjustment = Vars.Static_OBJ.getPriceAdjustment();

                // Coordinates are cut to six decimals by formatting and parsing them back.
                DecimalFormat f8 = new DecimalFormat("############.000000");
                String str_lat = f8.format(location.latitude);
                ride.InitialRiderLatitude = Support.StringToDouble(str_lat);
                String str_lng = f8.format(location.longitude);
                ride.InitialRiderLongitude = Support.StringToDouble(str_lng);
                String str_lat2 = f8.format(location2.latitude);
                ride.FinalRiderLatitude = Support.StringToDouble(str_lat2);
                String str_lng2 = f8.format(location2.longitude);
                ride.FinalRiderLongitude = Support.StringToDouble(str_lng2);

                ride.AddressReferenceRider = txtReferencePickup.getText().toString();
                ride.AddressReferenceRider2 = txtReferencePickup2.getText().toString();
                ride.StatusRideId = 6;
                ride.MileFare = mileFare;


                double paypalFare;
                DecimalFormat f = new DecimalFormat("########.00");
                DecimalFormat f2 = new DecimalFormat("#.##");
                // The initial fare is the total plus the PayPal extra percent, rounded to cents:
                // 114 with 4 percent gives 118.56.
                paypalFare = (totalFare + (totalFare * ((double) Vars.Static_OBJ.getPaypalEstimateExtraPercent())) / 100.0);
                String Str_paypalFare = f.format(paypalFare);
                ride.InitialRideFare = Support.StringToDouble(Str_paypalFare);
                String Str_mile = f2.format(mile);
                ride.InitialMiles = Support.StringToDouble(Str_mile);


                if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
                WebServices.UpdateRide(ScheduleActivity.this, ride, new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response1) {
                            // A reply without RideId shows a generic network message and stops.
                            if (response1.has("RideId")) {
                                try {
                                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                                    String startdatefromuser = txtDate.getText().toString();


                                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                                                    GregorianCalendar cal = new GregorianCalendar();


                                                    SaveSchedule saveSchedule = new SaveSchedule();

                                                    saveSchedule.DeliveryDescription = txtDescription.getText().toString();
                                                    saveSchedule.RideId = Support.StringToLong(RideId);

                                                    saveSchedule.ScheduleId = Schedule_ID;
                                                    saveSchedule.RiderId = Vars.Static_OBJ.getRiderId();
                                                    // Keeps the schedule's current status id instead of
                                                    // resetting it.
                                                    saveSchedule.ScheduleStatusId = ScheduleStatusId;
                                                    saveSchedule.RegisteredDate = RegisterdDate;

                                                    saveSchedule.VehicleClassId = SelectedVehicleClassId;
                                                    try {
                                                        // Converts dd-MM-yyyy hh:mm a to yyyy-MM-dd
                                                        // HH:mm:ss. If that fails it tries again with the
                                                        // A.M and P.M spellings, and a second failure
                                                        // reaches the ParseException handler below.
                                                        saveSchedule.ScheduleDateTime = formatter2.format(formatter.parse(startdatefromuser));
                                                    } catch (Exception e) {
                                                        saveSchedule.ScheduleDateTime = formatter2.format(formatter.parse(startdatefromuser.replace("AM", "A.M").replace("PM", "P.M")));
                                                    }
                                                    saveSchedule.DriverId = null;

                                                    // Any existing calendar event is removed; a new one
                                                    // is added only when the calendar box is ticked.
                                                    if (CalenderEventId != null && !CalenderEventId.equals("null")) {
                                                        Support.DeleteCalendarEntry(ScheduleActivity.this, CalenderEventId);
                                                        CalenderEventId = null;
                                                    }

                                                    if (ChkAddToCalender.isChecked()) {
                                                        CalenderEventId = Support.AddScheduleToCalender(ScheduleActivity.this, saveSchedule.DeliveryDescription,
                                                                ride.PickupAddress, saveSchedule.ScheduleDateTime);
                                                        saveSchedule.RiderCalanderEventId = CalenderEventId;
                                                    }
                                                    if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
                                                    WebServices.UpdateSchedule(ScheduleActivity.this, saveSchedule, new AppController.JSONObjectCallback() {
                                                        @Override
                                                        public void onSuccess(JSONObject response) {
                                                            try {
                                                                if (response.has("ScheduleId")) {
                                                                    Schedule_ID = response.getString("ScheduleId");
                                                                    // New images are uploaded only after the schedule
                                                                    // update succeeds, and SendImages then leads on to
                                                                    // payment.
                                                                    SendImages(0);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 25", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                                Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity/UpdateSchedule Parms", new Gson().toJson(saveSchedule), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(VolleyError error) {
                                                            if (error instanceof TimeoutError) {
                                                                Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                                                hideProgressDialog();
                                                            } else {
                                                                errorMessage = "28-" + Support.CatchVolleyError(error);
                                                                ShowAlert();
                                                            }
                                                        }
                                                    });

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 26", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            } else {
                                errorMessage = "27-Internet is not working, try again";
                                ShowAlert();
                            }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideProgressDialog();
                        } else {
                            errorMessage = "28-" + Support.CatchVolleyError(error);
                            ShowAlert();
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = "2-" + Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });
    }

    /**
     * Creates a new ride from the form and the fare fields, then a schedule with status 1 for it,
     * then uploads the images. Prev_location and Prev_location2 are set to the current points, so
     * SendImages finds them unchanged and, with no loaded ride detail, goes to AccessRiderCard.
     */
    private void IncludingRide() {
        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        Calendar cal = new GregorianCalendar();
        // The requested and initial dates are both the current time in yyyy-MM-dd HH:mm:ss.
        ride.RequestedDate = formatter2.format(cal.getTime());
        ride.InitialDate = formatter2.format(cal.getTime());

        ride.DriverId = null;
        ride.RiderId = Vars.Static_OBJ.getRiderId();

        DecimalFormat f8 = new DecimalFormat("############.000000");
        String str_lat = f8.format(location.latitude);
        ride.InitialRiderLatitude = Support.StringToDouble(str_lat);
        String str_lng = f8.format(location.longitude);
        ride.InitialRiderLongitude = Support.StringToDouble(str_lng);
        String str_lat2 = f8.format(location2.latitude);
        ride.FinalRiderLatitude = Support.StringToDouble(str_lat2);
        String str_lng2 = f8.format(location2.longitude);
        ride.FinalRiderLongitude = Support.StringToDouble(str_lng2);
        Prev_location = location;
        Prev_location2 = location2;

        ride.AddressReferenceRider = txtReferencePickup.getText().toString();
        ride.AddressReferenceRider2 = txtReferencePickup2.getText().toString();
        ride.PickupAddress = mAutocompleteView.getText().toString();
        ride.DestinationAddress = mAutocompleteView2.getText().toString();
        ride.StatusRideId = 6;
        ride.MileFare = mileFare;
        ride.VehicleClassId = SelectedVehicleClassId + "";
        // Fare parts come from the global object, where CalculateFare and
        // CalculateFairWithTollPrice stored them.
        ride.ServiceFee = Vars.Static_OBJ.getServiceFee();
        ride.VehicleFare = Vars.Static_OBJ.getVehicleFare();
        ride.AssistantHourFare = Vars.Static_OBJ.getAssistantHourFare();
        ride.AssistantSelected = Vars.Static_OBJ.getAssistantHourFareSelected();

        double paypalFare;
        DecimalFormat f = new DecimalFormat("########.00");
        paypalFare = (totalFare + (totalFare * ((double) Vars.Static_OBJ.getPaypalEstimateExtraPercent())) / 100.0);
        String Str_paypalFare = f.format(paypalFare);
        ride.InitialRideFare = Support.StringToDouble(Str_paypalFare);
        // Miles are rounded to two decimals with the same pattern as the fare.
        String Str_mile = f.format(mile);
        ride.InitialMiles = Support.StringToDouble(Str_mile);
        ride.TollCost = TollPrise;
        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
        WebServices.CreateRide(ScheduleActivity.this, ride, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("RideId")) {
                    try {
                        // The new id is kept as text in RideId for the schedule, image upload,
                        // ride room and payment calls that follow.
                        RideId = response.getLong("RideId") + "";
                        ride.RideId = response.getLong("RideId");

                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                        String startdatefromuser = txtDate.getText().toString();
                        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        Calendar cal = new GregorianCalendar();
                        SaveSchedule saveSchedule = new SaveSchedule();
                        saveSchedule.DeliveryDescription = txtDescription.getText().toString();
                        saveSchedule.RideId = response.getLong("RideId");

                        saveSchedule.ScheduleId = Schedule_ID;

                        saveSchedule.RiderId = Vars.Static_OBJ.getRiderId();
                        saveSchedule.ScheduleStatusId = "1";
                        // A new schedule is registered with the current time and status 1.
                        saveSchedule.RegisteredDate = formatter2.format(cal.getTime());

                        saveSchedule.VehicleClassId = SelectedVehicleClassId;
                        try {
                            saveSchedule.ScheduleDateTime = formatter2.format(formatter.parse(startdatefromuser));
                        } catch (Exception e) {
                            saveSchedule.ScheduleDateTime = formatter2.format(formatter.parse(startdatefromuser.replace("AM", "A.M").replace("PM", "P.M")));
                        }
                        saveSchedule.DriverId = null;


                        // The calendar event is added only when the box is ticked; calendar
                        // permission was already granted on that path.
                        if (ChkAddToCalender.isChecked()) {
                            CalenderEventId =  Support.AddScheduleToCalender(ScheduleActivity.this, saveSchedule.DeliveryDescription,
                                    ride.PickupAddress, saveSchedule.ScheduleDateTime);
                            saveSchedule.RiderCalanderEventId = CalenderEventId;
                        }
                        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) return;
                        WebServices.CreateSchedule(ScheduleActivity.this, saveSchedule, new AppController.JSONObjectCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    if (response.has("ScheduleId")) {
                                        Schedule_ID = response.getString("ScheduleId");
                                        SendImages(0);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 16", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                if (error instanceof TimeoutError) {
                                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                    hideProgressDialog();
                                } else {
                                    errorMessage = "28-" + Support.CatchVolleyError(error);
                                    ShowAlert();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleAct/CreateRide", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        e.printStackTrace();
                        errorMessage = "26-Internet is not working, try again";
                        ShowAlert();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 17", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                } else {
                    errorMessage = "27-Internet is not working, try again";
                    ShowAlert();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    errorMessage = "28-" + Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });

    }

    /**
     * Uploads the images one at a time: each upload's response calls this method again with the
     * next position. Images whose id is not 0 are already on the server and are skipped. After the
     * last image it writes the ride room and chat state, then chooses the payment step.
     */
    public void SendImages(final int Position) {
        if (imageURLList.size() > Position) {
            if (imageURLList.get(Position).getRideImageId().equals("0")) {
                UploadRideImageService service = new UploadRideImageService();
                service.setAppActivity(this.getApplicationContext());
                // Each upload is linked to the ride; image id 0 marks it as new.
                service.setParms(RideId + "", "0");
                service.SendImage("image", imageURLList.get(Position).getRideImageUrl());
                service.setListener(new ResponseListener() {
                    @Override
                    public void onServerResponse(String response) {
                        SendImages(Position + 1);
                    }
                });
                service.execute(new String[0]);
            } else {
                SendImages(Position + 1);
            }
        } else {
            // all images sent: publish the ride information room
            Pojo_Ride_Information rider_driver_info = new Pojo_Ride_Information();
            rider_driver_info.setSchedule_id(Schedule_ID);
            rider_driver_info.setRide_id(RideId + "");
            rider_driver_info.setRider_id(Vars.Static_OBJ.getRiderId() + "");

            // No driver yet: the driver fields are empty or 0 and the room status is 6.
            rider_driver_info.setDriver_id("0");
            rider_driver_info.setDriver_device_id("0");
            rider_driver_info.setDriver_email("");
            rider_driver_info.setDriver_platform("");
            rider_driver_info.setRider_platform("android");
            rider_driver_info.setRider_device_id(Support.GetDeviceId(ScheduleActivity.this));
            rider_driver_info.setStatus("6");
            rider_driver_info.setRider_cellnumber(Vars.Static_OBJ.getCellPhone() + "");
            rider_driver_info.setDriver_cellnumber("");

            rider_driver_info.setPickup_latitude(location.latitude + "");
            rider_driver_info.setPickup_longitude(location.longitude + "");
            rider_driver_info.setDestination_latitude(location2.latitude + "");
            rider_driver_info.setDestination_longitude(location2.longitude + "");
            rider_driver_info.setVehicle_class_id(SelectedVehicleClassId + "");
            rider_driver_info.setRider_name(Vars.Static_OBJ.getRiderName() + "");

            rider_driver_info.setRider_email(Vars.Static_OBJ.getEmail() + "");

            rider_driver_info.setDriver_name("");


            rider_driver_info.setVehicle_number("");
            rider_driver_info.setDriver_image("");
            rider_driver_info.setVehicle_name("");
            rider_driver_info.setVehicle_photo("");
            rider_driver_info.setVehicle_make("");
            rider_driver_info.setDriver_rating("0");
            rider_driver_info.setRide_images("");
            // The loading choice is stored as the text true or false.
            rider_driver_info.setUser_loading(isUserLoading + "");
            WebServices.CreateUpdateRideRoom(ScheduleActivity.this, RideId + "", rider_driver_info);

            // reset the chat request state
            Pojo_Typing typeChat = new Pojo_Typing();
            typeChat.setChat_request("null");
            WebServices.CreateUpdateTypeRoom(ScheduleActivity.this, RideId + "", typeChat);

            // Hides the progress dialog before the payment step, which may show its own.
            hideProgressDialog();

            // Payment step. If pickup and destination are unchanged and the loaded ride has a
            // charge code, the driver request is sent again. If a point changed, the old charge is
            // refunded with redirection 2, which then opens AccessRiderCard. A new ride, or one
            // without a charge, goes straight to AccessRiderCard.
            if (Prev_location != null && Prev_location2 != null) {
                // == compares object identity, so a point replaced by geocoding counts as changed
                // even when the coordinates are the same.
                if (Prev_location == location && Prev_location2 == location2) {
                    if (scheduleDetail != null && scheduleDetail.getInitialChargeCode() != null)
                        SendDriverRequest();
                    else AccessRiderCard();
                } else {
                    if(ride.InitialChargeCode!=null)
                       Refund(ride.InitialChargeCode,"2");
                    else AccessRiderCard();
                }
            } else {
                AccessRiderCard();
            }
        }
    }

    /**
     * Charges the estimated fare after the rider confirms. The amount is the payment amount, or
     * the discounted amount when a promo code is applied. An empty or 0 payment option charges the
     * stored card with Stripe and passes the charge id to UpdatePaymentInfoToRide with method 0.
     * Any other option starts a Braintree PayPal one-time payment, whose nonce arrives in
     * onPaymentMethodNonceCreated.
     */
    public void ConfirmPayment() {
        Estimated_Fare = Vars.Static_OBJ.getPaymentAmount();
        if (Vars.Static_OBJ.isPromoCodeApplied()) {
            Estimated_Fare = Vars.Static_OBJ.getDiscountAmount();
        }
        // CurrentPaymentOption is written by GetRideDetail and AccessRiderCard.
        if (Support.GetPref(ScheduleActivity.this, "CurrentPaymentOption").isEmpty() || Support.GetPref(ScheduleActivity.this, "CurrentPaymentOption").equals("0")) {
            try {
                showProgressDialog();
                // The card comes from the fields AccessRiderCard or the payment method result
                // filled in.
                Card card = new Card(cardNumber, month, year, cvv);
                Stripe stripe = new Stripe(getApplicationContext(), Vars.Static_OBJ.getPublishKeyStripe());
                stripe.createToken(card, new TokenCallback() {
                    public void onSuccess(Token token) {
                        // Formats to two decimals and replaces a comma with a dot, so a locale
                        // with comma decimals still sends 45.50.
                        double tempef = Support.StringToDouble("" + Estimated_Fare);
                        DecimalFormat df = new DecimalFormat("#.00");
                        final String EstimatedFare = df.format(tempef).replace(",", ".");
                        // The progress text follows the three save steps, which continue in
                        // UpdatePaymentInfoToRide.
                        pDialog.setMessage("Saving (step 1/3)");
                        Map<String, String> params = new HashMap<>();
                        params.put("Token", token.getId());
                        params.put("Amount", EstimatedFare);
                        params.put("CardHolderName", Vars.Static_OBJ.getRiderName());
                        params.put("Capture", "F");
                        JSONObject jobj = new JSONObject(params);
                        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, Support.GetPref(ScheduleActivity.this.getApplication(), "AccessURL") + "/api/stripecharge", jobj,
                                new com.android.volley.Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Vars.Static_OBJ.setCheckout(true);
                                        try {
                                            if (!response.getString("ChargeId").equals(null) && !response.getString("ChargeId").equals("null")) {
                                                String ChargeCode = response.getString("ChargeId");
                                                if (Support.IsNetworkNotConnected(ScheduleActivity.this)) {
                                                    return;
                                                }
                                                UpdatePaymentInfoToRide(ChargeCode, "0");
                                            } else {
                                                // A null ChargeId with ErrorType User shows the
                                                // server's message; other errors show a retry label
                                                // and are logged with the request.
                                                if (response.getString("ErrorType").equalsIgnoreCase("User")) {

                                                    errorMessage = response.getString("ErrorMessage");
                                                    ShowAlert();
                                                } else {

                                                    errorMessage = db.GetLabel("Please_Try_Again");
                                                    ShowAlert();
                                                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Payment/stripeRequest", "ErrorType = " + response.getString("ErrorType") + " ErrorMessage = " + response.getString("ErrorMessage"), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Payment/stripeRequest", new Gson().toJson(params), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Payment/stripeRequest", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            e.printStackTrace();
                                        }

                                    }
                                },
                                new com.android.volley.Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Support.ResetSSLException(getApplicationContext(), error);
                                        if (error instanceof TimeoutError) {
                                            Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                            hideProgressDialog();
                                        } else {
                                            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Payment/stripeRequest", "URL : /api/stripecharge Parms: " + new Gson().toJson(params) + " || Error: " + Support.GetError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
                                            errorMessage = db.GetLabel("Payment_not_success");
                                            errorMessage = Support.CatchVolleyError(error);
                                            ShowAlert();
                                        }
                                    }
                                }
                        ) {
                            @Override
                            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                                try {
                                    String jsonString = new String(response.data,
                                            HttpHeaderParser.parseCharset(response.headers));
                                    return Response.success(jsonString != null && jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                                            HttpHeaderParser.parseCacheHeaders(response));
                                } catch (UnsupportedEncodingException e) {
                                    return Response.error(new ParseError(e));
                                } catch (JSONException je) {
                                    return Response.error(new ParseError(je));
                                }
                            }

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/json; charset=utf-8");
                                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                                return headers;
                            }
                        };
                        // No retries for the charge request
                        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        jsonObjReq.setShouldCache(false);
                        AppController.getInstance().addToRequestQueue(jsonObjReq);
                    }

                    // Stripe token errors are serialized with Gson, and their detailMessage, when
                    // present, replaces the generic label.
                    public void onError(Exception error) {
                        errorMessage = db.GetLabel("Payment_invalid");
                        try {
                            JSONObject jObjError = new JSONObject(new Gson().toJson(error));

                            if (jObjError.has("detailMessage")) {
                                errorMessage = jObjError.getString("detailMessage");
                            }
                            ShowAlert();
                        } catch (Exception e) {
                            ShowAlert();
                            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 6", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        }
                    }
                });
            } catch (AuthenticationException e) {
                Log.e("Exception stripe", e.toString());
                errorMessage = e.getMessage();
                Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 7", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                ShowAlert();
            }
        } else {
            // The PayPal amount adds the extra percent and is rounded to cents: 50 with 4 percent
            // gives 52.00.
            double NonRoundFare = Estimated_Fare + (Vars.Static_OBJ.getPaypalEstimateExtraPercent() * Estimated_Fare / 100.0D);
            final double finalAmount = Support.StringToDouble((new DecimalFormat("#.00")).format(NonRoundFare));
            PaypalChargeType = "Charge";
            PaypalChargePrice = finalAmount + "";

            WebServices.GetClientToken(ScheduleActivity.this, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        // The client token from the server creates the Braintree fragment on this
                        // activity, so its results reach the listener methods at the end of this
                        // class.
                        mBraintreeFragment = BraintreeFragment.newInstance(ScheduleActivity.this, json.getString("Token"));
                        PayPalRequest request = new PayPalRequest(finalAmount + "")
                                .billingAgreementDescription("sample description")
                                .currencyCode("USD");
                        PayPal.requestOneTimePayment(mBraintreeFragment, request);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity/GetClientToken", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    hideProgressDialog();
                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    } else {
                        errorMessage = Support.CatchVolleyError(error);
                        ShowAlert();
                    }
                }
            });
        }
    }

    /**
     * Records a payment on the ride. It reloads the ride, stores the charge code or nonce and the
     * method, recomputes the initial fare from the original amount plus the PayPal extra percent,
     * copies the card for method 0 and records the credit used, then saves. On success it stores a
     * recurrence if one was chosen and sets the schedule status to 7.
     */
    private void UpdatePaymentInfoToRide(final String ChargeCode, final String PaymentMethod) {
        showProgressDialog();
        WebServices.AccessRide(ScheduleActivity.this, RideId + "", new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                pDialog.setMessage("Saving (step 2/3)");
                final Gson gson = new Gson();
                Type type = new TypeToken<Ride>() {
                }.getType();
                ride = gson.fromJson(response.toString(), type);
                ride.InitialChargeCode = ChargeCode;
                // The method code is "0" from the Stripe path and "1" from the PayPal paths.
                ride.PaymentOption = Short.parseShort(PaymentMethod);
                DecimalFormat decimalFormat = new DecimalFormat("########.00");
                // Uses the original amount, not the discounted one, so 100 with 4 percent stores
                // 104.00.
                double NonRoundFare = Vars.Static_OBJ.getOriginalAmount() + (Vars.Static_OBJ.getPaypalEstimateExtraPercent() * Vars.Static_OBJ.getOriginalAmount() / 100.0D);
                String StringFare = decimalFormat.format(NonRoundFare);
                ride.InitialRideFare = Support.StringToDouble(StringFare);
                if (ride.PaymentOption == 0) {
                    ride.CardNumber = cardNumber;
                    ride.ExpirationMonth = (short) month;
                    ride.ExpirationYear = year;
                    ride.CVV = cvv;
                }
                // Records the credit amount set in AccessRiderCard as the balance used.
                ride.BalanceAmountUsed = Vars.Static_OBJ.getCreditAmount() + "";
                if (Support.IsNetworkNotConnected(ScheduleActivity.this)) {
                    return;
                }
                WebServices.UpdateRide(ScheduleActivity.this, ride, new AppController.JSONObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        hideProgressDialog();
                        // The recurrence is stored in the local database with its next date: by
                        // day uses the chosen date, by week today plus 7 days, and by month today
                        // plus one month, all as dd-MM-yyyy.
                        if (spinner_Recurrence.getSelectedItemPosition() != 0) {
                            ScheduleRecurrence scheduleRecurrence = new ScheduleRecurrence();
                            scheduleRecurrence.pickup_location = mAutocompleteView.getText().toString();
                            scheduleRecurrence.pickup_notes = txtReferencePickup.getText().toString();
                            scheduleRecurrence.drop_location = mAutocompleteView2.getText().toString();
                            scheduleRecurrence.drop_notes = txtReferencePickup2.getText().toString();
                            scheduleRecurrence.description = txtDescription.getText().toString();
                            scheduleRecurrence.vehicle_class_id = "" + SelectedVehicleClassId;
                            scheduleRecurrence.vehicle_class_name = SelectedVehicleClassName;
                            String NextDate = "";
                            Calendar c = Calendar.getInstance();
                            switch (spinner_Recurrence.getSelectedItemPosition()) {
                                case 1:
                                    NextDate = txtRecurrenceDate.getText().toString();
                                    break;
                                case 2:
                                    c.add(Calendar.DATE, 7);
                                    NextDate = dateFormatter.format(c.getTime());
                                    break;
                                case 3:
                                    c.add(Calendar.MONTH, 1);
                                    NextDate = dateFormatter.format(c.getTime());
                                    break;
                                default:
                                    break;
                            }
                            db.InsertRecurrenceSchedule(NextDate, new Gson().toJson(scheduleRecurrence));
                        }
                        // Status 7 is sent for the schedule as the last step of the payment.
                        WebServices.UpdateStatusSchedule(ScheduleActivity.this, RideId + "", Schedule_ID, "7", ScheduleActivity.this, "1");
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (error instanceof TimeoutError) {
                            Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                            hideProgressDialog();
                        } else {
                            Log.e("errorSaveRide", error.toString());
                            errorMessage = Support.CatchVolleyError(error);
                            ShowAlert();
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    Log.e("errorGetRide", error.toString());
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Continues the flow that asked for permission, chosen by request code.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {
        if (requestCode == REQUEST_PERMISSION_READ_EXTERNAL_STORAGE) {
            PickImage();
        } else if (requestCode == ReadWriteCalendar) {
            showProgressDialog();
            CalculateDistance(Cons_Insert);
        } else if (requestCode == ReadWriteCalendarSchedule) {
            updateScheduleCalenderStatus(isCalendarEvent);
        }
    }

    /**
     * Asks before deleting the image at a position. A server image, whose id is not 0, is removed
     * from the list only after DeleteRideImage succeeds; a local one is removed at once.
     */
    public void RemoveImage(final int position) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(db.GetLabel("Are_you_sure_you_want_to_delete_this_image")).setCancelable(true)
                .setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        String tempId = imageURLList.get(position).getRideImageId();
                        if (!tempId.equals("0")) {
                            showProgressDialog();
                            WebServices.DeleteRideImage(ScheduleActivity.this, tempId, new AppController.JSONObjectCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    hideProgressDialog();
                                    imageURLList.remove(position);
                                    RefreshImages();
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    hideProgressDialog();
                                    if (error instanceof TimeoutError) {
                                        Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                    }
                                }
                            });
                        } else {
                            imageURLList.remove(position);
                            RefreshImages();
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Shows errorMessage in a new alert unless the screen is finishing, hiding the progress dialog
     * first and clearing the message afterwards.
     */
    public void ShowAlert() {
        if (!isFinishing()) {
            hideProgressDialog();
            alertBuilder.setTitle(db.GetLabel("Alert"));
            alertBuilder.setMessage(errorMessage);
            alertBuilder.setPositiveButton(db.GetLabel("Ok"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog = alertBuilder.create();
            alertDialog.show();
            errorMessage = "";
        }
    }

    /**
     * Asks the server to find drivers for the schedule. A reply with a Result field, which is how
     * the bare 0 or 1 body arrives, shows the no-drivers question with the option to cancel. Any
     * other JSON body sets status 8 and closes the screen.
     */
    public void SendDriverRequest() {
        if (Support.IsNetworkNotConnected(ScheduleActivity.this)) {
            return;
        }
        SendRequestToDriver(new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("Result")) {
                    Support.SendOccurrenceToServer(ScheduleActivity.this, 26, Vars.Static_OBJ.getRiderId(), Vars.Static_OBJ.getEmail());
                    AlertDialog.Builder builderYesNo = new AlertDialog.Builder(ScheduleActivity.this);
                    builderYesNo.setTitle("Alert");
                    builderYesNo.setMessage(db.GetLabel("we_dont_find_drivers_available"))
                            .setCancelable(false).setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            CancelRide();
                        }
                    });
                    AlertDialog alert = builderYesNo.create();
                    alert.show();
                } else {
                    // The final argument "2" is passed on to UpdateStatusSchedule together with
                    // status 8.
                    WebServices.UpdateStatusSchedule(ScheduleActivity.this, RideId, Schedule_ID, "8", ScheduleActivity.this, "2");
                    finish();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    hideProgressDialog();
                } else {
                    Log.e("errorSendRequest", error.toString());
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });
    }

    /**
     * Posts the pickup coordinates, state acronym, rider, schedule, ride and class to
     * /api/DriverZoneByCoordinates as query parameters, with the bearer token, and passes the
     * result to the callback. The state comes from getStateName, which waits for the geocoder on
     * the calling thread.
     */
    public void SendRequestToDriver(final AppController.JSONObjectCallback callback) {
        final String StateCode = getStateName();
        JsonObjectRequest Updatereq = new JsonObjectRequest(Request.Method.POST,
                Support.GetPref(getApplication(), "AccessURL") + "/api/DriverZoneByCoordinates?latitude=" + location.latitude + "&longitude=" + location.longitude +
                        "&state=" + StateCode + "&riderId=" + Vars.Static_OBJ.getRiderId() +
                        "&scheduleId=" + Schedule_ID + "&rideId=" + RideId + "&vehicleClassId=" + SelectedVehicleClassId,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Support.ResetSSLException(getApplicationContext(), error);
                callback.onError(error);
                // The error is reported to the callback first, then logged with the full query.
                Support.SendErrorLogToServer(ScheduleActivity.this,
                        "android/rider/ScheduleAct/SendRequestToDriver",
                        "URL : /api/DriverZoneByCoordinates?latitude=" + location.latitude + "&longitude=" + location.longitude +
                                "&state=" + StateCode + "&riderId=" + Vars.Static_OBJ.getRiderId() +
                                "&scheduleId=" + Schedule_ID +
                                "&rideId=" + RideId + "&vehicleClassId=" + SelectedVehicleClassId
                                + " || Error: " + Support.GetError(error),
                        Thread.currentThread().getStackTrace()[2].getLineNumber()
                );


            }
        }) {

            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    // The server may answer with a bare "0" or "1"; wrap it into a JSON object
                    if (jsonString.equals("0")) {
                        jsonString = "{\"Result\": 0 }";
                    }

                    if (jsonString.equals("1")) {
                        jsonString = "{\"Result\": 1 }";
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
                Map<String, String> res = new HashMap<>();
                res.put("Content-Type", "application/json; charset=utf-8");
                res.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return res;
            }
        };

        // No retries, as for the charge requests.
        Updatereq.setRetryPolicy(new DefaultRetryPolicy(
                Vars.NetworkTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Updatereq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(Updatereq);
    }

    /**
     * Reacts to Pref_ScheduleStatus written elsewhere. The value is split on underscores: the
     * second part is a schedule id and the third a type, so for a_42_3 the id is 42 and the type
     * 3. The value needs at least two underscores. When the id matches this screen's schedule, the
     * type is stored and the whole loading chain runs again.
     */
    public void UpdateScheduleState() {

        String status;
        String scheduleId;
        String scheduleType;
        status = Support.GetPref(getApplication(), "Pref_ScheduleStatus");
        scheduleId = status.split("_")[1];
        scheduleType = status.split("_")[2];

        if (scheduleId.equals(Schedule_ID)) {
            Type = scheduleType;
            AccessPredefinds();

        }
    }

    /**
     * Builds the payment confirmation dialog from the form and the fare fields and shows it; like
     * the other dialogs here it is rebuilt on every call. Confirm calls ConfirmPayment, Change
     * opens the payment method or card screen for a result, and Apply checks a promo code.
     */
    public void showConfirmationDialog() {

        hideProgressDialog();

        if (ConfirmationDialog == null) {

            ConfirmationDialog = new Dialog(this);
            ConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ConfirmationDialog.setCancelable(true);
            ConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ConfirmationDialog.setContentView(R.layout.pop_schedule_ride_confirm);

            ImageView imgStripe = ConfirmationDialog.findViewById(R.id.ImgStripe);
            TextView txtPickup = ConfirmationDialog.findViewById(R.id.txt_PickupLocation);
            TextView txtTollFare = ConfirmationDialog.findViewById(R.id.txt_Tollfare);
            TextView txtDestination = ConfirmationDialog.findViewById(R.id.txt_Destination);
            TextView txtVehicle = ConfirmationDialog.findViewById(R.id.txt_Vehicle_Class);
            TextView BtnPayPal = ConfirmationDialog.findViewById(R.id.BtnPayPal);
            TextView txtDistance = ConfirmationDialog.findViewById(R.id.txt_Distance);
            TextView txtTime = ConfirmationDialog.findViewById(R.id.txt_Time);
            TextView txt_Minimal_Fare = ConfirmationDialog.findViewById(R.id.txt_Minimal_Fare);
            TextView txt_Additional_Addition = ConfirmationDialog.findViewById(R.id.txtAdditionalFare);
            TextView txt_SplDiscount = ConfirmationDialog.findViewById(R.id.txt_SplDiscount);
            TextView txt_Minimal_Discount_Fare = ConfirmationDialog.findViewById(R.id.txt_Minimal_Discount_Fare);
            TextView txt_Current_Card = ConfirmationDialog.findViewById(R.id.txt_Current_Card);
            TextView txt_Change_Card = ConfirmationDialog.findViewById(R.id.txt_Card_Change);
            TextView txt_Schedule_Date = ConfirmationDialog.findViewById(R.id.txt_Schedule_Date);
            ImageView img_Card_Type = ConfirmationDialog.findViewById(R.id.img_Card_Type);
            TableRow TollFareLayout = (TableRow) ConfirmationDialog.findViewById(R.id.TollFareLayout);
            TableRow SpecialDiscountLayout = (TableRow) ConfirmationDialog.findViewById(R.id.SpecialDiscountLayout);
            EdtPromoCode = ConfirmationDialog.findViewById(R.id.EdtPromoCode);
            BtnApplyPromoCode = ConfirmationDialog.findViewById(R.id.BtnApplyPromoCode);
            TxtPromoCode = ConfirmationDialog.findViewById(R.id.TxtPromoCode);
            ImgPromoCode = ConfirmationDialog.findViewById(R.id.ImgPromoCode);

            // The Change link is rendered bold and underlined from HTML.
            txt_Change_Card.setText(Html.fromHtml(" <B><U>" + db.GetLabel("Change") + "</U></B> "));
            Button BtnConfirm = ConfirmationDialog.findViewById(R.id.btnConfirm);
            Button BtnCancel = ConfirmationDialog.findViewById(R.id.btnCancel);

            // The additional fare line adds the service fee, the per-mile rate and the class fare
            // as stored: 5 + 1.5 + 30 shows $ 36.50.
            double localService_fee = 0, localVehicle_fee = 0, localMiles_fee = 0, totalAdditionalFare = 0;

            localService_fee = Vars.Static_OBJ.getServiceFee();
            localMiles_fee = mileFare;
            localVehicle_fee = Vars.Static_OBJ.getVehicleFare();

            totalAdditionalFare = localService_fee + localMiles_fee + localVehicle_fee;


            String formatAdd = "(";
            if (!db.GetLabel("service_fee").isEmpty() &&
                    !db.GetLabel("vehicle_fee").isEmpty() &&
                    !db.GetLabel("mile_fee").isEmpty()) {
                formatAdd += db.GetLabel("service_fee") +
                        " + " + db.GetLabel("vehicle_fee") +
                        " + " + db.GetLabel("mile_fee") + " = ";


            } else {
                formatAdd += "service fee + vehicle fee + mile fee = ";

            }

            formatAdd += String.format("$ %.2f", Support.StringToDouble("" + totalAdditionalFare)) + ")";
            txt_Additional_Addition.setText(formatAdd);

            // Shows the last four digits of the stored card and needs at least four characters.
            // The card type icon comes from the pattern list, and a later matching pattern
            // replaces an earlier one.
            if (LastCard != null) {
                int length = LastCard.length();
                String temp = LastCard.substring(length - 4);
                txt_Current_Card.setText(db.GetLabel("Current_Card") + " # **** " + temp + "   ");
                ArrayList<String> cardPatternArrayList = Support.listOfPattern();
                for (int i = 0; i < cardPatternArrayList.size(); i++) {
                    if (LastCard.matches(cardPatternArrayList.get(i))) {
                        img_Card_Type.setImageResource(Vars.imageArray[i]);

                    }
                }
            }


            // Trip details are copied from the form and the distance and time labels.
            txt_Schedule_Date.setText(txtDate.getText().toString());
            txtPickup.setText(mAutocompleteView.getText().toString());
            txtDestination.setText(mAutocompleteView2.getText().toString());
            txtVehicle.setText(SelectedVehicleClassName);
            txtDistance.setText(lblMileDistance.getText().toString());
            txtTime.setText(lblEstimatedTime.getText().toString());

            // PayPal is shown when it is enabled and the payment option is set and not 0. This
            // also sets the global PayPal extra percent, from preferences or 0 for card payments,
            // which ConfirmPayment and UpdatePaymentInfoToRide then apply.
            if (Support.GetPrefBoolean(getApplicationContext(), "IsPayPalEnabled")) {
                if (!Support.GetPref(this, "CurrentPaymentOption").equals("null") &&
                        !Support.GetPref(this, "CurrentPaymentOption").isEmpty() &&
                        !Support.GetPref(this, "CurrentPaymentOption").equals("0")) {
                    txt_Current_Card.setVisibility(View.GONE);
                    imgStripe.setVisibility(View.GONE);
                    img_Card_Type.setVisibility(View.GONE);
                    BtnPayPal.setVisibility(View.VISIBLE);
                    Vars.Static_OBJ.setPaypalEstimateExtraPercent(Support.StringToDouble(Support.GetPref(getApplicationContext(), "PaypalEstimateExtraPercent")));

                } else {
                    txt_Current_Card.setVisibility(View.VISIBLE);
                    imgStripe.setVisibility(View.VISIBLE);
                    img_Card_Type.setVisibility(View.VISIBLE);
                    BtnPayPal.setVisibility(View.GONE);
                    Vars.Static_OBJ.setPaypalEstimateExtraPercent(0);
                }

            } else {
                txt_Current_Card.setVisibility(View.VISIBLE);
                imgStripe.setVisibility(View.VISIBLE);
                img_Card_Type.setVisibility(View.VISIBLE);
                BtnPayPal.setVisibility(View.GONE);
                Vars.Static_OBJ.setPaypalEstimateExtraPercent(0);
            }


            // The adjustment line appears only when AdjustedAmount is not zero.
            if (AdjustedAmount != 0) {
                SpecialDiscountLayout.setVisibility(View.VISIBLE);
                txt_SplDiscount.setText(String.format("$ %.2f", Support.StringToDouble("" + AdjustedAmount)));
            } else {
                SpecialDiscountLayout.setVisibility(View.GONE);

            }

            TollFareLayout.setVisibility(View.VISIBLE);
            txtTollFare.setText(String.format("$ %.2f", Support.StringToDouble("" + TollPrise)));

            // With credit in use, the whole original amount is shown as covered. Otherwise the
            // fare shown includes the PayPal extra, so 100 with 4 percent shows $ 104.00.
            if (Vars.Static_OBJ.getCreditAmount() > 0) {
                txt_Minimal_Fare.setText(String.format("$ %.2f", Support.StringToDouble("" + Vars.Static_OBJ.getOriginalAmount())) + " - (" +
                        String.format("$ %.2f", Support.StringToDouble("" + Vars.Static_OBJ.getOriginalAmount())) + ") = $ 0");
            } else {

                double MinimalFare = Vars.Static_OBJ.getOriginalAmount();
                double PaypalEstimateExtraFare = Vars.Static_OBJ.getPaypalEstimateExtraPercent() * MinimalFare / 100;

                txt_Minimal_Fare.setText(String.format("$ %.2f", Support.StringToDouble("" + (MinimalFare + PaypalEstimateExtraFare))));
            }
            // The card change screen returns with PAYMENT_METHOD_CHANGE_RESULT, and
            // onActivityResult builds this dialog again.
            txt_Change_Card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ConfirmationDialog.dismiss();
                    if (Support.GetPrefBoolean(getApplicationContext(), "IsPayPalEnabled")) {
                        Intent intPaymentMethodActivity = new Intent(ScheduleActivity.this, PaymentMethodActivity.class);
                        startActivityForResult(intPaymentMethodActivity, MultiStopMapFragment.PAYMENT_METHOD_CHANGE_RESULT);
                    } else {
                        Intent in = new Intent(ScheduleActivity.this, UpdateCardActivity.class);
                        in.putExtra("IsRefresh", true);
                        startActivityForResult(in, MultiStopMapFragment.PAYMENT_METHOD_CHANGE_RESULT);
                    }

                }
            });


            // An applied promo code locks the entry and shows the discounted fare.
            if (Vars.Static_OBJ.isPromoCodeApplied()) {

                txt_Minimal_Discount_Fare.setText(String.format("$ %.2f", Vars.Static_OBJ.getDiscountAmount()));
                EdtPromoCode.setEnabled(false);
                BtnApplyPromoCode.setEnabled(false);
                EdtPromoCode.setText(Vars.Static_OBJ.getPromoCode());
                TxtPromoCode.setText(db.GetLabel("Promo_code_applied_successfully"));
                ImgPromoCode.setVisibility(View.VISIBLE);
                ImgPromoCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_green_tick));
                TxtPromoCode.setVisibility(View.VISIBLE);
                TxtPromoCode.setTextColor(getResources().getColor(R.color.greenButton));
            }
            TollFareLayout.setVisibility(View.GONE);

            BtnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ConfirmationDialog.dismiss();
                    ConfirmPayment();
                }
            });

            BtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ConfirmationDialog.dismiss();
                }
            });

            // An empty code only marks the field with an error.
            BtnApplyPromoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!EdtPromoCode.getText().toString().isEmpty()) {
                        IsPromoCodeValid(EdtPromoCode.getText().toString());
                    } else
                        EdtPromoCode.setError(db.GetLabel("Enter_promo_code"));


                }
            });


            // A non-empty Testing preference adds a toast with the toll amount.
            if (!Support.GetPref(getApplicationContext(), "Testing").isEmpty()) {
                Toast.makeText(getApplicationContext(), "TollPrise: " + String.format("$ %.2f", Support.StringToDouble("" + TollPrise)), Toast.LENGTH_SHORT).show();
            }
            ConfirmationDialog.show();
        } else if (ConfirmationDialog.isShowing()) {
            ConfirmationDialog.dismiss();
            showConfirmationDialog();
        } else {
            ConfirmationDialog = null;
            showConfirmationDialog();

        }

    }

    /**
     * Checks a promo code with the server. A result field means rejection: -1 invalid, -2 already
     * used, 0 expired. Otherwise Discount is a percent off the payment amount, so 80 with 15 gives
     * 68; the code is stored globally and the dialog is rebuilt to show it.
     */
    public void IsPromoCodeValid(final String PromoCode) {

        showProgressDialog();

        WebServices.IsCouponCodeValid(ScheduleActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    hideProgressDialog();
                    TxtPromoCode.setVisibility(View.VISIBLE);
                    // Any result value, including one not listed below, gets the red cancel icon.
                    if (json.has("result")) {
                        String code = json.getString("result");

                        switch (code) {
                            case "-1":
                                Log.e("code: " + code, "invalid code");
                                TxtPromoCode.setText(db.GetLabel("Invalid_code_try_another"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                break;
                            case "-2":
                                Log.e("code: " + code, "already used");
                                TxtPromoCode.setText(db.GetLabel("Promo_code_already_used"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                break;
                            case "0":
                                Log.e("code: " + code, "Promo code is expired");
                                TxtPromoCode.setText(db.GetLabel("Promo_code_expired"));
                                TxtPromoCode.setTextColor(getResources().getColor(R.color.red));
                                break;
                        }
                        ImgPromoCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_red_cancel));
                    } else {
                        double discount = json.getDouble("Discount");
                        Log.e("Discount: ", json.toString());
                        double amount = Vars.Static_OBJ.getPaymentAmount();

                        Vars.Static_OBJ.setDiscount(discount);
                        Vars.Static_OBJ.setDiscountAmount(amount - ((amount * discount) / 100));
                        Vars.Static_OBJ.setPromoCode(PromoCode);
                        Vars.Static_OBJ.setPromoCodeApplied(true);
                        EdtPromoCode.setEnabled(false);
                        BtnApplyPromoCode.setEnabled(false);
                        ImgPromoCode.setImageDrawable(getResources().getDrawable(R.drawable.ic_green_tick));
                        TxtPromoCode.setText(db.GetLabel("Promo_code_applied_successfully"));
                        TxtPromoCode.setTextColor(getResources().getColor(R.color.greenButton));
                        showConfirmationDialog();


                    }

                    ImgPromoCode.setVisibility(View.VISIBLE);
                } catch (Exception e) {


                    e.printStackTrace();
                    Support.SendErrorLogToServer(ScheduleActivity.this,
                            "android/rider/ScheduleActivity " + 18,
                            e, Thread.currentThread().getStackTrace()[2].getLineNumber());

                    TxtPromoCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

                hideProgressDialog();

                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                }
            }
        }, PromoCode);
    }


    /**
     * Loads the rider's card and payment option, then the credit balance, and opens the
     * confirmation dialog either way. A balance of at least twice the original amount pays
     * everything from credit: with an original of 40, a balance of 80 sets credit 40 and payment
     * 0, while 79 sets credit 0 and payment 40.
     */
    public void AccessRiderCard() {
        WebServices.AccessRider(ScheduleActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {


                try {
                    Gson gson = new Gson();
                    Type founderSetType = new TypeToken<Rider>() {
                    }.getType();
                    rider = gson.fromJson(response.toString(), founderSetType);

                        // The card fields are copied only when the rider has a card number.
                        if (rider.CardNumber != null) {

                            LastCard = rider.CardNumber;
                            cardNumber = rider.CardNumber;
                            month = rider.ExpirationMonth;
                            year = rider.ExpirationYear;
                            cvv = String.valueOf(rider.CVV);
                        }

                            // A payment option that is set replaces the stored preference; an
                            // empty one or the string "null" keeps the old value.
                            if (rider.CurrentPaymentOption != null && !rider.CurrentPaymentOption.isEmpty() && !rider.CurrentPaymentOption.equals("null")) {
                                Support.SetPref(getApplicationContext(), "CurrentPaymentOption", rider.CurrentPaymentOption);
                            }


                            WebServices.AccessBalance(ScheduleActivity.this, new AppController.JSONObjectCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    try {


                                        double balance = Support.StringToDouble(response.getString("balance"));
                                        // credit current balance
                                        Vars.Static_OBJ.setCreditCurrentBalance(balance);
                                        // enough credit: pay the whole amount from credit, otherwise pay it all directly
                                        if (balance >= (Vars.Static_OBJ.getOriginalAmount() * 2)) {
                                            Vars.Static_OBJ.setPaymentAmount(0.0);
                                            Vars.Static_OBJ.setCreditAmount(Vars.Static_OBJ.getOriginalAmount());
                                        } else {
                                            Vars.Static_OBJ.setCreditAmount(0.0);
                                            Vars.Static_OBJ.setPaymentAmount(Vars.Static_OBJ.getOriginalAmount());
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 1", e,
                                                Thread.currentThread().getStackTrace()[2].getLineNumber());
                                    }


                                    hideProgressDialog();

                                    // show confirm dialog
                                    showConfirmationDialog();

                                }

                                @Override
                                public void onError(VolleyError error) {
                                    // A failed balance lookup still opens the dialog with the
                                    // amounts left as they were.
                                    showConfirmationDialog();
                                    hideProgressDialog();
                                    if (error instanceof TimeoutError) {
                                        Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                    }


                                }
                            });

                }catch (JsonParseException e){
                    Log.e("errorGetCardType",e.toString());
                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Payment/AccessRider", e,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());

                }
            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                } else {
                    errorMessage = Support.CatchVolleyError(error);
                    ShowAlert();
                }
            }
        });
    }

    /**
     * Asks /api/smscode to text a code to the phone number with +1 in front, and keeps the
     * returned Value in RecSMSCode. The first send opens the verification dialog; a resend only
     * replaces the code.
     */
    private void SendSMSCode(final String PhoneNumber, final boolean IsResend) {
        showProgressDialog();
        String URL = Support.GetPref(getApplicationContext(), "AccessURL") + "/api/smscode?cellphone=+1" + PhoneNumber;

        JsonObjectRequest reObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    hideProgressDialog();

                    // A reply without Value is treated as an invalid phone number.
                    if (response.has("Value")) {
                        RecSMSCode = response.getInt("Value");
                        if (!IsResend) {
                            ShowVerification();
                        }
                    } else {
                        errorMessage = db.GetLabel("Invalid_phone");
                        ShowAlert();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Support.SendErrorLogToServer(getApplicationContext(), "android/rider/SendSMSCode", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                Support.ResetSSLException(getApplicationContext(), error);
                VolleyLog.e("Error: ", error.getMessage());
                Support.SendErrorLogToServer(getApplicationContext(), "android/rider/SendSMSCode", "URL: /api/smscode?cellphone=+1" + PhoneNumber + " || Error" + error, Thread.currentThread().getStackTrace()[2].getLineNumber());

            }
        });
        reObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        reObjectRequest.setShouldCache(true);
        AppController.getInstance().addToRequestQueue(reObjectRequest);
    }

    /**
     * Builds the verification dialog with its own number pad; like the other dialogs it is rebuilt
     * on each call. A full PIN is checked as soon as it is entered, and Submit checks a four-digit
     * PIN. A match marks the phone as verified through UpdateMobileNumberVerify.
     */
    public void ShowVerification() {
        IsMobVerified = false;
        // Rebuilt on each call: an open dialog is dismissed, a closed one is dropped, and the
        // method calls itself.
        if (pick_Dialog == null) {
            pick_Dialog = new Dialog(this);
            pick_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pick_Dialog.setCancelable(false);
            pick_Dialog.setCanceledOnTouchOutside(false);
            pick_Dialog.setContentView(R.layout.pop_phone_verification);

            LinearLayout LinearDismiss = (LinearLayout) pick_Dialog.findViewById(R.id.LinearDismiss);
            final LinearLayout LinearSubContainer = (LinearLayout) pick_Dialog.findViewById(R.id.Container);
            LinearLayout LinearSubmit = (LinearLayout) pick_Dialog.findViewById(R.id.LinearSubmit);
            LinearLayout LinearResend = (LinearLayout) pick_Dialog.findViewById(R.id.LinearResend);

            pinEntry = (PinEntryEditText) pick_Dialog.findViewById(R.id.txt_pin_entry);

            // get ui label
            TextView txtVerification, txtEnterVerificationCode, txt_Dismiss, txt_Resend, txt_Submit, txtOne, txtTwo, txtThree, txtFour, txtFive, txtSix, txtSeven, txtEight, txtNine, txtZero, txtBackspace;
            txtVerification = (TextView) pick_Dialog.findViewById(R.id.txtVerification);
            txtEnterVerificationCode = (TextView) pick_Dialog.findViewById(R.id.txtEnterVerificationCode);
            txt_Dismiss = (TextView) pick_Dialog.findViewById(R.id.txt_Dismiss);
            txt_Resend = (TextView) pick_Dialog.findViewById(R.id.txt_Resend);
            txt_Submit = (TextView) pick_Dialog.findViewById(R.id.txt_Submit);

            txtVerification.setText(db.GetLabel("Verification"));
            txtEnterVerificationCode.setText(db.GetLabel("enter_verification_code"));
            txt_Dismiss.setText(db.GetLabel("Dismiss"));
            txt_Resend.setText(db.GetLabel("Send_New_Code"));
            txt_Submit.setText(db.GetLabel("Submit_Code"));


            txtOne = (TextView) pick_Dialog.findViewById(R.id.txtOne);
            txtTwo = (TextView) pick_Dialog.findViewById(R.id.txtTwo);
            txtThree = (TextView) pick_Dialog.findViewById(R.id.txtThree);
            txtFour = (TextView) pick_Dialog.findViewById(R.id.txtFour);
            txtFive = (TextView) pick_Dialog.findViewById(R.id.txtFive);
            txtSix = (TextView) pick_Dialog.findViewById(R.id.txtSix);
            txtSeven = (TextView) pick_Dialog.findViewById(R.id.txtSeven);
            txtEight = (TextView) pick_Dialog.findViewById(R.id.txtEight);
            txtNine = (TextView) pick_Dialog.findViewById(R.id.txtNine);
            txtZero = (TextView) pick_Dialog.findViewById(R.id.txtZero);
            txtBackspace = (TextView) pick_Dialog.findViewById(R.id.txtBackspace);


            // The toast appears when the dialog is built, after SendSMSCode has received a code.
            Toast.makeText(this, db.GetLabel("Sms_sent"), Toast.LENGTH_LONG).show();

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
            txtBackspace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StrTypedPin = pinEntry.getText().toString();
                    // Backspace works only while fewer than five digits are shown.
                    if (StrTypedPin.length() < 5) {
                        StrTypedPin = Support.RemoveLastChar(StrTypedPin);
                        pinEntry.setText(StrTypedPin);
                        Support.playVibrate(ScheduleActivity.this);
                    }
                }
            });


            // Compared as an integer with RecSMSCode. A wrong code clears the entry and bounces
            // the pad.
            pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence str) {
                    try {
                        if (Support.StringToInteger("" + pinEntry.getText()) == RecSMSCode) {
                            IsMobVerified = true;
                            pick_Dialog.dismiss();
                            UpdateMobileNumberVerify();
                        } else {
                            Toast.makeText(ScheduleActivity.this, db.GetLabel("Invalid_code"), Toast.LENGTH_SHORT).show();
                            pinEntry.setText("");
                            new BounceAnimation(LinearSubContainer)
                                    .setBounceDistance(50)
                                    .setDuration(500)
                                    .animate();
                        }

                    } catch (Exception e) {
                        pinEntry.setText("");
                        Toast.makeText(ScheduleActivity.this, "Invalid Code. Please Check!", Toast.LENGTH_SHORT).show();
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        new BounceAnimation(LinearSubContainer)
                                .setBounceDistance(50)
                                .setDuration(500)
                                .animate();
                    }
                }
            });


            // Resend replaces RecSMSCode without reopening the dialog.
            LinearResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearSubContainer.performClick();
                    SendSMSCode("" + Vars.Static_OBJ.getCellPhone(), true);
                    Toast.makeText(ScheduleActivity.this, db.GetLabel("Sms_sent_again"), Toast.LENGTH_LONG).show();
                }
            });
            LinearSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearSubContainer.performClick();

                    // Submit requires exactly four digits before comparing.
                    if (pinEntry.getText().length() != 4) {
                        errorMessage = db.GetLabel("Enter_verification");
                        ShowAlert();
                    } else if (Support.StringToInteger("" + pinEntry.getText()) == RecSMSCode) {
                        IsMobVerified = true;
                        pick_Dialog.dismiss();
                        UpdateMobileNumberVerify();
                    } else {
                        errorMessage = db.GetLabel("Invalid_code");
                        ShowAlert();
                        pinEntry.setText(null);
                    }
                }
            });


            LinearDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pick_Dialog.dismiss();
                    LinearSubContainer.performClick();
                }
            });

            pick_Dialog.show();
        } else if (pick_Dialog.isShowing()) {
            pick_Dialog.dismiss();
            ShowVerification();
        } else {
            pick_Dialog = null;
            ShowVerification();
        }

    }

    /**
     * Adds a digit while fewer than five are shown, then rewrites the field and vibrates, even
     * when nothing was added.
     */
    private void addPinEntrytext(String string) {

        StrTypedPin = pinEntry.getText().toString();
        if (StrTypedPin.length() < 5) {
            StrTypedPin += string;
        }
        pinEntry.setText(StrTypedPin);
        Support.playVibrate(ScheduleActivity.this);
    }


    /**
     * Reloads the rider, sets CellPhoneChecked from IsMobVerified and saves it. Only after the
     * save succeeds is IsMobileVerified written to preferences, which the pickup field and the
     * Create button check.
     */
    private void UpdateMobileNumberVerify() {
        if (Support.IsNetworkNotConnected(ScheduleActivity.this))
            return;

        showProgressDialog();


        WebServices.AccessRider(ScheduleActivity.this, new AppController.JSONObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Gson gson = new Gson();
                    Type founderSetType = new TypeToken<Rider>() {
                    }.getType();
                    rider = gson.fromJson(response.toString(), founderSetType);
                    rider.CellPhoneChecked = IsMobVerified;
                    WebServices.UpdateRider(ScheduleActivity.this, rider, new AppController.JSONObjectCallback() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            hideProgressDialog();
                            // The preference follows the flag sent, so a failed check stores
                            // false.
                            if (IsMobVerified) {
                                Support.SetPref(ScheduleActivity.this, "IsMobileVerified", "true");
                            } else {
                                Support.SetPref(ScheduleActivity.this, "IsMobileVerified", "false");
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            hideProgressDialog();
                            if (error instanceof TimeoutError) {
                                errorMessage = db.GetLabel("Connection_Timeout_Try_Again");
                                ShowAlert();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressDialog();
                    Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/Schedule/AccessRider", e,
                            Thread.currentThread().getStackTrace()[2].getLineNumber());
                }


            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
                if (error instanceof TimeoutError) {
                    errorMessage = db.GetLabel("Connection_Timeout_Try_Again");
                    ShowAlert();
                }
            }
        });
    }



    /**
     * Braintree cancel callback from the PayPal flow.
     */
    @Override
    public void onCancel(int requestCode) {
        Toast.makeText(this, db.GetLabel("User_Cancelled"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Braintree error callback; shows the exception message.
     */
    @Override
    public void onError(Exception error) {
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * The nonce is stored as the charge code with payment method 1.
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        UpdatePaymentInfoToRide(paymentMethodNonce.getNonce(), "1");
    }

}
