// Stand-in for the Fabric SDK: the base of the kits Fabric.with(...) starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /** Called once by Fabric.with(...) for each kit it is given. */
    protected abstract void onStart(Context context);
}
