/*
 * Runs one image upload off the main thread in two steps: a Firebase Storage put, then a
 * synchronous OkHttp POST of the resulting URL. Callers fill the fields through setAppActivity,
 * setParms, SendImage and setListener before execute, since doInBackground reads only those
 * fields. The worker thread waits on a latch that the Storage success or failure callback
 * releases, and onPostExecute hands on the text result. Any failure, a timed-out upload included,
 * ends in an empty string rather than an exception.
 */
package com.dalletix.rider.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dalletix.rider.AppController;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Uploads one ride image in the background. The file goes to Firebase Storage under
 * {key}/{rideId}/{file name}; its download URL is then registered for the ride with
 * POST {AccessURL}/api/RideImage, so that WebServices.AccessRideImageByID lists it. The server's
 * answer (or "" when a step failed) is handed to the listener on the main thread, so the callers'
 * chain of uploads always moves on to the next image.
 */
public class UploadRideImageService extends AsyncTask<String, Void, String> {
    private Context appActivity;
    /**
     * Defaults used when setParms or SendImage is not called: ride and image id "0", path prefix
     * "image" and an empty file path.
     */
    private String RideId = "0";
    private String RideImageId = "0";
    private String ImageKey = "image";
    private String ImagePath = "";
    private ResponseListener listener;

    public void setAppActivity(Context appActivity) {
        this.appActivity = appActivity;
    }

    public void setParms(String rideId, String rideImageId) {
        this.RideId = rideId;
        this.RideImageId = rideImageId;
    }

    public void SendImage(String key, String imagePath) {
        this.ImageKey = key;
        this.ImagePath = imagePath;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            File file = new File(ImagePath);
            StorageReference imageRef = AppController.getFirebaseStorageRef().child(ImageKey + "/" + RideId + "/" + file.getName());
            // One-element array so the anonymous success listener, which can only capture
            // effectively final locals, can hand the URL back to this thread.
            final String[] downloadUrl = new String[1];
            final CountDownLatch uploaded = new CountDownLatch(1);
            UploadTask uploadTask = imageRef.putFile(Uri.fromFile(file));
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // The URL is stored before countDown, so the latch makes it visible to the
                    // worker thread once await returns.
                    downloadUrl[0] = "" + taskSnapshot.getDownloadUrl();
                    uploaded.countDown();
                }
            });
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Failure releases the latch with no URL, so the method returns "" at once
                    // instead of waiting out the timeout.
                    uploaded.countDown();
                }
            });
            // Waits at most Vars.NetworkTimeout milliseconds; when neither callback has run by
            // then, downloadUrl[0] is still null and the upload counts as failed.
            uploaded.await(Vars.NetworkTimeout, TimeUnit.MILLISECONDS);
            if (downloadUrl[0] == null) {
                return "";
            }

            JSONObject rideImage = new JSONObject();
            rideImage.put("RideId", RideId);
            rideImage.put("RideImageId", RideImageId);
            rideImage.put("RideImageUrl", downloadUrl[0]);

            OkHttpClient client = new OkHttpClient();
            // Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
            client = client.newBuilder()
                    .connectTimeout(Vars.NetworkTimeout, TimeUnit.MILLISECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(Support.GetPref(appActivity, "AccessURL") + "/api/RideImage")
                    .addHeader("Authorization", "Bearer " + Vars.Static_OBJ.getToken())
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), rideImage.toString()))
                    .build();
            Response response = client.newCall(request).execute();
            // The body text is returned whatever the HTTP status, so an error answer from the
            // server also reaches the listener.
            return response.body() != null ? response.body().string() : "";
        } catch (Exception ex) {
            // JSON, network and interruption errors are all logged to the server and turned into
            // the same empty result.
            Support.SendErrorLogToServer(appActivity, "android/rider/UploadRideImageService", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.onServerResponse(result);
        }
    }
}
