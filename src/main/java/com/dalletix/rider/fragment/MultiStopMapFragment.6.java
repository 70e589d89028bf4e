package com.dalletix.rider.fragment;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.adapter.Location_List_Adapter;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.loc_pojos.MarkerData;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.TouchableMapFragment;
import com.dalletix.rider.util.Vars;
import java.util.ArrayList;

public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener,
        OnMapReadyCallback, View.OnClickListener, LocationListener , GoogleApiClient.ConnectionCallbacks
{
    private GoogleMap mGoogleMap;
    private Marker markerPickup , markerDestination , markerDrivers ;
    private GoogleApiClient mGoogleApiClient;
    PowerManager.WakeLock wakeLock ;
    boolean IsLocationUpdateEnabled = true ;
    float defaultZoom = 14f ;
    Activity activity ;
    TextView txtPickupAddress , txtConfirm, txtContinue  , txtDestinyAddress;
    String location_type = "" ;
    int position = 0 ;
    String AddressNotes = "" ;
    ImageView imgPin ;
    DBAdapter db;
    boolean IsMove = false ;
    TouchableMapFragment touchableMapFragment;
    boolean IsAutoMoveActived = false ;

    private ArrayList<Marker> markers ;
    Button btnAddStop , btnDestinyAddress ;
    Location_List_Adapter location_list_adapter ;
    RecyclerView recyclerLocations;
    Dialog pick_location_dialog ;
    ArrayList<LocationPojo>locationPojos ;

    boolean isAutoMoveEnabled = true ;
    LinearLayout linear_Ride_Now;
    EditText  edt_Delivery_Description ;
    Button  btn_Add_Images;


    RelativeLayout  relativeDestination , relative_Create ;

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
}
