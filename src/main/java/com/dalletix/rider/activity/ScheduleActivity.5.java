package com.dalletix.rider.activity;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialcamera.MaterialCamera;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.adapter.Adapter_Prev_Image;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.fragment.MapFragment;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.CropImage;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for scheduling a ride. It attaches ride images from the camera or gallery, checks the
 * trip's driving distance and time against limits stored in preferences, and handles payment
 * results that come back through onActivityResult.
 */
public class ScheduleActivity extends RuntimePermissionsActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, BraintreeCancelListener, BraintreeErrorListener, PaymentMethodNonceCreatedListener {

    public static int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 12345;
    int GALLERY_PICTURE = 25, CAMERA_REQUEST = 26;
    private AutoCompleteTextView mAutocompleteView, mAutocompleteView2;
    private LatLng location,location2;
    private TextView lblEstimatedTime, lblMileDistance;

    SharedPreferences.OnSharedPreferenceChangeListener listener;
    private ProgressDialog pDialog;
    protected GoogleApiClient mGoogleApiClient,mGoogleApiClient2;
    double mile;
    long minuteDuration;
    DBAdapter db;
    Rider rider;
    int month, year;
    String LastCard, cardNumber, cvv;
    String picturePath, RideId;
    String urlDistanteTime = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=";
    String ScheduleStatusId = "1";
    ArrayList<RideImage> imageURLList;

    Adapter_Prev_Image img_Adapter;
    ArrayList<RideImage> rideImages;
    RecyclerView recycler_Images;
    Uri imageUri;
    int Cons_Calculate = 0;
    String Type = "0";
    private String errorMessage = "Internet is not working";

    /**
     * Loads the images already stored for RideId. When offline it only clears the progress dialog
     * and leaves the image list untouched.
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
                // imageURLList is rebuilt from scratch, so any image added on the device since the
                // last fetch is dropped here.
                imageURLList = new ArrayList<>();
                rideImages = gson.fromJson(response.toString(), type);
                for (int j = 0; j < rideImages.size(); j++) {
                    imageURL = rideImages.get(j).getRideImageUrl();
                    // Server entries without "http" in them are treated as relative paths and get
                    // the AccessURL preference put in front.
                    if (!imageURL.contains("http"))
                        imageURL = Support.GetPref(ScheduleActivity.this, "AccessURL") + imageURL;
                    RideImage image = new RideImage();
                    image.setRideId(rideImages.get(j).getRideId());
                    image.setRideImageId(rideImages.get(j).getRideImageId());
                    image.setRideImageUrl(imageURL);
                    imageURLList.add(image);
                }

                // An empty result hides the image strip instead of showing an empty adapter.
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


    public void UploadImage() {
        // One request code covers all three permissions, so the grant result arrives as a single
        // callback in RuntimePermissionsActivity.
        super.requestAppPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
    }

    /**
     * Both choices come back to onActivityResult, under CAMERA_REQUEST or GALLERY_PICTURE. Button
     * and message texts are labels read from db.
     */
    void PickImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleActivity.this);
        builder.setMessage(db.GetLabel("Pick_Image_From"));
        builder.setPositiveButton(db.GetLabel("Camera"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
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


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                // This PayPal confirmation is read only on RESULT_OK. Its authorization_id is
                // passed on with "1" to UpdatePaymentInfoToRide.
                PaymentConfirmation confirm = data.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        // The indented JSON is logged and then parsed again. Only the "response"
                        // object is used after that.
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
        if (requestCode == MapFragment.PAYMENT_METHOD_CHANGE_RESULT) {
            // -1 is RESULT_OK. Card fields change only when a rider comes back, but the
            // confirmation dialog is shown whatever the result.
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
                    // The DATA column yields a file path on disk. That path is compressed into a
                    // new file, which is then handed to CropImage under request code 192.
                    String[] filePath = {MediaStore.Images.Media.DATA};

                    Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    picturePath = c.getString(columnIndex);
                    c.close();


                    showProgressDialog();
                    picturePath = Support.compressImage(getApplicationContext(), picturePath);

                    imageUri = Uri.fromFile(new File(picturePath));
                    hideProgressDialog();
                    Intent in1 = new Intent(ScheduleActivity.this, CropImage.class);
                    in1.putExtra("uri", imageUri);
                    startActivityForResult(in1, 192);
                    //----------------------
                } catch (Exception e) {
                    // Any failure above, such as a null cursor or a missing column, ends up here
                    // and shows Invalid_image.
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
                // MaterialCamera returns the saved shot as a file URI, so getPath gives the file
                // path directly.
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
                // On failure MaterialCamera may put the exception under ERROR_EXTRA. It is only
                // printed here.
                Exception e = (Exception) data.getSerializableExtra(MaterialCamera.ERROR_EXTRA);
                if (e != null) {
                    e.printStackTrace();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            Toast.makeText(getApplicationContext(), db.GetLabel("User_Cancelled"), Toast.LENGTH_SHORT).show();
        }

        if (requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {


            com.theartofdev.edmodo.cropper.CropImage.ActivityResult result = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                try {
                    Bitmap btm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                    picturePath = Support.SaveImage(btm);
                    // Images added on the device get ride and image id "0", unlike server entries,
                    // which keep their own ids.
                    RideImage image = new RideImage();
                    image.setRideId("0");
                    image.setRideImageId("0");
                    image.setRideImageUrl(picturePath);
                    // This needs imageURLList to exist already, which means FetchImages must have
                    // succeeded first.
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


        // 192 is the request code used when CropImage is started above. The cropped image comes
        // back in the "uri" extra.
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

    public void RefreshImages() {
        try {
            // A new adapter is built on every refresh, and it gets ScheduleStatusId along with the
            // list.
            img_Adapter = new Adapter_Prev_Image(imageURLList, ScheduleStatusId, ScheduleActivity.this);
            recycler_Images.setAdapter(img_Adapter);
            img_Adapter.notifyDataSetChanged();
            recycler_Images.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
            Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 23", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    private void showProgressDialog() {
        // pDialog must be created before the first call. hideProgressDialog, unlike this method,
        // copes with null.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgressDialog();

        // Only clients that are still connected are released.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.stopAutoManage(this);
            mGoogleApiClient.disconnect();
        }
        if (mGoogleApiClient2.isConnected()) {
            mGoogleApiClient2.stopAutoManage(this);
            mGoogleApiClient2.disconnect();
        }
    }

    @Override
    public void onPause() {
        // The listener is active only between onResume and onPause, so preference changes are seen
        // only while the screen is in the foreground.
        Support.sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static values are reloaded before the listener is registered again.
        Support.GetStaticValues(this);
        Support.sharedpreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void HideKeyboardClicker(View view) {
        Support.hideKeyboard(ScheduleActivity.this);
    }

    public void FindPickupLocation() {
        // The address is geocoded only while no coordinates are known yet. A failed lookup is
        // ignored and leaves location null, so no distance is computed.
        if ((location == null) && (!mAutocompleteView.getText().toString().isEmpty())) {

            // Resolve the typed pickup address to coordinates

            WebServices.GetLatLongFromAddress(this, mAutocompleteView.getText().toString(), new AppController.StringRequestCallback() {

                @Override
                public void onSuccess(String response) {
                    // update the location variable
                    location = Support.GetLatLng(response);
                    // This re-enters CalculateDistance. Because location is now set, checkAddress
                    // does not geocode the pickup address again.
                    CalculateDistance(Cons_Calculate);
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
    }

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
    public void checkAddress() {
        // Text made only of whitespace is skipped here, although the Find methods check the text
        // without trimming it.
        if (!mAutocompleteView.getText().toString().trim().equals("")) {
            FindPickupLocation();
        }

        if (!mAutocompleteView2.getText().toString().trim().equals("")) {
            FindDestinationLocation();
        }

    }
    /**
     * A negative Source only checks the distance and time limits. Zero or above also calculates
     * the fare. While either point is unresolved, the call only starts geocoding, and the
     * geocoding callbacks call back in.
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
            // The old values are cleared first, so they never stay visible if the request is
            // skipped or fails.
            lblMileDistance.setText("--");
            lblEstimatedTime.setText("--");

            final String API_KEY = getResources().getString(R.string.api_key);

            // The URL is reset before the parameters are added, so parameters from earlier calls
            // do not pile up.
            urlDistanteTime = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=";
            urlDistanteTime += location.latitude + "," + location.longitude
                    + "&destinations=" + location2.latitude + "," + location2.longitude
                    + "&mode=driving&language=en-GB&key=" + API_KEY;

            if (Support.IsNetworkNotConnected(ScheduleActivity.this))
                return;

            WebServices.CalculateDistanceAndTime(ScheduleActivity.this, new AppController.JSONObjectCallback() {

                @Override
                public void onSuccess(JSONObject response) {

                    JSONObject obj = null;
                    Long distanceInKN;
                    DecimalFormat df;
                    try {
                        // There is one origin and one destination, so only the first row and its
                        // first element are read.
                        obj = (JSONObject) response.getJSONArray("rows").get(0);
                        obj = (JSONObject) obj.getJSONArray("elements").get(0);
                        if (obj.has("distance")) {
                            Long distanceInMeters = obj.getJSONObject("distance").getLong("value");
                            // Integer division drops the part below a whole kilometre before
                            // converting. For example, 2,800 m becomes 2 km, then 1.242742 mi,
                            // which displays as "1.24".
                            distanceInKN = distanceInMeters / 1000;
                            mile = (float) (distanceInKN * 0.621371);
                            df = new DecimalFormat("#.##");

                            Long sec = obj.getJSONObject("duration").getLong("value");
                            // Seconds are truncated to whole minutes, so 150 s becomes 2.
                            minuteDuration = sec / 60;
                            String time = obj.getJSONObject("duration").getString("text");

                            // if Location cannot find the distance in KM
                            if (mile == 0) {
                                float meter = Support.GetDistance(location.latitude, location.longitude,
                                        location2.latitude, location2.longitude);
                                double kN = meter / 1000;
                                mile = Float.parseFloat(kN * 0.621 + "");
                            }

                            lblMileDistance.setText(Support.StringToDouble(df.format(mile)) + " mi");
                            lblEstimatedTime.setText(time);

                            // Each limit is read as text from preferences. A value of 0 turns that
                            // check off, which is why every comparison below is guarded with != 0.
                            double MinimumRideTimeInMinutes = Support.StringToDouble(Support.GetPref(
                                    getApplicationContext(), "MinimumRideTimeInMinutes"));

                            double MinimumRideDistanceInMeters = Support.StringToDouble(Support.GetPref(
                                    getApplicationContext(), "MinimumRideDistanceInMeters"));

                            double MaximumRideTimeInMinutes = Support.StringToDouble(Support.GetPref(
                                    getApplicationContext(), "MaximumRideTimeInMinutes"));
                            // This limit is compared against mile and shown with the "miles"
                            // label, so it is applied in miles.
                            double MaximumRideDistanceInKilometers = Support.StringToDouble(Support.GetPref(
                                    getApplicationContext(), "MaximumRideDistanceInMiles"));


                            // Minimums are checked before maximums. When both minimums fail, the
                            // distance message wins. The minimum distance uses raw metres, while
                            // the maximum uses the converted miles.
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
                                // A fare is calculated only after every limit has passed.
                                if (Source >= 0) {
                                    CalculateFare(Source);
                                }
                            }
                        } else {
                            errorMessage = db.GetLabel("Location_not_found");
                            // If no label is stored, a fixed English message is used instead.
                            if (errorMessage.isEmpty()) {
                                errorMessage = "Location not found! Please Choose some other location";
                            }
                            ShowAlert();
                        }
                    } catch (JSONException e) {
                        lblMileDistance.setText("--");
                        lblEstimatedTime.setText("--");
                        Support.SendErrorLogToServer(ScheduleActivity.this, "android/rider/ScheduleActivity 2", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }

                }

                @Override
                public void onError(VolleyError error) {
                    hideProgressDialog();
                    // Only timeouts raise an alert. Other errors just reset the labels.
                    if (error instanceof TimeoutError) {
                        Support.ShowAlert(ScheduleActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                    }

                    lblMileDistance.setText("--");
                    lblEstimatedTime.setText("--");
                }
            }, urlDistanteTime);
        }
    }

}
