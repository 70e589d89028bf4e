// Stand-in for Crashlytics crash reporting: there is no reporting service here, so the kit only
// writes to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    @Override
    protected void onStart(Context context) {
        Log.i(TAG, "Crash reporting for " + context.getPackageName() + " goes to the log only");
    }
}
