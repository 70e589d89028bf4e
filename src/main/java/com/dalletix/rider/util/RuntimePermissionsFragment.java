/*
 * Fragment version of the same flow. It checks permissions against the host activity and asks
 * through the fragment's own requestPermissions. Grants lead to onPermissionsGranted and any
 * refusal to onPermissionsDenied, which does nothing unless overridden.
 */
package com.dalletix.rider.util;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Fragment counterpart of RuntimePermissionsActivity. onPermissionsGranted runs once all the
 * requested permissions are granted; onPermissionsDenied when the user refuses any of them.
 */
public abstract class RuntimePermissionsFragment extends Fragment {

    public abstract void onPermissionsGranted(int requestCode);

    public void onPermissionsDenied(int requestCode) {
    }

    public void requestAppPermissions(final String[] requestedPermissions, final int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : requestedPermissions) {
            // getActivity() must not be null here, so call this only while the fragment is
            // attached.
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            onPermissionsGranted(requestCode);
        } else {
            // Asking through the fragment sends the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results call neither callback.
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                // The first refusal calls onPermissionsDenied once and stops. Example: results
                // {GRANTED, DENIED} give one onPermissionsDenied and no onPermissionsGranted.
                onPermissionsDenied(requestCode);
                return;
            }
        }
        onPermissionsGranted(requestCode);
    }
}
