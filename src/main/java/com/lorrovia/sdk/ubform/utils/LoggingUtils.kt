package com.lorrovia.sdk.ubform.utils

import android.util.Log

/**
 * Logging of the SDK: internal messages trace its work, public ones report failures to the app's
 * developer.
 */
object LoggingUtils {
    private const val TAG = "Lorrovia"

    fun logErrorInternal(message: String) {
        Log.e(TAG, message)
    }

    fun logInfoInternal(message: String) {
        Log.i(TAG, message)
    }

    fun logErrorPublic(message: String) {
        Log.e(TAG, message)
    }
}
