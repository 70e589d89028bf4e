// Stand-in for the Facebook login manager (no Facebook server here): it signs in the account that the
// device names with setDeviceAccount, and cancels when no account is named. Callbacks run on the main
// looper.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    private static LoginManager instance;
    private static JSONObject deviceAccount;

    private FacebookCallback<LoginResult> callback;
    private AccessToken currentAccessToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Device switch: names the Facebook account the next sign-in returns. A null email names none, and
     * the next sign-in is cancelled.
     */
    public static synchronized void setDeviceAccount(String email, String name, String id) {
        if (email == null) {
            deviceAccount = null;
            return;
        }
        try {
            deviceAccount = new JSONObject().put("id", id).put("name", name).put("email", email);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The account the device named, as {id, name, email}, or null. */
    public static synchronized JSONObject getDeviceAccount() {
        try {
            return deviceAccount == null ? null : new JSONObject(deviceAccount.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Signs in the device's account with the given read permissions (the login button's click). */
    public void logIn(Collection<String> permissions) {
        final Set<String> granted = new HashSet<>(permissions);
        granted.add("public_profile");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject account = getDeviceAccount();
                if (account == null) {
                    currentAccessToken = null;
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                currentAccessToken = new AccessToken(account.optString("id"), granted);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(currentAccessToken));
                }
            }
        });
    }

    public void logOut() {
        currentAccessToken = null;
    }
}
