package com.lorrovia.sdk.ubform.net.custom

import org.json.JSONArray

/**
 *  Headers and JSON array body of a network response.
 *
 *  @param headers (key/value)
 *  @param body Base Json body
 */
internal data class LorroviaJsonArrayResponse(

    var headers: Map<String, String>,

    var body: JSONArray
)
