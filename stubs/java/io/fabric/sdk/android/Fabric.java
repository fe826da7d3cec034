/** Stand-in for the Fabric SDK (not served by any registry): starts its kits, logging through android.util.Log. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    /**
     * Starts the given kits. The stand-in kits do their work (logging) without set-up, so starting
     * them only records which ones run.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "Started kit " + kit.getClass().getSimpleName());
        }
    }
}
