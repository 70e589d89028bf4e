// Stand-in for a Facebook Graph API request. Only the "me" request exists: it answers the profile of
// the account the device named (LoginManager.setDeviceAccount), limited to the requested fields and
// to what the token's permissions allow. Callbacks run on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = answerMe();
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse());
                }
            }
        });
    }

    /** The profile for the token's user, or null when the token is not that of the device's account. */
    private JSONObject answerMe() {
        JSONObject account = LoginManager.getDeviceAccount();
        if (accessToken == null || account == null || !account.optString("id").equals(accessToken.getUserId())) {
            return null;
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            me.put("id", account.getString("id"));
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("name")) {
                    me.put("name", account.getString("name"));
                } else if (field.equals("email") && accessToken.getPermissions().contains("email")) {
                    me.put("email", account.getString("email"));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
