/*
 * Builds the intent that signals a form has closed, choosing its action and extras by form type.
 */
package com.lorrovia.sdk.ubform.sdk.form

import android.content.Intent
import com.lorrovia.sdk.ubform.sdk.entity.FeedbackResult

class IntentCloserFactory {
    companion object {
        const val INTENT_FILTER_CAMPAIGN = "com.lorrovia.closeCampaign"
        const val INTENT_FILTER_PASSIVE = "com.lorrovia.closeForm"

        @JvmStatic
        fun createIntent(formType: FormType, feedbackResults: Array<out FeedbackResult>): Intent {
            // Passive forms carry the whole results array, while campaigns carry only the first
            // result, which is null for an empty array. The when covers every FormType value.
            return when (formType) {
                FormType.PASSIVE_FEEDBACK -> Intent(INTENT_FILTER_PASSIVE).apply {
                    putExtra("feedbackResults", feedbackResults)
                }
                FormType.CAMPAIGN -> Intent(INTENT_FILTER_CAMPAIGN).apply {
                    putExtra("feedbackResultsCampaign", feedbackResults.firstOrNull())
                }
            }
        }
    }
}
