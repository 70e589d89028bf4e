/*
 * Lets a rider view and build a list of up to five ride images from the camera or gallery, then
 * returns the list to the calling screen. An incoming "images" list is shown first. The add
 * button, and onCreate itself, request storage and camera permissions, and a grant opens a
 * camera-or-gallery chooser. Each picture is compressed, cropped, saved and appended with ids of
 * "0". Removing an image calls the server only when its id is not "0", every list change rebuilds
 * the adapter, and onBackPressed returns the list as the result.
 */
package com.dalletix.rider.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialcamera.MaterialCamera;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.adapter.AdapterRideImages;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.CropImage;
import com.dalletix.rider.util.RuntimePermissionsActivity;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class AddRideImageActivity extends RuntimePermissionsActivity {

    Toolbar toolbar;
    TextView txt_Title;
    DBAdapter db;
    RelativeLayout relative_notification;
    /**
     * Shows imageURLList through a fresh AdapterRideImages built in each RefreshImages call.
     */
    RecyclerView RecyclerImages;

    FloatingActionButton btn_Add_Images;
    /**
     * Shared list of images. It is replaced by the caller's "images" extra when present, appended
     * to after a crop, trimmed by RemoveImage and returned by onBackPressed. Entries with image id
     * "0" exist only on the device.
     */
    ArrayList<RideImage> imageURLList;

    AdapterRideImages adapterRideImages;
    private ProgressDialog pDialog;
    private AlertDialog.Builder altBx;

    /**
     * Request codes that onActivityResult uses to tell gallery, camera and crop results apart.
     */
    int GALLERY_PICTURE = 25;
    int CAMERA_REQUEST = 26;
    int CROP_REQUEST = 90;

    /**
     * Path of the picture being processed, overwritten at each step: first the source file, then
     * the compressed copy, then the saved crop.
     */
    String picturePath = "";
    /**
     * File Uri of the compressed picture, passed to the crop screen as the "uri" extra.
     */
    Uri imageUri;

    /**
     * Permission request code; onPermissionsGranted opens the picker only when this code comes
     * back.
     */
    public static int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 12345;

    /**
     * Last alert built by ShowAlert. onCreate creates it without showing it, so the first
     * isShowing check is false.
     */
    private AlertDialog alert11;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ride_image);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        txt_Title = (TextView) toolbar.findViewById(R.id.txt_Title);

        try {
            // The database supplies every localized label on this screen through GetLabel; a
            // failure to open it is only logged.
            db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e) {
            Support.SendErrorLogToServer(getApplicationContext(),"android/rider/AddRideImage", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

        relative_notification = (RelativeLayout) toolbar.findViewById(R.id.relative_notification);
        // The shared toolbar's notification area is hidden on this screen.
        relative_notification.setVisibility(View.GONE);

        txt_Title.setText(db.GetLabel("Add_Ride_Image"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });

        RecyclerImages = (RecyclerView) findViewById(R.id.RecyclerImages);
        RecyclerImages.setLayoutManager(new LinearLayoutManager(this));
        RecyclerImages.setItemAnimator(new DefaultItemAnimator());

        btn_Add_Images = (FloatingActionButton) findViewById(R.id.btn_Add_Images);

        imageURLList = new ArrayList<RideImage>();

        alert11 = new AlertDialog.Builder(this).create();
        alert11.setTitle(db.GetLabel("Alert"));

        altBx = new AlertDialog.Builder(this);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(db.GetLabel("Loading") + "...");
        pDialog.setCancelable(false);

        // A caller may pass its current images as the serializable "images" extra, which is shown
        // at once. onBackPressed uses the same key to return the list.
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            imageURLList = (ArrayList<RideImage>) bd.getSerializable("images");
            RefreshImages();
        }

        btn_Add_Images.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                // Five images is the cap. Below it, the tap requests permissions, which leads to
                // the picker through onPermissionsGranted; at or above it, an alert is shown
                // instead.
                if (imageURLList.size() < 5) {
                    AddRideImageActivity.super.requestAppPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                }
                else
                {
                    ShowAlert("Exceed the limit");
                }
            }
        });

        // The picker is also offered as soon as the screen opens, as long as the list holds fewer
        // than five images.
        if (imageURLList.size() < 5) {
            AddRideImageActivity.super.requestAppPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Shows a single-button alert with the given message, hiding any progress dialog first. While
     * an earlier alert is still visible the call does nothing, so repeated errors don't stack
     * dialogs.
     */
    public void ShowAlert(String message)
    {
        if (!alert11.isShowing()) {
            hideProgressDialog();
            altBx.setTitle(db.GetLabel("Alert"));
            altBx.setMessage(message);
            altBx.setPositiveButton(db.GetLabel("Ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // altBx is reused, so its title, message and button are set again before each create.
            alert11 = altBx.create();
            alert11.show();
        }
    }

    private void showProgressDialog() {
        pDialog.show();
    }

    private void hideProgressDialog() {
        pDialog.dismiss();
    }

    @Override
    public void onPermissionsGranted(final int requestCode) {
        if (requestCode == REQUEST_PERMISSION_READ_EXTERNAL_STORAGE) {
            PickImage();
        }
    }

    /**
     * Offers the camera on the positive button and the gallery on the negative one. The camera is
     * MaterialCamera in still-shot mode, saving into Support.GetImageDir with retry allowed and no
     * auto-submit. The gallery is a pick intent over external media images. Both report back to
     * onActivityResult with their own request codes.
     */
    void PickImage() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(db.GetLabel("Pick_Image_From"));

        alertDialog.setPositiveButton(db.GetLabel("Camera"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MaterialCamera materialCamera = new MaterialCamera(AddRideImageActivity.this).saveDir(Support.GetImageDir()).defaultToFrontFacing(false).allowRetry(true).autoSubmit(false);
                materialCamera.stillShot().labelConfirm(R.string.ok);
                materialCamera.start(CAMERA_REQUEST);
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(db.GetLabel("Gallery"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent GalIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(GalIntent, GALLERY_PICTURE);
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GALLERY_PICTURE) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri uri = data.getData();
                    // Resolves the gallery Uri to a file path by reading the DATA column of the
                    // first row, because compressImage takes a path rather than a content Uri.
                    String[] filePath = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(uri, filePath, null, null, null);
                    try {
                        cursor.moveToFirst();
                        picturePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                    } finally {
                        cursor.close();
                    }

                    // Compression runs on the calling thread, between showing and hiding the
                    // progress dialog.
                    showProgressDialog();
                    picturePath = Support.compressImage(getApplicationContext(), picturePath);
                    imageUri = Uri.fromFile(new File(picturePath));
                    hideProgressDialog();

                    Intent intent = new Intent(AddRideImageActivity.this, CropImage.class);
                    intent.putExtra("uri", imageUri);
                    startActivityForResult(intent, CROP_REQUEST);
                } catch (Exception exp) {
                    try {
                        ShowAlert(db.GetLabel("Invalid_image"));
                        Support.SendErrorLogToServer(AddRideImageActivity.this, "android/rider/AddRideImageActivity", exp, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    } catch (Exception exp1) {
                        exp1.printStackTrace();
                        Support.SendErrorLogToServer(AddRideImageActivity.this, "android/rider/AddRideImageActivity", exp1, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }
            } else {
                try {
                    if (resultCode == RESULT_CANCELED) {
                        Toast.makeText(getApplicationContext(), db.GetLabel("User_Cancelled"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    Support.SendErrorLogToServer(AddRideImageActivity.this, "android/rider/AddRideImageActivity", exp, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        } else if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                // MaterialCamera returns the saved file's Uri, and its path feeds the same
                // compress-then-crop steps as the gallery branch.
                picturePath = data.getData().getPath();
                showProgressDialog();
                picturePath = Support.compressImage(getApplicationContext(), picturePath);
                imageUri = Uri.fromFile(new File(picturePath));
                hideProgressDialog();

                Intent intent = new Intent(AddRideImageActivity.this, CropImage.class);
                intent.putExtra("uri", imageUri);
                startActivityForResult(intent, CROP_REQUEST);
            } else if (data != null) {
                Exception ex = (Exception) data.getSerializableExtra(MaterialCamera.ERROR_EXTRA);
                if (ex != null) {
                    ex.printStackTrace();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            Toast.makeText(getApplicationContext(), db.GetLabel("User_Cancelled"), Toast.LENGTH_SHORT).show();
        }

        // This is a separate if rather than an else-if because the chain above does not return;
        // only the crop codes reach the blocks below.
        if (requestCode == CROP_REQUEST){
            if (resultCode==RESULT_OK) {
                try {
                    // CropImage returns the cropped image's Uri as "uri". The bitmap is reloaded
                    // and written by SaveImage, and the returned path becomes the entry's URL.
                    Uri imgUri = data.getParcelableExtra("uri");
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
                    picturePath = Support.SaveImage(bitmap);

                    RideImage rideImage = new RideImage();
                    // Ride id and image id "0" mark the entry as not yet on the server;
                    // RemoveImage relies on this to skip the delete call.
                    rideImage.setRideId("0");
                    rideImage.setRideImageId("0");
                    rideImage.setRideImageUrl(picturePath);

                    imageURLList.add(rideImage);
                    RefreshImages();

                } catch (Exception e) {
                    Support.SendErrorLogToServer(AddRideImageActivity.this,"android/rider/AddRideImageActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        }

        // Runs the same save-and-append steps for results from the cropper library's own activity.
        // That library's error result code shows the error message as a toast.
        if (requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            com.theartofdev.edmodo.cropper.CropImage.ActivityResult result = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                try {
                    showProgressDialog();
                    Uri imgUri = result.getUri();
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
                    picturePath = Support.SaveImage(bitmap);
                    hideProgressDialog();

                    RideImage rideImage = new RideImage();
                    rideImage.setRideId("0");
                    rideImage.setRideImageId("0");
                    rideImage.setRideImageUrl(picturePath);

                    imageURLList.add(rideImage);
                    RefreshImages();

                } catch (Exception e) {
                    hideProgressDialog();
                    Support.SendErrorLogToServer(AddRideImageActivity.this,"android/rider/AddRideImageActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            } else if (resultCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the image behind a content Uri into MediaStore and returns the new Uri as a string.
     * It returns null when the Uri has no authority or the stream can't be opened, and it closes
     * the stream whenever one was opened.
     */
    public static String getImageUrlWithAuthority(Context context, Uri uri) {
        InputStream is = null;
        if (uri.getAuthority() != null) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                return writeToTempImageAndGetPathUri(context, bmp).toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Inserts the bitmap into MediaStore through insertImage with the title "Title" and parses the
     * returned string into a Uri.
     */
    public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Asks for confirmation before removing the entry at position. An entry with a real id is
     * deleted on the server first and dropped from the list only on success. An entry with id "0"
     * is dropped locally at once.
     */
    public void RemoveImage(final int position)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(db.GetLabel("Are_you_sure_you_want_to_delete_this_image")).setCancelable(true)
        .setPositiveButton(db.GetLabel("Yes"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                String rideImageId = imageURLList.get(position).getRideImageId();
                if (!rideImageId.equals("0")) {
                    pDialog.setMessage(db.GetLabel("Loading"));
                    showProgressDialog();
                    WebServices.DeleteRideImage(AddRideImageActivity.this, rideImageId, new AppController.JSONObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            hideProgressDialog();
                            imageURLList.remove(position);
                            RefreshImages();
                        }
                        @Override
                        public void onError(VolleyError error) {
                            hideProgressDialog();
                            // Timeouts get the connection alert from Support; other errors go
                            // through this screen's ShowAlert with the text from CatchVolleyError.
                            if (error instanceof TimeoutError) {
                                Support.ShowAlert(AddRideImageActivity.this, db.GetLabel("Connection_Timeout_Try_Again"));
                                hideProgressDialog();
                            } else {
                                ShowAlert("28-" + Support.CatchVolleyError(error));
                            }
                        }
                    });
                } else {
                    imageURLList.remove(position);
                    RefreshImages();
                }
                dialog.dismiss();
            }
        }).setNegativeButton(db.GetLabel("No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Builds a new adapter over the whole list on every call, passing the current ride status from
     * Vars.Static_OBJ. If this fails, the error is logged and the screen is not updated.
     */
    public void RefreshImages() {
        try {
            adapterRideImages = new AdapterRideImages(imageURLList, AddRideImageActivity.this, Vars.Static_OBJ.getRideStatus());
            RecyclerImages.setAdapter(adapterRideImages);
            adapterRideImages.notifyDataSetChanged();
         } catch (Exception e) {
            e.printStackTrace();
            Support.SendErrorLogToServer(AddRideImageActivity.this,"android/rider/AddRideImageActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    /**
     * Picks an integer downsampling factor, not limited to powers of two, from options' outWidth
     * and outHeight. It starts from the smaller of the rounded height and width ratios, then
     * raises the factor until the decoded pixel count is at most twice the requested area.
     * Example: a 3000x4000 image with 1000x1000 requested gives ratios 3 and 4, so the start is 3.
     * Since 12,000,000/9 ≈ 1.33M is within the 2M cap, 3 is returned.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("images", imageURLList);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
