/*
 * Drives a form through its non-banner pages. The view registers with attachView and is shown the
 * current page. Each press of the navigation button flags missing required fields, moves to the
 * next page, or after the last page runs finish. finish stores and sends the feedback, records a
 * result, broadcasts it to the app and closes the form. pageIndex is the only navigation state,
 * and it indexes the filtered list, not model.pages.
 */
package com.lorrovia.sdk.ubform.sdk.form.presenter

import android.support.v4.content.LocalBroadcastManager
import com.lorrovia.sdk.ubform.db.LorroviaDAO
import com.lorrovia.sdk.ubform.net.FeedbackSubmitService
import com.lorrovia.sdk.ubform.net.PayloadPassiveForm
import com.lorrovia.sdk.ubform.sdk.form.BaseForm
import com.lorrovia.sdk.ubform.sdk.form.IntentCloserFactory
import com.lorrovia.sdk.ubform.sdk.form.model.FormModel
import com.lorrovia.sdk.ubform.sdk.form.model.LorroviaTheme
import com.lorrovia.sdk.ubform.sdk.form.view.FormView
import com.lorrovia.sdk.ubform.sdk.page.PageType
import com.lorrovia.sdk.ubform.sdk.page.presenter.PagePresenter
import java.util.UUID
import org.json.JSONObject

/**
 * Walks a form's pages (banners left out) and, past the last one, submits the feedback and closes.
 */
class FormPresenter(private val model: FormModel, private val form: BaseForm) {
    private val pages = model.pages.filter { it.type != PageType.BANNER.type }
    private var pageIndex = 0
    private var view: FormView? = null

    val theme: LorroviaTheme
        get() = model.theme

    fun attachView(view: FormView) {
        this.view = view
        // Needs at least one non-banner page, since pages[0] throws otherwise.
        view.showPage(PagePresenter(pages[pageIndex], model.theme))
    }

    fun navigationButtonPushed() {
        // isBlank treats a whitespace-only answer as missing, and the page stays put until every
        // required field has a value.
        if (pages[pageIndex].fields.any { it.required && it.value.isBlank() }) {
            view?.showMissingFields()
        } else if (pageIndex < pages.lastIndex) {
            pageIndex++
            view?.showPage(PagePresenter(pages[pageIndex], model.theme))
        } else {
            finish()
        }
    }

    /**
     * Queues the feedback and sends the queue (a failed send stays queued), then tells the app
     * that the form is done.
     */
    private fun finish() {
        val context = form.context
        val payload = PayloadPassiveForm(UUID.randomUUID().toString(), model.formId, JSONObject(model.fieldValues))
        // Queueing comes before the submission service is started, so the entry is already stored
        // when it starts.
        LorroviaDAO.queueFeedback(payload.id, payload.toJsonString(), context)
        FeedbackSubmitService().startSubmissionService(context)

        // Recorded before the flush below, so the broadcast carries this result along with any
        // earlier ones still waiting.
        model.generateFeedbackResult()
        val intent = IntentCloserFactory.createIntent(model.formType, model.feedbackResultsAndFlush)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        form.closeForm()
    }
}
