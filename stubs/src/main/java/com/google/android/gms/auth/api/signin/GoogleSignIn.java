// Stand-in for Google sign-in's device side: the Google account signed in on the phone, named by the
// device driver or a test. With none named, a sign-in does not succeed.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignIn {
    private static GoogleSignInAccount deviceAccount;

    private GoogleSignIn() {
    }

    /** Names the phone's Google account; a null email removes it. */
    public static synchronized void setDeviceAccount(String email, String displayName) {
        deviceAccount = email == null ? null : new GoogleSignInAccount(email, displayName);
    }

    static synchronized GoogleSignInAccount getDeviceAccount() {
        return deviceAccount;
    }
}
