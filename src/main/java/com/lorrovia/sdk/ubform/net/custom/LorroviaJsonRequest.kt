/*
 * Turns a Volley response body into a JSON object and delivers it with the headers as a
 * LorroviaJsonResponse. parseNetworkResponse builds the result and its cache entry first;
 * deliverResponse then passes it to the listener, which cancel may already have cleared.
 */
package com.lorrovia.sdk.ubform.net.custom

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.lorrovia.sdk.ubform.utils.LoggingUtils
import org.json.JSONException
import org.json.JSONObject

internal open class LorroviaJsonRequest(
    method: Int,
    url: String,
    var mListener: Response.Listener<LorroviaJsonResponse>?,
    errorListener: Response.ErrorListener
) : Request<LorroviaJsonResponse>(method, url, errorListener) {

    override fun cancel() {
        super.cancel()
        // Clearing the listener on cancel stops any later delivery from reaching it and releases
        // the reference the request held.
        mListener = null
    }

    override fun deliverResponse(response: LorroviaJsonResponse) {
        mListener?.onResponse(response)
    }

    override fun parseNetworkResponse(networkResponse: NetworkResponse): Response<LorroviaJsonResponse> {
        return try {
            // An empty body yields an empty JSONObject, so a zero-length reply succeeds with {}
            // rather than a parse error.
            var bodyJObject = JSONObject()
            if (networkResponse.data.isNotEmpty()) {
                val jsonString = String(networkResponse.data, Charsets.UTF_8)
                bodyJObject = JSONObject(jsonString)
            }

            // orEmpty gives an empty map when Volley supplies no header map.
            val newUbResponse = LorroviaJsonResponse(networkResponse.headers.orEmpty(), bodyJObject)

            // parseCacheHeaders builds the cache entry from headers such as Cache-Control and
            // ETag.
            Response.success(newUbResponse, HttpHeaderParser.parseCacheHeaders(networkResponse))

        } catch (e: JSONException) {
            LoggingUtils.logErrorInternal("Parsing network response in ${LorroviaJsonRequest::class.java.name} failed with $e")
            Response.error(ParseError(e))
        }
    }
}
