/*
 * Builds the Volley requests the SDK sends, with reads going to a CDN host and writes to an API
 * host. Each public request method formats a path template onto a base URL and wraps it in an
 * anonymous LorroviaJsonRequest or LorroviaJsonArrayRequest subclass that supplies headers and,
 * for writes, a JSON body. Every request then passes through prepareRequest, which attaches the
 * single shared retry policy. getHeaders builds a new common header map on each call, and write
 * requests add JSON content headers to it. PATCH calls are sent either as real PATCH or as POST
 * with a method override header, depending on the device API level.
 */
package com.lorrovia.sdk.ubform.net

import android.os.Build
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.lorrovia.sdk.ubform.Lorrovia
import com.lorrovia.sdk.ubform.net.custom.LorroviaJsonArrayRequest
import com.lorrovia.sdk.ubform.net.custom.LorroviaJsonArrayResponse
import com.lorrovia.sdk.ubform.net.custom.LorroviaJsonRequest
import com.lorrovia.sdk.ubform.net.custom.LorroviaJsonResponse
import com.lorrovia.sdk.ubform.utils.LoggingUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal object RequestBuilder {

    /**
     * Public, unlike the other constants below, so code outside this object can read these two
     * URLs.
     */
    val endpointPassiveFormSubmit = "https://w.lorrovia.com/incoming"
    val endpointPassiveForm = "https://api.lorrovia.com/live/mobile/app/forms/"

    /**
     * The API host serves the POST and PATCH calls, and the CDN host serves every GET built here.
     */
    private var  ENDPOINT_CAMPAIGN = "https://api.lorrovia.com/v2/sdk"
    private var  ENDPOINT_CAMPAIGN_CDN = "https://sdk.out.usbla.net"

    /**
     * Templates are filled with String.format; for example "/forms/%s" with "abc" gives
     * "/forms/abc". Arguments are inserted as given, without URL encoding.
     */
    private var  PATH_GET_CAMPAIGN_FORM = "/forms/%s"
    private var  PATH_GET_CAMPAIGNS = "/campaigns?app_id=%s"
    private var  PATH_GET_ALL_TARGETINGS = "/targeting-options"
    private var  PATH_POST_CAMPAIGN_FEEDBACK = "/campaigns/%s/feedback"
    private var  PATH_PATCH_CAMPAIGN_FEEDBACK = "/campaigns/%s/feedback/%s"
    private var  PATH_PATCH_CAMPAIGN_VIEW = "/campaigns/%s/views"

    private var  HEADER_KEY_APP_VERSION = "app-version"
    private var  HEADER_KEY_APP_NAME = "app-name"
    private var  HEADER_KEY_SDK_VERSION = "sdk-version"
    private var  HEADER_KEY_OS = "os"

    private var  HEADER_KEY_CONTENT_TYPE = "Content-Type"
    private var  HEADER_KEY_ACCEPT = "Accept"

    private var  HEADER_KEY_CODE_NUMBER = "sdk-build"
    private var  HEADER_KEY_APP_ID = "app-id"
    private var  HEADER_KEY_DEVICE_MODEL = "device-model"
    private var  HEADER_KEY_OS_VERSION = "os-version"
    private var  HEADER_KEY_APP_BUNDLE = "app-bundle"
    private var  HEADER_VALUE_OS_ANDROID = "android"

    private var  HEADER_VALUE_CONTENT_TYPE = "application/json; charset=utf-8"
    private var  HEADER_VALUE_ACCEPT = "application/json"

    private var  X_HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override"
    private var  PATCH = "PATCH"
    private var  POST = "POST"

    /**
     * With zero retries and a zero backoff multiplier, each request is tried once and waits up to
     * 10000 ms; the same policy instance is attached to every request built here.
     */
    private val MAX_RETRIES = 0
    private var DEFAULT_REQUEST_TIMEOUT = 10000
    private val BACKOFF_MULTIPLIER = 0f
    private val defaultRetryPolicy = DefaultRetryPolicy(DEFAULT_REQUEST_TIMEOUT, MAX_RETRIES, BACKOFF_MULTIPLIER)

    /**
     * Returns a fresh HashMap on every call, which the write requests depend on when they cast it
     * and add keys. The SDK version is "ubForm 4.0.0".substring(7): the first seven characters
     * "ubForm " are dropped, leaving "4.0.0". The device model joins manufacturer and model with a
     * space.
     */
    fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers.put(HEADER_KEY_APP_VERSION, Lorrovia.getAppVersion())
        headers.put(HEADER_KEY_APP_NAME, Lorrovia.getAppName())
        headers.put(HEADER_KEY_SDK_VERSION, "ubForm 4.0.0".substring(7))
        headers.put(HEADER_KEY_OS, HEADER_VALUE_OS_ANDROID)
        headers.put(HEADER_KEY_CODE_NUMBER, 2.toString())
        headers.put(HEADER_KEY_APP_ID, Lorrovia.getAppId())
        headers.put(HEADER_KEY_DEVICE_MODEL, Build.MANUFACTURER + " " + Build.MODEL)
        headers.put(HEADER_KEY_OS_VERSION, Build.VERSION.RELEASE)
        headers.put(HEADER_KEY_APP_BUNDLE, "com.lorrovia.sdk.ubform")
        return headers
    }

    fun requestGetCampaignForm(campaignId: String, listener: Response.Listener<LorroviaJsonResponse>, errorListener: Response.ErrorListener): LorroviaJsonRequest {
        // prepareRequest returns the very object it was given, so the cast back to the concrete
        // request type matches what requestForGet built.
        return prepareRequest(requestForGet(ENDPOINT_CAMPAIGN_CDN + PATH_GET_CAMPAIGN_FORM.format(campaignId), listener, errorListener)) as LorroviaJsonRequest
    }

    fun requestGetCampaigns(appId: String, listener: Response.Listener<LorroviaJsonArrayResponse>, errorListener: Response.ErrorListener): LorroviaJsonArrayRequest {
        return prepareRequest(arrayRequestForGet(ENDPOINT_CAMPAIGN_CDN + PATH_GET_CAMPAIGNS.format(appId), listener, errorListener)) as LorroviaJsonArrayRequest
    }

    fun requestGetAllTargetingOptions(targetingIds: ArrayList<String>, listener: Response.Listener<LorroviaJsonArrayResponse>, errorListener: Response.ErrorListener): LorroviaJsonArrayRequest {
        // Each id is appended as an ids[] query parameter, with "?" before the first and "&"
        // before the rest; for example ["a","b"] gives "/targeting-options?ids[]=a&ids[]=b". An
        // empty list leaves the bare path with no query string.
        var url: String = ENDPOINT_CAMPAIGN_CDN + PATH_GET_ALL_TARGETINGS
        targetingIds.forEachIndexed { index, id ->
            url = if (index != 0) {
                "$url&ids[]=$id"
            } else {
                "$url?ids[]=$id"
            }
        }
        return prepareRequest(arrayRequestForGet(url, listener, errorListener)) as LorroviaJsonArrayRequest
    }

    fun requestPostCampaignSubmission(campaignId: String, payload: JSONObject, listener: Response.Listener<LorroviaJsonResponse>, errorListener: Response.ErrorListener): LorroviaJsonRequest {
        // The submission is created with POST on the API host, and the payload becomes the JSON
        // body.
        return prepareRequest(requestForPost(ENDPOINT_CAMPAIGN + PATH_POST_CAMPAIGN_FEEDBACK.format(campaignId), payload, listener, errorListener)) as LorroviaJsonRequest
    }

    fun requestPatchCampaignSubmission(feedbackId: String, campaignId: String, body: JSONObject, listener: Response.Listener<LorroviaJsonResponse>, errorListener: Response.ErrorListener): LorroviaJsonRequest {
        // The format arguments come in the reverse of the parameter order: campaignId "c1" and
        // feedbackId "f9" give "/campaigns/c1/feedback/f9".
        return prepareRequest(requestForPatch(ENDPOINT_CAMPAIGN + PATH_PATCH_CAMPAIGN_FEEDBACK.format(campaignId, feedbackId), body, listener, errorListener)) as LorroviaJsonRequest
    }

    fun requestIncrementCampaignViews(campaignId: String, body: JSONObject, listener: Response.Listener<LorroviaJsonResponse>, errorListener: Response.ErrorListener): LorroviaJsonRequest {
        // A view increment is sent as a PATCH, so it goes through the same API level switch as
        // feedback updates.
        return prepareRequest(requestForPatch(ENDPOINT_CAMPAIGN + PATH_PATCH_CAMPAIGN_VIEW.format(campaignId), body, listener, errorListener)) as LorroviaJsonRequest
    }

    private fun <T> prepareRequest(request: Request<T>): Request<T> {
        // Mutates the given request and returns the same instance, which lets callers chain and
        // cast the result.
        request.setRetryPolicy(defaultRetryPolicy)
        return request
    }

    private fun requestForGet(url: String, listener: Response.Listener<LorroviaJsonResponse>, errorListener: Response.ErrorListener): LorroviaJsonRequest {
        // The URL is logged before the request exists, so it is logged even if the request is
        // never queued.
        LoggingUtils.logInfoInternal("GET $url")
        // GETs carry only the common headers and no content type, because they send no body.
        return object : LorroviaJsonRequest(Request.Method.GET, url, listener, errorListener) {
            override fun getHeaders(): Map<String, String> {
                return RequestBuilder.getHeaders()
            }
        }
    }

    private fun arrayRequestForGet(url: String, listener: Response.Listener<LorroviaJsonArrayResponse>, errorListener: Response.ErrorListener): LorroviaJsonArrayRequest {
        LoggingUtils.logInfoInternal("GET $url")
        return object : LorroviaJsonArrayRequest(Request.Method.GET, url, listener, errorListener) {
            override fun getHeaders(): Map<String, String> {
                return RequestBuilder.getHeaders()
            }

            override fun parseNetworkResponse(networkResponse: NetworkResponse): Response<LorroviaJsonArrayResponse> {
                // The default parsing runs first. The body is replaced only when that parsing
                // succeeded, which means result is present for the non-null assertion, and only
                // when Volley flags the response as not modified.
                val response = super.parseNetworkResponse(networkResponse)
                // An unmodified (cached) response is handed on with an empty body
                if (response.isSuccess && networkResponse.notModified) {
                    response.result!!.body = JSONArray()
                }
                return response
            }
        }
    }

    private fun requestForPost(url: String, body: JSONObject, listener: Response.Listener<LorroviaJsonResponse>, errorListener: Response.ErrorListener): LorroviaJsonRequest {
        return object : LorroviaJsonRequest(Request.Method.POST, url, listener, errorListener) {

            override fun getHeaders(): MutableMap<String, String> {
                // The cast works because getHeaders builds a HashMap. Content-Type and Accept are
                // added to that copy, so other requests are unaffected.
                val headers: HashMap<String, String> = RequestBuilder.getHeaders() as HashMap<String, String>
                headers.put(HEADER_KEY_CONTENT_TYPE, HEADER_VALUE_CONTENT_TYPE)
                headers.put(HEADER_KEY_ACCEPT, HEADER_VALUE_ACCEPT)
                return headers
            }

            override fun getBody(): ByteArray? {
                // The body is serialized and logged only when Volley asks for it, not when the
                // request is built.
                return getBodyForRequest(POST, url, body)
            }
        }
    }

    /**
     * Creates a Patch request depending on the API Version of the device
     */
    private fun requestForPatch(url: String, body: JSONObject, listener: Response.Listener<LorroviaJsonResponse>, errorListener: Response.ErrorListener): LorroviaJsonRequest {
        // SDK_INT below LOLLIPOP (API 21) takes the override route; every later level sends a real
        // PATCH.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return requestPreLollipopPatch(url, body, listener, errorListener)
        }
        return this.requestPostLollipopPatch(url, body, listener, errorListener)
    }

    /**
     * Pre Lollipop we override the POST request with an extra Header
     * 'X-HTTP-Method-Override'
     */
    private fun requestPreLollipopPatch(url: String, body: JSONObject, listener: Response.Listener<LorroviaJsonResponse>, errorListener: Response.ErrorListener): LorroviaJsonRequest {
        // On the wire this is a POST, and the X-HTTP-Method-Override header added below is the
        // only thing that marks it as a PATCH.
        return object : LorroviaJsonRequest(Request.Method.POST, url, listener, errorListener) {

            override fun getHeaders(): MutableMap<String, String> {
                val headers: HashMap<String, String> = RequestBuilder.getHeaders() as HashMap<String, String>
                headers.put(HEADER_KEY_CONTENT_TYPE, HEADER_VALUE_CONTENT_TYPE)
                headers.put(HEADER_KEY_ACCEPT, HEADER_VALUE_ACCEPT)
                headers.put(X_HTTP_METHOD_OVERRIDE, PATCH)
                return headers
            }

            override fun getBody(): ByteArray? {
                // The log line labels this body PATCH even though Volley sends it with the POST
                // method.
                return getBodyForRequest(PATCH, url, body)
            }
        }
    }

    /**
     * Creates a PATCH request.
     */
    private fun requestPostLollipopPatch(url: String, body: JSONObject, listener: Response.Listener<LorroviaJsonResponse>, errorListener: Response.ErrorListener): LorroviaJsonRequest {
        // Uses Volley's own PATCH method with the same JSON headers as the POST path, but with no
        // override header.
        return object : LorroviaJsonRequest(Request.Method.PATCH, url, listener, errorListener) {

            override fun getHeaders(): MutableMap<String, String> {
                val headers: HashMap<String, String> = RequestBuilder.getHeaders() as HashMap<String, String>
                headers.put(HEADER_KEY_CONTENT_TYPE, HEADER_VALUE_CONTENT_TYPE)
                headers.put(HEADER_KEY_ACCEPT, HEADER_VALUE_ACCEPT)
                return headers
            }

            override fun getBody(): ByteArray? {
                return getBodyForRequest(PATCH, url, body)
            }
        }
    }

    /**
     * Public, and shared by every write request. The JSONObject is rendered with toString and
     * encoded as UTF-8 bytes; null is returned only if the catch branch runs, in which case the
     * request is sent with no body.
     */
    fun getBodyForRequest(type: String, url: String, body: JSONObject): ByteArray? {
        var bodyInByteArray: ByteArray? = null
        try {
            // The method label, URL and full JSON body are logged together on each call, before
            // the encoding step.
            LoggingUtils.logInfoInternal("$type $url\n$body")
            bodyInByteArray = body.toString().toByteArray(Charset.forName("utf-8"))
        } catch (e: UnsupportedEncodingException) {
            LoggingUtils.logErrorInternal(
                    "Unsupported Encoding while trying to get the bytes of $body using utf-8")
        }
        return bodyInByteArray
    }
}
