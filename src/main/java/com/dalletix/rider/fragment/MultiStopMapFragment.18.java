package com.dalletix.rider.fragment;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.joanfuentes.hintcase.HintCase;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.SetAddressActivityMultiLocation;
import com.dalletix.rider.adapter.Adapter_Vehicle_Class;
import com.dalletix.rider.adapter.Location_List_Adapter;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.model.VehicleClass;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import java.util.ArrayList;

/**
 * Map screen where the rider sets a pickup, a destination and any number of stops in between. The
 * address picker reports back to onActivityResult with request code REFRESH.
 */
public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener, OnMapReadyCallback, View.OnClickListener, com.google.android.gms.location.LocationListener, GoogleApiClient.ConnectionCallbacks {

    Activity activity;

    DBAdapter db;
    Rider rider;


    EditText edt_Delivery_Description;
    LinearLayout linear_Ride_Now;
    Button btn_Add_Images, btnDestinyAddress, btnPickupAddress, btnReset, btnRide, btnAddStop, btnRideLater, btnChooseVehicle;
    TextView txtPickupAddress, txtConfirm, txtDestinyAddress, txtChooseVehicle;

    private GoogleMap mGoogleMap;
    RelativeLayout relativeDestination;

    private Marker markerPickup;
    private Marker markerDestination;
    private Marker markerCurrent;
    public static int REFRESH = 65;
    public static int PAYMENT_METHOD_CHANGE_RESULT = 734;

    ImageView imgPin;

    CameraUpdate cameraUpdate;

    /**
     * Cleared while this class moves the camera itself, and set back to true 500 ms after a
     * RESULT_OK picker result.
     */
    boolean IsLocationUpdateEnabled = true;
    float defaultZoom = 14.0F;

    String location_type = "";
    String str_pickup_notes = "";
    String str_destination_notes = "";
    int position = 0;
    String AddressNotes = "";

    ArrayList<RideImage> imageURLList;


    ArrayList<LocationPojo> locationPojos;
    RecyclerView recyclerLocations;
    Location_List_Adapter location_list_adapter;

    ArrayList<VehicleClass> VehiclePojo;
    Dialog vehicle_list_dialog;

    double Vehicle_Fare = 0;

    private int month;
    private int year;
    private String cardNumber;
    private String cvv;
    private String LastCard = "";

    HintCase hintCase;

    /**
     * Set to false for every picker result and back to true only by the 500 ms delayed task that
     * follows a RESULT_OK result.
     */
    boolean IsAutoMoveActived = false;

    String strUserLoading = "";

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

}
