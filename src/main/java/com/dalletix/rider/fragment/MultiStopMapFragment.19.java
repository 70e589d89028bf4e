package com.dalletix.rider.fragment;
import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.joanfuentes.hintcase.HintCase;
import com.joanfuentes.hintcase.RectangularShape;
import com.joanfuentes.hintcase.ShapeAnimator;
import com.joanfuentes.hintcaseassets.contentholderanimators.FadeInContentHolderAnimator;
import com.joanfuentes.hintcaseassets.contentholderanimators.FadeOutContentHolderAnimator;
import com.joanfuentes.hintcaseassets.extracontentholders.SimpleButtonContentHolder;
import com.joanfuentes.hintcaseassets.hintcontentholders.SimpleHintContentHolder;
import com.joanfuentes.hintcaseassets.shapeanimators.RevealRectangularShapeAnimator;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.SetAddressActivityMultiLocation;
import com.dalletix.rider.adapter.Adapter_Prev_RideImage;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.DataParser;
import com.dalletix.rider.util.RuntimePermissionsFragment;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions", "MissingPermission", "ResultOfMethodCallIgnored", "unused"})
public class MultiStopMapFragment extends RuntimePermissionsFragment implements GoogleMap.OnMapLongClickListener, OnMapReadyCallback,
        View.OnClickListener, LocationListener, GoogleApiClient.ConnectionCallbacks {
    // Request code used for the update-stop address screen.
    public static int REFRESH = 65;
    Activity activity;
    DBAdapter db;
    // Holds the single running-route line. It is removed and replaced on every running update,
    // while polylines collects one line per stop segment.
    Polyline RunningPolyline;
    ArrayList<Polyline> polylines;
    NestedScrollView nestedScroll;
    ArrayList<LatLng> allLatLongs;
    ArrayList<LocationPojo> locationPojos;
    DatePickerDialog scheduleDatePickerDialog;
    private GoogleMap mGoogleMap;
    private Marker markerCurrent;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    // Counts consecutive route fetches that parsed but returned no route.
    int retryPolyLineCount = 0;
    Dialog Progress_Dialog;
    private ProgressDialog pDialog;
    Adapter_Prev_RideImage img_Adapter;
    HintCase hintCase;
    private LatLng latLng;
    int position = 0;
    RecyclerView recycler_Images, recycler_Waiting_Images;
    ArrayList<RideImage> imageURLList;
    double currentLatitude = 0.0, currentLongitude = 0.0;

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
