package com.dalletix.rider.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.AddRideImageActivity;
import com.dalletix.rider.activity.SetAddressActivityMultiLocation;
import com.dalletix.rider.chat_module.ChatRoom;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.util.ArrayList;

public class MultiStopMapFragment extends RuntimePermissionsFragment implements
        GoogleMap.OnMapLongClickListener, OnMapReadyCallback ,View.OnClickListener,  LocationListener,
        GoogleApiClient.ConnectionCallbacks  {

    static boolean UpdateFirebaseRequestSentRoom = true;

    //UI
    RelativeLayout btn_Chat;
    TextView txtContinue,txtConfirm,txtPickupAddress,txtDestinyAddress,txtChooseVehicle;

    ImageView imgPin;
    Button btnReset,btnPickupAddress,btnRide,btnChooseVehicle,btnDestinyAddress,
            btnRideLater,btn_Cancel,btn_Before_Cancel,btn_Add_Images,btnAddStop;

    //current location
    double currentLatitude = 0.00;
    double currentLongitude = 0.00;
    boolean IsAutoMoveActived = false;
    boolean isAutoMoveEnabled = true;
    private ImageButton imgbMenuDrawer;
    Activity activity;

    int position = 0;
    String StrRideType = "now";
    DBAdapter db;
    Intent intent;
    Dialog driver_info_dialog;
    EditText edt_Delivery_Description;
    ArrayList<RideImage> imageURLList;

    ImageView img_push_warning;

    String ScheduleDescription = "";
    public static int REFRESH = 65;

    // STOP Points
    ArrayList<LocationPojo> locationPojos;

    private boolean isNoDriverAccepted;

    long time_in_secs;
    long distance_in_meters;
    private int currentStep = -1;
    private String currentStepStatus = "";
    private String currentStepId = "";
    boolean RequestingDriver = false;
    boolean IsLocationUpdateEnabled = true;
    String str_pickup_notes = "";
    String str_destination_notes = "";
    int RequestCount = 0;
    boolean CalculateDriver = false;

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


}
