package com.lorrovia.sdk.ubform.db

import android.content.Context
import android.content.SharedPreferences

/**
 * Local store of the SDK: the last fetched JSON of each form, and the feedback waiting to be sent
 * (payload id -> payload JSON), both in SharedPreferences.
 */
object LorroviaDAO {
    private const val FORMS = "lorrovia_forms"
    private const val FEEDBACK_QUEUE = "lorrovia_feedback_queue"

    fun saveForm(formId: String, formJson: String, context: Context) {
        preferences(FORMS, context).edit().putString(formId, formJson).apply()
    }

    /** The cached JSON of the form, or "" when none is cached. */
    fun getForm(formId: String, context: Context): String =
            preferences(FORMS, context).getString(formId, "") ?: ""

    fun queueFeedback(payloadId: String, payloadJson: String, context: Context) {
        preferences(FEEDBACK_QUEUE, context).edit().putString(payloadId, payloadJson).apply()
    }

    fun getQueuedFeedback(context: Context): Map<String, String> =
            preferences(FEEDBACK_QUEUE, context).all.mapValues { it.value as String }

    fun removeQueuedFeedback(payloadId: String, context: Context) {
        preferences(FEEDBACK_QUEUE, context).edit().remove(payloadId).apply()
    }

    private fun preferences(name: String, context: Context): SharedPreferences =
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
