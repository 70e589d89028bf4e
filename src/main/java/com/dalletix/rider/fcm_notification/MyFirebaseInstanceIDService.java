/*
 * Sends a refreshed Firebase device token to the server through WebServices.IncludeToken, but only
 * when a rider id is set, and ignores the server's reply.
 */
package com.dalletix.rider.fcm_notification;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalletix.rider.AppController;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Vars;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    /* Send the refreshed device token to the server for a known rider */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // With a rider id of 0 the refreshed token is dropped, and this method keeps no copy of it
        // to send later.
        if(Vars.Static_OBJ.getRiderId() !=0){
            String token = FirebaseInstanceId.getInstance().getToken();
            // Both callbacks are empty, so a failed upload is neither logged nor retried here.
            WebServices.IncludeToken(getApplicationContext(), token, new AppController.JSONObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {

                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }


    }

}
