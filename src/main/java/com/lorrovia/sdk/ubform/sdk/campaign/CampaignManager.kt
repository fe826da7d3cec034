/*
 * Reports one more view of a campaign to the backend by queueing a request built for it.
 */
package com.lorrovia.sdk.ubform.sdk.campaign

import android.content.Context
import com.android.volley.Response
import com.lorrovia.sdk.ubform.Lorrovia
import com.lorrovia.sdk.ubform.net.RequestBuilder
import com.lorrovia.sdk.ubform.utils.LoggingUtils
import org.json.JSONObject

object CampaignManager {

    /** Tells the backend that the campaign was shown once more. */
    fun incrementCampaignViews(context: Context, campaignId: String) {
        // The request carries an empty JSON body, and its outcome only reaches the log, so the
        // caller gets nothing back either way.
        val request = RequestBuilder.requestIncrementCampaignViews(campaignId, JSONObject(),
                Response.Listener { LoggingUtils.logInfoInternal("Campaign $campaignId view counted") },
                Response.ErrorListener { e -> LoggingUtils.logErrorInternal("Counting a view of campaign $campaignId failed: $e") })
        Lorrovia.networkManager.addToQueue(context, request)
    }
}
