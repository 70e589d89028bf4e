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

    /**
     * Delivers a push message (its data keys and values) to the app's messaging service; a
     * "notification" entry holding a title and body is the message's notification payload.
     */
    public static void push(Context context, Map<?, ?> data) {
        Map<String, String> values = new HashMap<>();
        Map<?, ?> notification = null;
        for (Map.Entry<?, ?> e : data.entrySet()) {
            if ("notification".equals(e.getKey()) && e.getValue() instanceof Map) notification = (Map<?, ?>) e.getValue();
            else values.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app").setData(values);
        if (notification != null) builder.setNotification((String) notification.get("title"), (String) notification.get("body"));
        RemoteMessage message = builder.build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
    }
}
