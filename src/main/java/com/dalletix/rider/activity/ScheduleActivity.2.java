package com.dalletix.rider.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.adapter.Adapter_Prev_Image;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.model.ScheduleRecurrence;
import com.dalletix.rider.model.VehicleClass;
import com.dalletix.rider.util.PlaceAutocompleteAdapter;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ScheduleActivity extends RuntimePermissionsActivity implements
		View.OnClickListener, GoogleApiClient.OnConnectionFailedListener,
		BraintreeCancelListener, BraintreeErrorListener,
		PaymentMethodNonceCreatedListener {
	Toolbar toolbar;

	protected GoogleApiClient mGoogleApiClient;
	protected GoogleApiClient mGoogleApiClient2;

	private SimpleDateFormat dateFormatter;
	private DatePickerDialog dpd;
	private TimePickerDialog tdp;

	private PlaceAutocompleteAdapter mAdapter;
	private PlaceAutocompleteAdapter mAdapter2;

	private LatLng location;
	private LatLng location2;

	Button btn_Save, btn_Create_Schedule, btn_Clear_Schedule, btn_Pay,
			btn_Cancel;
	private EditText txtReferencePickup, txtReferencePickup2, txtDate, txtTime,
			txtDescription, txtRecurrenceDate;
	private AutoCompleteTextView mAutocompleteView, mAutocompleteView2;
	String RideId;
	Spinner spinner_Recurrence, spinner_Vehicle_Class;
	TextView TxtRecurrence, txt_Status_Value, txt_Add_Image,
			TxtVehicle_Class, txtDriverName, txtModel, txtNo, txtVehicleName,
			txtVehicleNumber;
	RatingBar ratting_Driver_Rate;

	LinearLayout  RelativeVehicleClass;
	RelativeLayout relative_MinimalFare, relative_Status, rlDriver, rlVehicle,
			rlCalendar;
	private AlertDialog.Builder alertBuilder;
	private AlertDialog alertDialog;
	boolean MapRide;
	ScheduleRecurrence scheduleRecurrence;
	LinearLayout linear_Old_Schedule, linear_New_Schedule;

	ArrayList<RideImage> imageURLList;
	Adapter_Prev_Image img_Adapter;
	RecyclerView recycler_Images;
	ArrayList<VehicleClass> VehiclePojo = new ArrayList<VehicleClass>();

	CircleImageView imgDriver;
	ImageView imgVehicle, img_Vehicle_Class, imgGreen;
	DBAdapter db;
	int SelectedVehicleClassId = 0;
	String SelectedVehicleClassName = "", CalenderEventId = null,
			Schedule_ID = "0", ScheduleStatusId = "1";
	private TextView lblMileDistance;
	private TextView lblEstimatedTime;

	CheckBox ChkAddToCalender;
	TextView lblTotalFare1;
	private ProgressDialog pDialog;
	private EditText edtVehicleClass;
	SharedPreferences.OnSharedPreferenceChangeListener listener;
	int Cons_Calculate = 0;
	String RPickup = "", RDrop = "", RVehicle = "", From = "List", Type = "0",
			SelectedScheduleDate = "";

	static int ReadWriteCalendarSchedule = 981;

	boolean isCalendarEvent;

	private String errorMessage = "Internet is not working";
	String recurrenceDate = "";

	private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Moving focus to the notes field takes focus off the autocomplete view. Its focus
			// listener then runs the pickup lookup for the chosen suggestion.
			txtReferencePickup.requestFocus();
		}
	};

	private AdapterView.OnItemClickListener mAutocompleteClickListener2 = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Same as the pickup list: shifting focus runs the destination lookup through the
			// focus listener.
			txtReferencePickup2.requestFocus();
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);
		// The application context must be an AppController, or this cast fails.
		Vars.Static_OBJ = (AppController) getApplicationContext();
		Support.GetStaticValues(ScheduleActivity.this);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		try {
			db = new DBAdapter(this.getApplicationContext(), this
					.getApplicationContext().getFilesDir().getAbsolutePath());
			db.prepareDatabase();
		} catch (Exception e) {
			Support.SendErrorLogToServer(getApplicationContext(),
					"android/rider/ScheduleActivity", e,
					Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
		errorMessage = db.GetLabel("Internet_is_not_working");
		TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_Title);
		ImageView imgNotification = (ImageView) toolbar
				.findViewById(R.id.img_Notification);
		txtTitle.setText(db.GetLabel("Schedule"));
		TextView TxtUnReadNotificationCount = (TextView) toolbar
				.findViewById(R.id.TxtUnReadNotificationCount);
		// The badge is hidden at zero and otherwise shows the raw count.
		if (Vars.NotificationUnreadCount == 0) {
			TxtUnReadNotificationCount.setVisibility(View.GONE);
		} else {
			TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
			TxtUnReadNotificationCount
					.setText(Vars.NotificationUnreadCount + "");
		}
		imgNotification.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Vars.Static_OBJ.setLastActivity("Notification");
				Support.RedirectIntoNotification(ScheduleActivity.this);
			}
		});
		rlCalendar = (RelativeLayout) toolbar.findViewById(R.id.rlCalendar);
		imgGreen = (ImageView) toolbar.findViewById(R.id.imgGreen);
		rlCalendar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// imgGreen INVISIBLE means the schedule is not in the calendar, so the dialog
				// offers to add it. Otherwise it offers to remove it.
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
											// The flag is set before the permission request, so
											// whatever handles request code
											// ReadWriteCalendarSchedule knows whether to add or
											// remove the event.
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
					// An empty label falls back to the built-in English question.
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
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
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
		// With TYPE_NULL and no touch focus, no keyboard opens. A tap goes to the click listener,
		// which opens the date picker.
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

		imageURLList = new ArrayList<RideImage>();
		// The adapter takes the status id at creation, which is "1" here.
		img_Adapter = new Adapter_Prev_Image(imageURLList, ScheduleStatusId,
				this);
		recycler_Images = (RecyclerView) findViewById(R.id.recycler_Images);
		LinearLayoutManager mLayoutManager3 = new LinearLayoutManager(this,
				OrientationHelper.HORIZONTAL, false);
		recycler_Images.setLayoutManager(mLayoutManager3);
		recycler_Images.setItemAnimator(new DefaultItemAnimator());
		recycler_Images.setAdapter(img_Adapter);
		// Each auto-managed client in one activity needs its own client id. That is why the pickup
		// client uses 0 and the destination client uses 1; reusing an id makes the second build
		// fail.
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

		mAutocompleteView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// location is cleared before the lookup. After focus leaves, it holds only
					// what FindPickupLocation sets, or stays null.
					location = null;
					FindPickupLocation();
				}
				// This runs on both gaining and losing focus, whenever the IsMobileVerified
				// preference is not exactly "true".
				if (!Support.GetPref(getApplicationContext(),
						"IsMobileVerified").equals("true")) {
					SendSMSCode("" + Vars.Static_OBJ.getCellPhone(), false);
				}
			}
		});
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
		// The same no-keyboard setup as the recurrence date: taps open the date picker, then the
		// time picker.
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
		// The time field stays hidden because the time is picked right after the date and shown in
		// txtDate.
		txtTime.setVisibility(View.GONE);
		btn_Create_Schedule.setOnClickListener(this);
		btn_Clear_Schedule.setOnClickListener(this);
		btn_Save.setOnClickListener(this);
		btn_Pay.setOnClickListener(this);
		btn_Cancel.setOnClickListener(this);
		imgVehicle.setOnClickListener(this);

		txtDescription = (EditText) findViewById(R.id.txtDescription);
		txtDescription.setHint(db.GetLabel("Tell_us_what_moving"));
		// The description's Done key closes input, while the address and notes fields use Next to
		// move on.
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
		// Locale.US keeps the digits and separators fixed whatever the device language is. 5 March
		// 2024 formats as "05-03-2024".
		dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int month,
					int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				// The picker month is zero-based, like Calendar's. The time-of-day fields keep the
				// current time, but only the date part is formatted.
				newDate.set(year, month, dayOfMonth);
				SelectedScheduleDate = dateFormatter.format(newDate.getTime());
				// Choosing a date always opens the time picker next, and txtDate changes only once
				// a time is set. If the time picker is cancelled, SelectedScheduleDate keeps the
				// bare date and txtDate keeps its old text.
				tdp.show();
			}

		}, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),
				newCalendar.get(Calendar.DAY_OF_MONTH));

		// The time picker starts at the same now-plus-8:05 time and shows a 12-hour clock, since
		// is24HourView is false.
		tdp = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int min) {
						// Append the time in 12-hour "hh:mm AM/PM" form
						String Am_Pm = "AM";
						if (hour < 12) {
							Am_Pm = "AM";
						} else {
							Am_Pm = "PM";
							hour = hour - 12;
						}
						// Worked example: hour 13 and min 5 become hour 1, "001" cut to "01",
						// giving "01:05 PM". Hour 0 shows as "12:07 AM", and hour 12 becomes 0 and
						// shows as "12:30 PM".
						String Hours = "00" + ((hour == 0) ? 12 : hour);
						Hours = Hours.substring(Hours.length() - 2,
								Hours.length());
						String Minutes = "00" + min;
						Minutes = Minutes.substring(Minutes.length() - 2,
								Minutes.length());
						// The time is appended to whatever SelectedScheduleDate holds, so this
						// relies on the date picker having just reset it to a bare "dd-MM-yyyy"
						// date. A full value looks like "05-03-2024 01:05 PM".
						SelectedScheduleDate = SelectedScheduleDate + " "
								+ Hours + ":" + Minutes + " " + Am_Pm;
						txtDate.setText(SelectedScheduleDate);
					}
				}, newCalendar.get(Calendar.HOUR_OF_DAY),
				newCalendar.get(Calendar.MINUTE), false);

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
		spinner_Vehicle_Class
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 is the placeholder entry and clears the selection. Other
						// positions index VehiclePojo directly, so the list must line up with the
						// spinner entries, with index 0 matching the placeholder.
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
							// The fare and distance are recalculated only when a real class is
							// picked. Picking the placeholder just hides the minimal fare.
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
		relative_MinimalFare.setVisibility(View.GONE);
		relative_Status.setVisibility(View.GONE);
		linear_New_Schedule.setVisibility(View.VISIBLE);
		linear_Old_Schedule.setVisibility(View.GONE);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Only one launch mode applies, checked in this order. The rideid keys win over
			// pickup, then CalendarEventId, then recurrence. A key missing in the chosen branch
			// leaves that field null.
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
				// MapRide marks a launch from the map with pickup, drop and vehicle passed in as
				// strings.
				MapRide = true;
			} else if (extras.containsKey("CalenderEventId")) {
				CalenderEventId = extras.getString("CalenderEventId");
			} else if (extras.containsKey("recurrence")) {
				scheduleRecurrence = (ScheduleRecurrence) extras
						.getSerializable("recurrence");
			}
		}

		prepareRecurrenceSpinner();
		AccessPredefinds();
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				// Only changes to Pref_ScheduleStatus refresh the schedule state; other keys are
				// ignored.
				if (key.equals("Pref_ScheduleStatus")) {
					UpdateScheduleState();
				}
			}
		};
		// This check runs after the whole screen is built. Without "true" in IsPaymentConfigured,
		// the activity returns result code 1 and closes.
		if (!Support.GetPref(getApplicationContext(), "IsPaymentConfigured")
				.equals("true")) {
			Toast.makeText(getApplicationContext(),
					db.GetLabel("Please_configure_payment_method"),
					Toast.LENGTH_SHORT).show();
			setResult(1, new Intent());
			finish();
		}
	}
}
