package com.dalletix.rider.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Pojo_PushNotification;
import com.dalletix.rider.model.ScheduleDetail;
import com.dalletix.rider.model.ScheduleStatus;
import com.dalletix.rider.model.Vehicle;
import com.dalletix.rider.model.VehicleClass;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.squareup.picasso.Picasso;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

public class ScheduleActivity extends RuntimePermissionsActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, BraintreeCancelListener, BraintreeErrorListener,
        PaymentMethodNonceCreatedListener {

    Button btn_Save, btn_Cancel, btn_Pay;
    RelativeLayout relative_Status, rlCalendar;
    LinearLayout linear_New_Schedule, linear_Old_Schedule;
    ImageView imgGreen, imgVehicle;
    TextView txt_Status_Value, txt_Add_Image, txtVehicleName, txtVehicleNumber;
    RelativeLayout rlVehicle;
    Spinner spinner_Recurrence;
    String ScheduleStatusId = "1", SelectedDate, RegisterdDate, ChoosedDesc;
    ScheduleDetail scheduleDetail;
    ArrayList<ScheduleStatus> scheduleStatus;
    ArrayList<VehicleClass> VehiclePojo = new ArrayList<>();
    DBAdapter db;
    private EditText txtDate;
    private EditText edtVehicleClass;
    private EditText txtTime;
    private EditText txtDescription, txtReferencePickup, txtReferencePickup2;
    /**
     * Defaults apply when the launching intent does not supply values: schedule "0" and source
     * "List".
     */
    String Schedule_ID = "0", From = "List", CRideID = "", CSchedule_ID = "", CRider_ID = "", CDriver_ID = "", Type = "0";
    CheckBox ChkAddToCalender;
    String CalenderEventId = null, RideId;
    int SelectedVehicleClassId = 0;
    private LatLng location2, location, Prev_location, Prev_location2;

    private AutoCompleteTextView mAutocompleteView, mAutocompleteView2;

    /**
     * If no driver is assigned (id "0", empty or "null"), this thanks the rider and closes without
     * sending a notification. Otherwise it notifies the driver with type "10".
     */
    public void CancelPushNotification() {
        if (CDriver_ID.equals("0") || CDriver_ID.equals("") || CDriver_ID.equals(null) || CDriver_ID.equals("null")) {
            Toast.makeText(getApplicationContext(), db.GetLabel("Thank_you_hope_you_will_back_other_time"), Toast.LENGTH_LONG).show();
            hideProgressDialog();
            finish();
            return;
        }

        Pojo_PushNotification pushNotification = new Pojo_PushNotification();
        pushNotification.driverId = Support.StringToLong(CDriver_ID);
        pushNotification.rideId = Support.StringToLong(CRideID);
        pushNotification.riderId = Support.StringToLong(CRider_ID);
        pushNotification.scheduleId = Support.StringToLong(CSchedule_ID);
        pushNotification.typeNotify = "10";

        if (Support.IsNetworkNotConnected(ScheduleActivity.this))
            return;

        // The activity closes only when the push succeeds. On error it stays open, and only a
        // timeout shows an alert.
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


    @Override
    public void onBackPressed() {
        // When opened from a notification, Back does not use the normal back stack. It records
        // "PaymentSchedule" as the last activity, starts MenuPageActivity and closes this screen.
        if (From != null && From.equals("Notification")) {
            Vars.Static_OBJ.setLastActivity("PaymentSchedule");
            startActivity(new Intent(ScheduleActivity.this, MenuPageActivity.class));
            finish();
            return;
        }
        super.onBackPressed();
    }


    /**
     * Loads the screen in a fixed chain: ride detail, then schedule, then the vehicle for some
     * statuses, and finally FetchImages. The schedule step needs scheduleDetail and the pickup and
     * drop points that the ride step sets, so the two requests must stay nested in this order.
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

                // The stored payment option is replaced only by a real value. Empty or "null"
                // keeps the previous preference.
                if (scheduleDetail.getPaymentoption() != null && !scheduleDetail.getPaymentoption().isEmpty() && !scheduleDetail.getPaymentoption().equals("null")) {
                    Support.SetPref(getApplicationContext(), "CurrentPaymentOption", scheduleDetail.getPaymentoption());
                }


                // The server sends coordinates as strings. Both must be present and not "null"
                // before a point is built.
                if (scheduleDetail.getInitialRiderLatitude() != null && scheduleDetail.getInitialRiderLongitude() != null && !scheduleDetail.getInitialRiderLatitude().equals("null") && !scheduleDetail.getInitialRiderLongitude().equals("null")) {
                    LatLng point = new LatLng(Support.StringToDouble(scheduleDetail.getInitialRiderLatitude()), Support.StringToDouble(scheduleDetail.getInitialRiderLongitude()));
                    // The address lookup is asynchronous, so the text field fills in later. A
                    // failed lookup leaves the field unchanged and only clears the shared address.
                    WebServices.GetAddressFromLatLong(ScheduleActivity.this, point, new AppController.StringRequestCallback() {

                        @Override
                        public void onSuccess(String address) {
                            mAutocompleteView.setText(address);
                        }

                        @Override
                        public void onError(VolleyError e) {
                            Vars.Static_OBJ.setAddress("");
                        }
                    });

                    // The current and previous pickup points both start at the server's value, so
                    // they stay equal until the rider picks a new place.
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
                txtReferencePickup.setText(scheduleDetail.getAddressReferenceRider());
                txtReferencePickup2.setText(scheduleDetail.getAddressReferenceRider2());

                // The network is checked again because this callback can run long after the first
                // check.
                if (Support.IsNetworkNotConnected(ScheduleActivity.this))
                    return;
                WebServices.AccessSchedule(ScheduleActivity.this, new AppController.JSONObjectCallback() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {

                            // getString and getInt throw when a key is missing. The outer catch
                            // then logs the error and hides the progress dialog, and every UI
                            // update after the failing key is skipped.
                            ChoosedDesc = response.getString("DeliveryDescription");
                            ScheduleStatusId = response.getString("ScheduleStatusId");
                            SelectedVehicleClassId = response.getInt("VehicleClassId");
                            SelectedDate = response.getString("ScheduleDateTime");
                            RegisterdDate = (response.getString("RegisteredDate"));
                            // For a JSON null, getString returns the text "null", so the check
                            // below compares against that text as well as against a real null.
                            CalenderEventId = response.getString("RiderCalanderEventId");

                            rlCalendar.setVisibility(View.VISIBLE);

                            if (CalenderEventId == null || CalenderEventId.equals("null"))
                                imgGreen.setVisibility(View.INVISIBLE);
                            else
                                imgGreen.setVisibility(View.VISIBLE);


                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

                            txtDescription.setText(ChoosedDesc);
                            // VehiclePojo must already be filled when this response arrives, or no
                            // vehicle class is selected. If several classes share the id,
                            // onClickVehicleItem runs for each one, and the last match wins.
                            for (int i = 0; i < VehiclePojo.size(); i++) {
                                if (VehiclePojo.get(i).getVehicleClassId() == SelectedVehicleClassId) {
                                    onClickVehicleItem(i);
                                }
                            }
                            // scheduleStatus must already be loaded. A null list throws here and
                            // lands in the outer catch. If no entry matches, the status row keeps
                            // its previous visibility.
                            for (int i = 0; i < scheduleStatus.size(); i++) {
                                if (response.getString("ScheduleStatusId").equals(scheduleStatus.get(i).getScheduleStatusId())) {
                                    relative_Status.setVisibility(View.VISIBLE);
                                    txt_Status_Value.setText(scheduleStatus.get(i).getScheduleStatusDescription());
                                }
                            }
                            try {
                                // The server's "yyyy-MM-dd'T'HH:mm:ss" time is shown as
                                // day-month-year with a 12-hour clock; for example, 14:30:00 is
                                // shown as 02:30 PM. If parsing fails, txtDate keeps its old text
                                // and loading continues.
                                Date dateC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(SelectedDate);
                                SimpleDateFormat sdfval = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                                String dateValue = sdfval.format(dateC);
                                txtDate.setText(dateValue);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 14", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                            }

                            // This runs only after both points may have been set from the ride
                            // detail above.
                            CalculateDistance(-1);


                            linear_New_Schedule.setVisibility(View.GONE);
                            linear_Old_Schedule.setVisibility(View.VISIBLE);


                            // These status checks are independent ifs, not else-ifs. A status that
                            // no group lists leaves the buttons as they were. The Pay button is
                            // hidden in every listed group.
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

                            // Statuses 2, 3, 4, 8 and 10 lock every input. Every other status
                            // unlocks them. The calendar checkbox is hidden in both cases.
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


                            // Unless the screen came from the map, status 7 sends a driver request
                            // automatically each time this screen loads.
                            if (!From.equals("map") && ScheduleStatusId.equals("7")) {
                                SendDriverRequest();
                            }

                            // Status 9 asks the rider about continuing. Yes only closes the
                            // dialog, and No cancels the ride. The prompt is skipped when the
                            // screen came from the map or from "ListOpen".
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
                            // On every branch below, FetchImages runs exactly once. On the vehicle
                            // branch it runs only after FetchVehicle succeeds or fails, so the
                            // vehicle card is settled first.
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
                                            // The tag and the Picasso load use the same full URL:
                                            // the "AccessURL" preference plus the vehicle's
                                            // relative side-photo path.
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
                            // This catch also receives failures from anything above, including a
                            // null list, and is the only place in this callback that hides the
                            // progress dialog.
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



}
