/*
 * Wraps a lazily built Volley request queue and uses it to fetch feedback forms by id and to
 * submit passive form payloads. A successful form fetch is written to LorroviaDAO before being
 * handed to the internal interface, and a failed fetch falls back to that stored copy through
 * checkFromCache. When a submission succeeds and the payload carries a screenshot, the Base64
 * string is split into fixed-size chunks. Each chunk is posted with the id and sig from the
 * submission response, then one empty chunk flagged done is sent. Every request goes through
 * getRequestQueue, so no setup call is needed before the other methods.
 */
package com.lorrovia.sdk.ubform.net

import android.content.Context
import android.os.Build
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.lorrovia.sdk.ubform.UBFeedbackForm
import com.lorrovia.sdk.ubform.LorroviaInternalInterface
import com.lorrovia.sdk.ubform.db.LorroviaDAO
import com.lorrovia.sdk.ubform.net.custom.LorroviaJsonArrayRequest
import com.lorrovia.sdk.ubform.net.custom.LorroviaJsonRequest
import com.lorrovia.sdk.ubform.utils.LoggingUtils
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

/**
 * Class responsible for handling networking scenarios
 */
internal open class NetworkManager : INetworkManager {

    // Timeout duration in milliseconds
    private val TIMEOUT_DEFAULT_REQUEST = 10000
    private val TIMEOUT_SUBMISSION_REQUEST = 20000

    /**
     * Submissions get one retry with the 20 second timeout, while form fetches use the default
     * timeout and MAX_RETRIES.
     */
    private val SUBMISSION_MAX_RETRIES = 1
    /**
     * Together with BACKOFF_MULTIPLIER this stays at zero, because nothing in this class reassigns
     * either, so form fetches are not retried.
     */
    private var MAX_RETRIES: Int = 0

    // Backoff determines how long until the next retry
    private var BACKOFF_MULTIPLIER: Float = 0f

    /**
     * Built on the first getRequestQueue call and then shared by every request this instance
     * sends.
     */
    private var requestQueue: RequestQueue? = null


    /**
     * Builds the queue at most once per instance and returns the same queue on every later call.
     */
    fun getRequestQueue(context: Context): RequestQueue {
        if (requestQueue == null) {
            // Use a TLS v1.2 capable stack on API 16-19
            if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
                // If the TLS socket factory cannot be built, either catch branch still creates a
                // queue on a plain HurlStack, so API 16-19 never reaches the default path below.
                try {
                    requestQueue = Volley.newRequestQueue(context, HurlStack(null, TLSSocketFactory()))
                } catch (e: KeyManagementException) {
                    LoggingUtils.logErrorInternal("Could not create new stack for TLS v1.2 " + e.message)
                    requestQueue = Volley.newRequestQueue(context, HurlStack())
                } catch (e: NoSuchAlgorithmException) {
                    LoggingUtils.logErrorInternal("Could not create new stack for TLS v1.2 " + e.message)
                    requestQueue = Volley.newRequestQueue(context, HurlStack())
                }

            }

            // Reached only on API levels outside 16-19, where Volley's default stack is used.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context)
            }
        }
        requestQueue?.let {
            return it
        } ?: run {
            throw NullPointerException()
        }
    }

    override fun addToQueue(context: Context, request: LorroviaJsonArrayRequest) {
        getRequestQueue(context).add(request)
    }

    override fun addToQueue(context: Context, request: LorroviaJsonRequest) {
        getRequestQueue(context).add(request)
    }

    /**
     * Fetch the form with specific formId or use the local cache if the fetch fails
     * @param formId The id associated with a specific form
     * @param context The context which is used for the event and cache handling
     */
    fun getFormFromBackend(formId: String,
                           context: Context,
                           delegate: UBFeedbackForm?,
                           lorroviaInternal: LorroviaInternalInterface) {

        // The URL is endpointPassiveForm with formId appended directly, and headers come from
        // RequestBuilder on every attempt.
        val jsonObjReq = object : JsonObjectRequest(Request.Method.GET, RequestBuilder.endpointPassiveForm + formId, null,
                Response.Listener { response ->
                    LoggingUtils.logInfoInternal("Get form $formId response: " + response.toString())
                    // The response is cached before success is reported, so a later failed fetch
                    // of the same formId can still load it.
                    LorroviaDAO.saveForm(formId, response.toString(), context)
                    lorroviaInternal.formLoadSuccess(response, formId, delegate)
                },
                Response.ErrorListener { e ->

                    val form = checkFromCache(formId, context)
                    // The cache is consulted only on network error. A null here means nothing was
                    // stored or the stored text was not valid JSON.
                    if (form != null) {
                        LoggingUtils.logInfoInternal("Form $formId loaded from the cache")
                        lorroviaInternal.formLoadSuccess(form, formId, delegate)
                    } else {
                        LoggingUtils.logErrorPublic("Get form with id $formId failed: $e")
                        lorroviaInternal.formLoadFail(delegate)
                    }
                }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> = RequestBuilder.getHeaders()
        }

        jsonObjReq.retryPolicy = DefaultRetryPolicy(TIMEOUT_DEFAULT_REQUEST, MAX_RETRIES, BACKOFF_MULTIPLIER)

        getRequestQueue(context).add(jsonObjReq)
    }

    /**
     * Submit the Payload object
     * @param payload The payload to submit
     * @param context The context used for the request handling
     * @param listener The listener of the request callbacks
     */
    fun submitPassiveForm(payload: PayloadPassiveForm, context: Context, listener: NetworkCallbackInterface?) {
        try {
            // Building the JSONObject from toJsonString can throw JSONException, which the empty
            // catch swallows, so no request is queued and neither listener callback runs.
            val request = JsonObjectRequest(Request.Method.POST, RequestBuilder.endpointPassiveFormSubmit, JSONObject(payload.toJsonString()),
                    Response.Listener { response ->
                        listener?.onSuccess(payload.id, null)

                        // The screenshot is sent only after the form is accepted, because its
                        // chunks need the id and sig from this response.
                        if (payload.screenshotBase64 != null) {
                            handleScreenshotSubmission(payload.screenshotBase64!!, response, context)
                        }
                    },
                    Response.ErrorListener { error ->
                        listener?.onFailure(payload.id, null)
                        LoggingUtils.logErrorPublic("Submit passive form feedback failed: $error")
                    }
            )

            request.retryPolicy = DefaultRetryPolicy(TIMEOUT_SUBMISSION_REQUEST, SUBMISSION_MAX_RETRIES, BACKOFF_MULTIPLIER)
            getRequestQueue(context).add(request)

        } catch (ignored: JSONException) {
        }

    }

    /**
     * Returns the parsed cached form, or null when the stored string is empty or fails to parse.
     */
    private fun checkFromCache(formId: String, context: Context): JSONObject? {
        val form = LorroviaDAO.getForm(formId, context)
        var formObject: JSONObject? = null
        if (form.isNotEmpty()) {
            try {
                formObject = JSONObject(form)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return formObject
    }

    private fun handleScreenshotSubmission(screenshotBase64: String, response: JSONObject, context: Context) {
        // Size is in characters. For example, a 70000-character screenshot gives two full chunks
        // plus a 7500-character remainder, sent as v 1 to 3, then the done chunk as v 4.
        val chunkSize = 31250
        val chunks = divideStringInChunksOfSize(screenshotBase64, chunkSize)

        try {
            // If the response lacks id or sig, getString throws before any chunk is queued, so the
            // screenshot is dropped and only logged.
            val id = response.getString("id")
            val signature = response.getString("sig")
            for (chunkNumber in chunks.indices) {
                val chunk = chunks[chunkNumber]
                // Each chunk is queued at once without waiting for the previous one, so its
                // position travels only in the v field.
                submitScreenshotChunk(generatePayload(id, signature, chunkNumber + 1, chunk, false), context)
            }

            // Final empty chunk marks the upload as done
            submitScreenshotChunk(generatePayload(id, signature, chunks.size + 1, "", true), context)

        } catch (e: JSONException) {
            e.printStackTrace()
            LoggingUtils.logErrorInternal("Handle screenshot submission: $e")
        }

    }

    private fun generatePayload(id: String, signature: String, chunkNumber: Int, chunk: String, done: Boolean): JSONObject {
        val payload = JSONObject()
        val data = JSONObject()
        val dataMedia = JSONObject()

        payload.put("id", id)
        payload.put("sig", signature)
        payload.put("type", "app_feedback")
        payload.put("subtype", "media.screenshot")
        // v is the 1-based chunk number, and the closing done chunk takes the next number after
        // the last data chunk.
        payload.put("v", chunkNumber)
        payload.put("done", done)
        dataMedia.put("screenshot", chunk)
        data.put("media", dataMedia)
        payload.put("data", data)

        return payload
    }

    /**
     * Chunk requests keep Volley's default retry policy rather than the timeouts above. Their
     * outcome is only logged and never reported to the submission listener.
     */
    private fun submitScreenshotChunk(payload: JSONObject, context: Context) {
        val screenshotRequest = JsonObjectRequest(Request.Method.POST, RequestBuilder.endpointPassiveFormSubmit, payload,
                Response.Listener { LoggingUtils.logInfoInternal("Submit screenshot succeed: $payload") },
                Response.ErrorListener { error -> LoggingUtils.logErrorPublic("Submit screenshot failed: $error") })

        getRequestQueue(context).add(screenshotRequest)
    }

    /**
     * Splits into full chunkSize pieces plus a shorter tail. For example, "abcde" with size 2
     * gives fullChunks 2 and chunkExtra 1, so the result is "ab", "cd", "e".
     */
    private fun divideStringInChunksOfSize(stringToDivide: String, chunkSize: Int): ArrayList<String> {
        val result = ArrayList<String>()

        val length = stringToDivide.length
        val fullChunks = length / chunkSize
        val chunkExtra = length % chunkSize

        if (fullChunks > 0) {
            for (i in 0 until fullChunks) {
                val startIndex = i * chunkSize

                val endIndex = startIndex + chunkSize
                result.add(stringToDivide.substring(startIndex, endIndex))
            }
        }

        // An empty input produces an empty list, so handleScreenshotSubmission then sends only the
        // done chunk as v 1.
        if (chunkExtra > 0) {
            val startIndex = fullChunks * chunkSize
            result.add(stringToDivide.substring(startIndex))
        }

        return result
    }

}
