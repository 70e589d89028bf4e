/*
 * Base activity that asks only for the missing permissions. requestAppPermissions checks each
 * requested permission and calls onPermissionsGranted at once when none is missing. Otherwise the
 * system's answer comes back with the same requestCode to onRequestPermissionsResult. That method
 * calls onPermissionsGranted only when every result is a grant; a refusal calls nothing.
 */
package com.dalletix.rider.util;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Base for screens that need runtime permissions. requestAppPermissions asks only for the
 * permissions not yet granted; onPermissionsGranted runs once all of them are granted, at once
 * when nothing is missing.
 */
public abstract class RuntimePermissionsActivity extends AppCompatActivity {

    public abstract void onPermissionsGranted(int requestCode);

    public void requestAppPermissions(final String[] requestedPermissions, final int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : requestedPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Example: with CAMERA and LOCATION requested and LOCATION already granted, the system
        // dialog asks only for CAMERA. With both granted, the callback runs before this method
        // returns.
        if (missing.isEmpty()) {
            onPermissionsGranted(requestCode);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array calls nothing.
        if (grantResults.length == 0) {
            return;
        }
        // One refusal among the results ends the method without any callback.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        onPermissionsGranted(requestCode);
    }
}
