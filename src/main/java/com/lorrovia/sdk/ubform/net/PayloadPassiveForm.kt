package com.lorrovia.sdk.ubform.net

import org.json.JSONException
import org.json.JSONObject

/**
 * The feedback of one filled form: [data] maps each field name to its value.
 * @param id local id of the payload in the submission queue; it is not sent.
 * @param screenshotBase64 a screenshot to upload after the feedback; the forms here attach none.
 */
class PayloadPassiveForm(val id: String,
                         val formId: String,
                         val data: JSONObject,
                         val screenshotBase64: String? = null) {

    /** The request body: {"formId": ..., "data": {...}}. */
    @Throws(JSONException::class)
    fun toJsonString(): String = JSONObject().put("formId", formId).put("data", data).toString()
}
