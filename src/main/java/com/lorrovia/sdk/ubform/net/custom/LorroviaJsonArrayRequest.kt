/*
 * Reads a Volley response body as a JSON array and delivers it with the headers as a
 * LorroviaJsonArrayResponse. Volley calls parseNetworkResponse to build the result and its cache
 * entry, then deliverResponse passes it on unless cancel has cleared the listener.
 */
package com.lorrovia.sdk.ubform.net.custom

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.lorrovia.sdk.ubform.utils.LoggingUtils
import org.json.JSONArray
import org.json.JSONException

internal open class LorroviaJsonArrayRequest(
    method: Int,
    url: String,
    var mListener: Response.Listener<LorroviaJsonArrayResponse>?,
    errorListener: Response.ErrorListener
) : Request<LorroviaJsonArrayResponse>(method, url, errorListener) {

    override fun cancel() {
        super.cancel()
        // Dropping the listener once the request is cancelled means a late delivery calls nothing
        // and the request holds no reference to it.
        mListener = null
    }

    override fun deliverResponse(response: LorroviaJsonArrayResponse) {
        mListener?.onResponse(response)
    }

    override fun parseNetworkResponse(networkResponse: NetworkResponse): Response<LorroviaJsonArrayResponse> {
        return try {
            // Starts empty so a zero-byte body, such as a 204 reply, succeeds with [] instead of
            // failing to parse.
            var bodyJArray = JSONArray()
            if (networkResponse.data.isNotEmpty()) {
                // Decoded as UTF-8 whatever charset the headers declare.
                val jsonString = String(networkResponse.data, Charsets.UTF_8)
                bodyJArray = JSONArray(jsonString)
            }

            val ubResponse = LorroviaJsonArrayResponse(networkResponse.headers.orEmpty(), bodyJArray)

            Response.success(ubResponse, HttpHeaderParser.parseCacheHeaders(networkResponse))

        } catch (e: JSONException) {
            // Text that is malformed or not a JSON array is logged here and turned into a
            // ParseError for the error listener.
            LoggingUtils.logErrorInternal("Parsing network response in ${LorroviaJsonArrayRequest::class.java.name} failed with $e")
            Response.error(ParseError(e))
        }
    }
}
