package com.lorrovia.sdk.ubform.sdk.page.presenter

import com.lorrovia.sdk.ubform.sdk.form.model.LorroviaTheme
import com.lorrovia.sdk.ubform.sdk.page.model.FieldModel
import com.lorrovia.sdk.ubform.sdk.page.model.PageModel

/**
 * Backs a page view: the page to show, its theme, and the values the user enters.
 */
open class PagePresenter(val pageModel: PageModel, val theme: LorroviaTheme) {

    fun fieldValueChanged(field: FieldModel, value: String) {
        field.value = value
    }
}
