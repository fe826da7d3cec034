package com.lorrovia.sdk.ubform.net

import android.content.Context
import com.android.volley.VolleyError
import com.lorrovia.sdk.ubform.Lorrovia
import com.lorrovia.sdk.ubform.db.LorroviaDAO
import com.lorrovia.sdk.ubform.utils.LoggingUtils
import org.json.JSONObject

/**
 * Sends the feedback queued in [LorroviaDAO]; a payload leaves the queue only once it was sent, so
 * a failed send is tried again the next time.
 */
class FeedbackSubmitService {

    fun startSubmissionService(context: Context) {
        for ((id, json) in LorroviaDAO.getQueuedFeedback(context)) {
            // A payload whose send is still under way is not sent a second time.
            if (!sending.add(id)) continue
            val body = JSONObject(json)
            val payload = PayloadPassiveForm(id, body.getString("formId"), body.getJSONObject("data"))
            Lorrovia.networkManager.submitPassiveForm(payload, context, object : NetworkCallbackInterface {
                override fun onSuccess(id: String, response: JSONObject?) {
                    sending.remove(id)
                    LorroviaDAO.removeQueuedFeedback(id, context)
                }

                override fun onFailure(id: String, error: VolleyError?) {
                    sending.remove(id)
                    LoggingUtils.logInfoInternal("Feedback $id stays queued")
                }
            })
        }
    }

    companion object {
        /** Ids of the payloads being sent; used on the main thread only. */
        private val sending = HashSet<String>()
    }
}
