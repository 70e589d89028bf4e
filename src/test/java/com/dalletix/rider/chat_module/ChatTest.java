/*
 * Tests the ride chat. Rider 101 signs in, the ride's information and typing state are written to
 * the Firebase replacement, the ride ids, paths and preferences are set, and ChatRoom is started
 * as the chat button starts it. messages reads the room's messages at once by running the main
 * looper. The test covers blank sends, two rider messages, the driver's typing line, a driver
 * message marked read, a voice message and its playback, and a ride status that closes the chat.
 */
package com.dalletix.rider.chat_module;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalletix.rider.fragment.NotificationTest;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Device device = new Device(System.out);
    /**
     * The application context used for the preferences ChatRoom reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /** The ride's state as the map keeps it once the driver accepted, then ChatRoom opened as the chat button opens it. */
    private String openChat(long rideId) throws Exception {
        String ride = Vars.Firebase_DB + "rides/" + rideId;
        Map<String, Object> info = new HashMap<>();
        info.put("status", "10");
        info.put("driver_name", "Carlos Mendes");
        // The device's firebase command writes JSON at a path, here the ride's status "10" and
        // driver name.
        device.run("firebase " + ride + "/information " + new com.google.gson.Gson().toJson(info));
        // Typing starts at "0" for both sides, so the typing line starts hidden.
        device.run("firebase " + ride + "/typing/info {\"driver_action\":\"0\",\"rider_action\":\"0\",\"chat_request\":\"null\"}");
        Vars.Static_OBJ.setOpenRideId(rideId);
        Vars.Static_OBJ.setRideId(rideId);
        Support.SetPref(app, "Pref_Ride_Driver_Name", "Carlos Mendes");

        // The room paths are built from the open ride id, so they must be set after setOpenRideId.
        Vars.ChatRoomName = Vars.Firebase_DB + "rides/" + Vars.Static_OBJ.getOpenRideId() + "/messages/";
        Vars.ChatTypeName = Vars.Firebase_DB + "rides/" + Vars.Static_OBJ.getOpenRideId() + "/typing/";
        Support.SetPref(device.current(), "CurrentRidePath", Vars.Firebase_DB + "rides/" + Vars.Static_OBJ.getOpenRideId() + "/information/");
        Intent intent = new Intent(device.current(), ChatRoom.class);
        intent.putExtra("req_chat", true);
        device.current().startActivity(intent);
        // The activity starts after startActivity returns, so the test waits for ChatRoom.
        device.waitUntil(() -> device.current() instanceof ChatRoom);
        assertEquals(ChatRoom.class, device.current().getClass());
        return ride;
    }

    /** The messages of the ride's room in the Firebase replacement, oldest first. */
    private List<DataSnapshot> messages(String ride) {
        // Filled by the listener's callback; the array list is returned to the caller.
        final List<DataSnapshot> out = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference().child(ride + "/messages").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) out.add(child);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs the queued main-thread work so the single-value listener has filled the list before
        // it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    @Test
    public void riderAndDriverChatDuringAnAcceptedRide() throws Exception {
        // the phone's media player: every sound and clip plays for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        Device.startBackend();
        NotificationTest.signIn(device);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Ride 9001 is used as the accepted ride.
        String ride = openChat(9001);

        device.run("tap txt_Send");                       // nothing typed: nothing is sent
        ((TextView) device.find("edt_Message")).setText("   ");
        // A message of only spaces is not sent either, so the room stays at zero messages.
        device.run("tap txt_Send");
        assertEquals(0, messages(ride).size());

        device.run("type edt_Message Hi, I am at the gate");
        device.run("tap txt_Send");
        device.run("type edt_Message The blue door");
        device.run("tap txt_Send");
        List<DataSnapshot> sent = messages(ride);
        assertEquals(2, sent.size());
        assertEquals("Hi, I am at the gate", sent.get(0).child("message").getValue());
        // The rider's messages are sent as "R" plus the rider id 101, with read "0".
        assertEquals("R101", sent.get(1).child("sender").getValue());
        assertEquals("0", sent.get(1).child("read").getValue());

        // The driver's typing flag set to "1" makes the typing line use the stored driver name.
        device.run("firebase " + ride + "/typing/info/driver_action \"1\"");
        assertEquals("Carlos Mendes is Typing...", ((TextView) device.find("TxtTyping")).getText().toString());

        // A driver message with read "0"; the check below reads the third message as read "1", set
        // once the open chat shows it.
        device.run("firebase " + ride + "/messages/-driver1 {\"id\":\"0\",\"sender\":\"D7\",\"sender_name\":\"Carlos Mendes\","
                + "\"message\":\"On my way\",\"send_on\":\"" + Support.GetCurrentUTCTimeFormat() + "\",\"read\":\"0\",\"type\":\"1\"}");
        device.run("firebase " + ride + "/typing/info/driver_action \"0\"");
        assertNotNull(device.find("On my way"));
        // Typing set back to "0" hides the typing line.
        assertEquals(View.GONE, device.current().findViewById(com.dalletix.rider.R.id.TxtTyping).getVisibility());
        List<DataSnapshot> all = messages(ride);
        assertEquals(3, all.size());
        assertEquals("1", all.get(2).child("read").getValue());

        // a voice message: press the microphone, speak, let go
        device.run("hold record_button 1500");
        DataSnapshot voice = null;
        for (DataSnapshot m : messages(ride)) if ("2".equals(m.child("type").getValue())) voice = m;
        assertNotNull(voice);

        device.run("scroll list_Messages");                    // the rider scrolls down to it
        device.run("tap img_My_Audio");                        // the voice message's bubble
        assertEquals(AudioPlayer.class, device.current().getClass());
        assertEquals("0:02", ((TextView) device.find("txt_total_time")).getText().toString());
        // The player closes when the two-second clip ends, returning to ChatRoom.
        device.waitUntil(() -> device.current() instanceof ChatRoom);   // played to the end, the player closes
        assertEquals(ChatRoom.class, device.current().getClass());

        // Status "8" on the ride takes the rider out of the chat.
        device.run("firebase " + ride + "/information/status \"8\"");
        assertTrue(device.current() != null && device.current().getClass() != ChatRoom.class);
    }
}
