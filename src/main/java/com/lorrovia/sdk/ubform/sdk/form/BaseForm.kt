/*
 * Gives a dialog fragment a form's model and presenter. getFormArguments packs the model into the
 * fragment arguments. onCreate takes the model and id from saved state when there is any,
 * otherwise from those arguments, and builds a new FormPresenter over the model.
 * onSaveInstanceState writes both back, and subclasses supply the fragment, navigation and
 * closing.
 */
package com.lorrovia.sdk.ubform.sdk.form

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import com.lorrovia.sdk.ubform.sdk.form.model.FormModel
import com.lorrovia.sdk.ubform.sdk.form.presenter.FormPresenter

/**
 * Holds a form's model and presenter for the fragment or dialog that shows it.
 */
abstract class BaseForm : DialogFragment() {
    /**
     * Null until onCreate has run.
     */
    protected var mModel: FormModel? = null
    protected var mFormId: String? = null
    protected var mPresenter: FormPresenter? = null

    abstract fun navigationButtonPushed()

    abstract fun getFragment(): Fragment?

    abstract fun closeForm()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved model keeps the values entered before the fragment was recreated.
        val model = savedInstanceState?.getParcelable(SAVED_MODEL) ?: arguments.getParcelable<FormModel>(ARG_MODEL)!!
        mModel = model
        mFormId = savedInstanceState?.getString(SAVED_FORM_ID) ?: model.formId
        // A new presenter is built each time, so its page position starts again while the entered
        // values come back with the model.
        mPresenter = FormPresenter(model, this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(SAVED_MODEL, mModel)
        outState.putString(SAVED_FORM_ID, mFormId)
    }

    companion object {
        const val SAVED_MODEL = "SAVED_MODEL"
        const val SAVED_FORM_ID = "SAVED_FORM_ID"
        private const val ARG_MODEL = "ARG_MODEL"

        fun getFormArguments(model: FormModel): Bundle {
            val args = Bundle()
            args.putParcelable(ARG_MODEL, model)
            return args
        }
    }
}
