// Stand-in for Google sign-in's GoogleSignInApi: the sign-in screen is the phone's, so its intent only names
// the action; its result signs in the phone's account (GoogleSignIn.setDeviceAccount), if there is one.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN).setPackage(client.getContext().getPackageName());
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(GoogleSignIn.getDeviceAccount());
    }

    /** The app keeps no Google session of its own here, and the phone's account stays on the phone. */
    public void signOut(GoogleApiClient client) {
    }
}
