package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric: a service that starts vendor kits (Crashlytics, Twitter), not served by any
 * registry here. Builder(context).kits(...).debuggable(...).build() collects the kits and
 * with(fabric) starts each of them; nothing is sent anywhere.
 */
public class Fabric {

    private static final String TAG = "Fabric";

    private final Context context;
    private final Kit[] kits;
    private final boolean debuggable;

    private Fabric(Context context, Kit[] kits, boolean debuggable) {
        this.context = context;
        this.kits = kits;
        this.debuggable = debuggable;
    }

    /**
     * Starts each kit of the given instance with its application context.
     */
    public static Fabric with(Fabric fabric) {
        for (Kit kit : fabric.kits) {
            kit.onStart(fabric.context);
        }
        if (fabric.debuggable) {
            Log.d(TAG, "started " + fabric.kits.length + " kit(s)");
        }
        return fabric;
    }

    public static class Builder {

        private final Context context;
        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits != null ? kits.clone() : new Kit[0];
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits, debuggable);
        }
    }
}
