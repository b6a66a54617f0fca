package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's kit base type: Fabric is a service for starting vendor kits (crash
 * reports, sign-in), not served by any registry here. A kit is anything handed to
 * Fabric.Builder.kits(...); Fabric.with starts each one with the application context.
 */
public abstract class Kit {

    /**
     * Called once by Fabric.with. Kits that keep nothing leave it empty.
     */
    protected void onStart(Context context) {
    }
}
