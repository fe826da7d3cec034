package com.lorrovia.sdk.ubform.sdk.form

import android.support.v4.app.Fragment

/**
 * Handed to the app when a form loaded: the app shows the form's fragment.
 */
class FormClient(private val form: BaseForm) {
    fun getFragment(): Fragment? = form.getFragment()
}
