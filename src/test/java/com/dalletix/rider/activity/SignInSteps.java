package com.dalletix.rider.activity;

import android.os.Looper;

import com.dalletix.rider.fragment.Rider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.device.Device;

import static org.robolectric.Shadows.shadowOf;

/** Steps the sign-in tests share: the user's taps to sign in, and reads of the backend and Firebase. */
final class SignInSteps {

    private SignInSteps() {
    }

    /** From the start screen: Sign in, e-mail, password, Sign in; closes the app demo if it opens. */
    static void signIn(Device device, String email, String password) throws Exception {
        device.run("tap btnSignin");
        device.run("type txtEmail " + email);
        device.run("type txtPassword " + password);
        device.run("tap btnSignin");
        signedInOrTold(device);
        closeDemo(device);
    }

    /** Waits until the sign-in leaves the sign-in screen, or the screen tells why not (a message, not the progress). */
    static void signedInOrTold(Device device) {
        device.waitUntil(() -> !(device.current() instanceof LoginActivity)
                || device.dialog() != null && !(device.dialog() instanceof android.app.ProgressDialog));
    }

    /** The map opens the app demo on a first sign-in; its Close button leaves it. */
    static void closeDemo(Device device) throws Exception {
        if (device.current() instanceof ShowDemoActivity) {
            device.run("tap TxtClose");
        }
    }

    /** What the Firebase stand-in holds at a path (null when nothing). */
    static Object firebase(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /** One call to the backend replacement's REST API; the answer as JSON. */
    static JsonObject backend(String method, String path, String body) throws Exception {
        return JsonParser.parseString(Rider.api(method, path, body)).getAsJsonObject();
    }
}
