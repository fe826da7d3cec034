// Replacement for FloatingSearchView's Util (com.github.arimorty:floatingsearchview is not served).
package com.arlib.floatingsearchview.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class Util {
    private Util() {
    }

    /** The display's height in pixels. */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
