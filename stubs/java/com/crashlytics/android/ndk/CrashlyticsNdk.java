/** Stand-in for the Crashlytics NDK kit (not served by any registry): a kit with nothing to start. */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Native crash reporting kit. Native crashes are left to the platform's own reporting here.
 */
public class CrashlyticsNdk extends Kit {
}
