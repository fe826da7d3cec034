package com.lorrovia.sdk.ubform.net

import com.android.volley.VolleyError
import org.json.JSONObject

/**
 * Told how sending the payload with the given id went.
 */
interface NetworkCallbackInterface {
    fun onSuccess(id: String, response: JSONObject?)

    fun onFailure(id: String, error: VolleyError?)
}
