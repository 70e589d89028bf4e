// Part of the device stand-in: the phone's signed-in account for the sign-in stand-ins, and push messages.
package stubs.device;

import android.content.Context;

import com.dalletix.rider.fcm_notification.MyFirebaseMessagingService;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public final class Accounts {

    private Accounts() {
    }

    /** Names the account that Google and Facebook sign-in return. */
    public static void name(String email, String displayName) {
        GoogleSignIn.setDeviceAccount(email, displayName);
        LoginManager.setDeviceAccount(email, displayName, String.valueOf(Math.abs(email.hashCode())));
    }

    /** Delivers a push message (its data keys and values) to the app's messaging service. */
    public static void push(Context context, Map<?, ?> data) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<?, ?> e : data.entrySet()) values.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        RemoteMessage message = new RemoteMessage.Builder("app").setData(values).build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
    }
}
