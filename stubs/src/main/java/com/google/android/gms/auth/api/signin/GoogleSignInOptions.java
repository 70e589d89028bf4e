// Stand-in for Google sign-in's GoogleSignInOptions: what the app asks of the sign-in (here, the e-mail).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    /**
     * Keeps only the e-mail flag; Google's default also asks for ID and profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    private final boolean requestEmail;

    private GoogleSignInOptions(boolean requestEmail) {
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail);
        }
    }
}
