/** Stand-in for the Crashlytics SDK (not served by any registry): logs through android.util.Log. */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Crash and log reporting kit. Messages and non-fatal exceptions go to the device log.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    /**
     * Logs a message at debug level.
     */
    public static void log(String msg) {
        log(Log.DEBUG, TAG, msg);
    }

    /**
     * Logs a message at the given priority (a Log level) under the given tag.
     */
    public static void log(int priority, String tag, String msg) {
        // Callers pass Throwable.getMessage(), which may be null; Log.println refuses null.
        Log.println(priority, tag, String.valueOf(msg));
    }

    /**
     * Logs a non-fatal exception, with its stack trace, at error level.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
