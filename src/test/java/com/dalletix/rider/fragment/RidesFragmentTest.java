/*
 * Two Robolectric tests cover the ride history and ride images. The first creates a finished ride
 * on the backend, signs in, and finds the ride in the Rides list with its fare and status. From
 * there it opens DisputeActivity, checks the prompt for a missing description, registers a
 * dispute, and confirms that the ride then opens its dispute list. The second books through
 * RideScreen with a gallery picture, adds a camera shot and crops it, and uploads the last saved
 * image with UploadRideImageService for a finished ride. It then views that image full size and
 * deletes it through AddRideImageActivity. The backend is stopped after each test.
 */
package com.dalletix.rider.fragment;

import com.dalletix.rider.activity.AddRideImageActivity;
import com.dalletix.rider.activity.DisputeActivity;
import com.dalletix.rider.activity.DisputeListActivity;
import com.dalletix.rider.activity.ImageFullViewActivity;
import com.dalletix.rider.model.RideImage;
import com.dalletix.rider.service.UploadRideImageService;
import com.dalletix.rider.util.CropImage;
import com.dalletix.rider.util.Support;
import com.google.gson.JsonArray;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;


import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RidesFragmentTest {

    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void finishedRideIsListedWithItsFareThenADisputeIsOpened() throws Exception {
        long rideId = Rider.finishedRide();
        // The fare is read from the backend before sign-in so the list text can be matched
        // exactly; Java renders a double such as 12.5 as "12.5", giving "txtFare: $ 12.5".
        double fare = Rider.get("/api/ridebyid?id=" + rideId, "FinalRideFare").getAsDouble();
        Rider.signIn(device);

        Rider.open(device, "nav_rides", "Rides");
        // The screen dump lists views as "id: text", which is the form the assertions match.
        device.waitUntil(() -> device.screen().contains("txtDispute: Finished"));
        String rides = device.screen();
        assertTrue(rides, rides.contains("txtFare: $ " + fare));
        assertTrue(rides, rides.contains("txtDispute: Finished"));

        device.run("tap Finished");                         // the ride's status, its most visible text
        // Waits until the static map has a drawable, so DisputeActivity has loaded before it is
        // asserted.
        device.waitUntil(() -> ((ImageView) device.find("StaticMap")).getDrawable() != null);
        assertEquals(DisputeActivity.class, device.current().getClass());
        assertTrue(((ImageView) device.find("StaticMap")).getDrawable() != null);

        // a type and no text: the app asks for the text
        device.waitUntil(() -> ((Spinner) device.find("spinDisputeType")).getCount() > 2);
        ((Spinner) device.find("spinDisputeType")).setSelection(2);
        // Registering with a type chosen but no description shows the "Enter Description" prompt.
        device.run("tap btnRegister");
        assertTrue(device.screen(), device.screen().contains("Enter Description"));
        device.run("tap Ok");

        device.run("type txtDescription The driver took a longer way");
        device.run("tap btnRegister");
        device.waitUntil(() -> device.screen().contains("Request registered successfully"));
        assertTrue(device.screen(), device.screen().contains("Request registered successfully"));
        device.run("tap Ok");
        // After the success prompt, the app returns to MenuPageActivity, which holds the list.
        device.waitUntil(() -> device.current() instanceof com.dalletix.rider.activity.MenuPageActivity);   // the list again
        // Spinner position 2 ends up as DisputeTypeId 2 on the backend.
        assertEquals(2, Rider.get("/api/getdisputebyride?id=" + rideId, "DisputeTypeId").getAsInt());

        // the ride now opens its dispute list
        device.run("tap Container");
        // Waits until the dispute list has at least one item, then checks that it has exactly one.
        device.waitUntil(() -> ((ListView) device.find("lstDisputeList")).getAdapter().getCount() > 0);
        assertEquals(DisputeListActivity.class, device.current().getClass());
        ListAdapter items = ((ListView) device.find("lstDisputeList")).getAdapter();
        assertEquals(1, items.getCount());
        // The item's string must end with the rider's name and the description typed above.
        assertTrue(String.valueOf(items.getItem(0)), String.valueOf(items.getItem(0)).endsWith("Rita Rider - The driver took a longer way"));
    }

    @Test
    public void rideImageIsTakenCroppedUploadedShownFullSizeAndDeleted() throws Exception {
        // This local rider has its own Device, and the local device declared below hides the
        // test's field, so every later step works on the rider's device.
        RideScreen rider = new RideScreen();
        rider.signInAtGps();
        rider.bookTwoStops();                               // with a picture from the phone's gallery
        // The finished ride gives the upload a ride id that already exists on the backend.
        long rideId = Rider.finishedRide();
        Device device = rider.device;

        // the map's image button opens the image screen, which offers camera or gallery at once
        device.run("tap btn_Add_Images");
        assertEquals(AddRideImageActivity.class, device.current().getClass());
        device.run("tap Camera");                           // the phone's camera writes its shot where it is asked
        device.waitUntil(() -> device.current() instanceof CropImage);
        assertEquals(CropImage.class, device.current().getClass());
        device.run("tap BtnCrop");
        // Two images are expected: the gallery picture from the booking and the camera shot
        // cropped here.
        device.waitUntil(() -> ((RecyclerView) device.find("RecyclerImages")).getAdapter().getItemCount() == 2);
        assertEquals(AddRideImageActivity.class, device.current().getClass());
        assertEquals(2, ((RecyclerView) device.find("RecyclerImages")).getAdapter().getItemCount());
        device.run("back");

        // uploaded for the ride as the booking does it: storage first, then the ride's image list
        File[] saved = new File(Support.GetImageDir()).listFiles();
        // Arrays.sort orders the Files by path name, and the upload takes the last of them.
        Arrays.sort(saved);
        final String[] answer = new String[1];
        UploadRideImageService upload = new UploadRideImageService();
        upload.setAppActivity(device.current().getApplicationContext());
        upload.setParms(rideId + "", "0");
        upload.SendImage("image", saved[saved.length - 1].getAbsolutePath());
        // The listener is set before execute, and its response fills answer, which the wait below
        // polls.
        upload.setListener(response -> answer[0] = response);
        upload.execute();
        device.waitUntil(() -> answer[0] != null);
        JsonArray stored = Rider.array("/api/rideimage?rideid=" + rideId);
        assertEquals(1, stored.size());
        String url = stored.get(0).getAsJsonObject().get("RideImageUrl").getAsString();
        // The stored URL is a path to a local file, and that file must exist.
        assertTrue(url, new File(Uri.parse(url).getPath()).isFile());

        // shown full size
        device.current().startActivity(new Intent(device.current(), ImageFullViewActivity.class).putExtra("URL", url));
        // Waits until the full-size view has a drawable.
        device.waitUntil(() -> ((ImageView) device.find("img_View_Image")).getDrawable() != null);
        assertEquals(ImageFullViewActivity.class, device.current().getClass());
        assertTrue(((ImageView) device.find("img_View_Image")).getDrawable() != null);
        device.run("back");

        // the image screen with the ride's stored image: remove it, and confirm
        RideImage image = new RideImage();
        image.setRideId(rideId + "");
        image.setRideImageId(stored.get(0).getAsJsonObject().get("RideImageId").getAsString());
        image.setRideImageUrl(url);
        ArrayList<RideImage> list = new ArrayList<>();
        list.add(image);
        // The stored image goes to the image screen as an ArrayList extra named "images".
        device.current().startActivityForResult(new Intent(device.current(), AddRideImageActivity.class).putExtra("images", list), 76);
        device.waitUntil(() -> device.current() instanceof AddRideImageActivity && device.dialog() != null);
        // Dismisses the camera-or-gallery dialog that the image screen opens at once, so the
        // remove button can be tapped.
        ShadowDialog.getLatestDialog().dismiss();
        device.run("tap imgbtn_Remove_Image");
        device.run("tap Yes");
        // Waits until both the backend list and the screen's adapter are empty.
        device.waitUntil(() -> Rider.array("/api/rideimage?rideid=" + rideId).size() == 0
                && ((RecyclerView) device.find("RecyclerImages")).getAdapter().getItemCount() == 0);
        assertEquals(0, Rider.array("/api/rideimage?rideid=" + rideId).size());
        assertEquals(0, ((RecyclerView) device.find("RecyclerImages")).getAdapter().getItemCount());
    }
}
