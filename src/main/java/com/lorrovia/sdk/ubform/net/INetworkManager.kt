package com.lorrovia.sdk.ubform.net

import android.content.Context
import com.lorrovia.sdk.ubform.net.custom.LorroviaJsonArrayRequest
import com.lorrovia.sdk.ubform.net.custom.LorroviaJsonRequest

/**
 * Queues the SDK's own requests; internal like the request classes it takes.
 */
internal interface INetworkManager {
    fun addToQueue(context: Context, request: LorroviaJsonArrayRequest)

    fun addToQueue(context: Context, request: LorroviaJsonRequest)
}
