package com.dalletix.rider.fragment;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.easyandroidanimations.library.BounceAnimation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONObject;

public class MultiStopMapFragment extends RuntimePermissionsFragment implements
        GoogleMap.OnMapLongClickListener, OnMapReadyCallback,
        View.OnClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks {

    Activity activity;
    PinEntryEditText pinEntry;

    //////////////////// Verification ///////////////////////
    Dialog verification_dialog;
    String StrTypedPin = "";
    int RecSMSCode = 0;
    boolean IsMobVerified = false;

    LatLng initLatLng, finalLatLng;
    ArrayList<LatLng> allLatLongs;
    ArrayList<LocationPojo> locationPojos;

    Rider rider;

    DBAdapter db;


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

    //Schedule Booking Date
    String SelectedScheduleDate = "";
    DatePickerDialog scheduleDatePickerDialog;
    Calendar calendarSchedule;
    Dialog schedule_Recurrence_Dialog;
    boolean IsScheduleCalendarEnabled=false;
    String recurrence_date = "";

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

}
