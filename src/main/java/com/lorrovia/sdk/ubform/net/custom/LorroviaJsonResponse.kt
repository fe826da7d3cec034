package com.lorrovia.sdk.ubform.net.custom

import org.json.JSONObject

/**
 *  Headers and JSON object body of a network response.
 *
 *  @param headers (key/[String]:value/[String])
 *  @param body Base Json body
 */
internal data class LorroviaJsonResponse(

    var headers: Map<String, String>,

    var body: JSONObject
)
