/*
 * Shows a feedback form as a modal AlertDialog whose only content is a FormView driven by the
 * inherited presenter. getInstance stores the model in the fragment arguments. onCreateDialog
 * restores the model and form id from saved state, starts the submission service and then builds
 * the dialog, so the presenter must already be set by then.
 */
package com.lorrovia.sdk.ubform.sdk.form

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
import com.lorrovia.sdk.ubform.net.FeedbackSubmitService
import com.lorrovia.sdk.ubform.sdk.form.model.FormModel
import com.lorrovia.sdk.ubform.sdk.form.view.FormView

class FormDialog : BaseForm() {

    /**
     * The dialog has no navigation step of its own, so pushes are ignored.
     */
    override fun navigationButtonPushed() = Unit
    override fun getFragment(): Fragment? = null
    override fun closeForm() = dismiss()

    companion object {

        fun getInstance(model: FormModel): FormDialog {
            val fragment = FormDialog()
            fragment.arguments = BaseForm.getFormArguments(model)
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_MODEL)) {
            mModel = savedInstanceState.getParcelable(SAVED_MODEL) as FormModel?
        }
        // The saved id is used only if no id is set yet, so an id that is already present wins
        // over saved state.
        if (savedInstanceState != null && mFormId == null) {
            mFormId = savedInstanceState.getString(SAVED_FORM_ID)
        }

        FeedbackSubmitService().startSubmissionService(context)
        val formView = FormView(context, mPresenter!!)

        val alertDialog = AlertDialog.Builder(activity)
                .setView(formView)
                .create()
        alertDialog.setCanceledOnTouchOutside(false)

        // The keyboard starts hidden and the window resizes when it opens; window!! throws if the
        // dialog has no window.
        alertDialog.window!!.setSoftInputMode(SOFT_INPUT_STATE_ALWAYS_HIDDEN or SOFT_INPUT_ADJUST_RESIZE)
        return alertDialog
    }
}
