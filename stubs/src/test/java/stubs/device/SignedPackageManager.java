// Part of the device stand-in: an installed app always has a signing certificate on a phone, and the
// host (Robolectric) installs the app without one; this gives the package one.
package stubs.device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {

    private static final Signature DEVICE_SIGNATURE = new Signature("3082010a0282010100d4c3");

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return signed(super.getPackageInfo(packageName, flags));
    }

    private static PackageInfo signed(PackageInfo info) {
        if (info != null && info.signatures == null) info.signatures = new Signature[]{DEVICE_SIGNATURE};
        return info;
    }
}
