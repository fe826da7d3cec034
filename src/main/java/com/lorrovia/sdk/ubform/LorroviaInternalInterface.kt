package com.lorrovia.sdk.ubform

import org.json.JSONObject

/**
 * Receives the outcome of a form fetch from the network layer.
 */
interface LorroviaInternalInterface {
    fun formLoadSuccess(formJson: JSONObject, formId: String, delegate: UBFeedbackForm?)

    fun formLoadFail(delegate: UBFeedbackForm?)
}
