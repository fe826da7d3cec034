/*
 * Hosts the same FormView as an ordinary fragment instead of a dialog. Unlike FormDialog, it
 * forwards navigation pushes to the presenter, returns itself from getFragment and does nothing on
 * closeForm. onCreate sets the activity's keyboard mode first; onCreateView then restores the
 * saved model and form id, starts the submission service and returns the form.
 */
package com.lorrovia.sdk.ubform.sdk.form

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
import com.lorrovia.sdk.ubform.net.FeedbackSubmitService
import com.lorrovia.sdk.ubform.sdk.form.model.FormModel
import com.lorrovia.sdk.ubform.sdk.form.view.FormView
import com.lorrovia.sdk.ubform.utils.ext.hideSoftKeyboard

class FormFragment : BaseForm() {

    override fun navigationButtonPushed() {
        // The keyboard is hidden before the presenter acts; when there is no view yet, only the
        // presenter call runs.
        view?.hideSoftKeyboard()
        mPresenter?.navigationButtonPushed()
    }

    override fun getFragment(): Fragment? = this

    override fun closeForm() = Unit

    companion object {
        fun getInstance(model: FormModel): FormFragment {
            val fragment = FormFragment()
            fragment.arguments = getFormArguments(model)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This mode applies to the host activity's whole window, not just to this fragment.
        activity.window.setSoftInputMode(SOFT_INPUT_STATE_ALWAYS_HIDDEN or SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_MODEL)) {
            mModel = savedInstanceState.getParcelable(SAVED_MODEL) as FormModel?
        }
        if (savedInstanceState != null && mFormId == null) {
            mFormId = savedInstanceState.getString(SAVED_FORM_ID)
        }

        FeedbackSubmitService().startSubmissionService(context)

        // The FormView becomes the fragment's root view; mPresenter!! throws if the presenter is
        // still null.
        return FormView(context, mPresenter!!)
    }
}
