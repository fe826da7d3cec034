/*
 * Lays out a form screen and hands button presses to the FormPresenter. The presenter pushes pages
 * in through showPage, each replacing the last one in pageContainer. It calls showMissingFields
 * when a required answer is blank; the view only renders and forwards clicks.
 */
package com.lorrovia.sdk.ubform.sdk.form.view

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.lorrovia.sdk.ubform.sdk.form.presenter.FormPresenter
import com.lorrovia.sdk.ubform.sdk.page.presenter.PagePresenter
import com.lorrovia.sdk.ubform.sdk.page.view.PageView
import com.lorrovia.sdk.ubform.utils.ext.hideSoftKeyboard

/**
 * A form: the current page, scrolling, above the navigation button.
 */
@SuppressLint("ViewConstructor")
class FormView(context: Context, private val presenter: FormPresenter) : LinearLayout(context) {
    private val pageContainer = FrameLayout(context)
    private val navigationButton = Button(context)
    private var pageView: PageView? = null

    init {
        orientation = VERTICAL
        val colors = presenter.theme.colors
        setBackgroundColor(colors.background)
        // Height 0 with weight 1 lets the page take all the height the button leaves.
        addView(pageContainer, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // The button text uses the background colour so it reads on the accent fill.
        navigationButton.setTextColor(colors.background)
        navigationButton.setBackgroundColor(colors.accent)
        navigationButton.setOnClickListener {
            // Closes the current page's keyboard before that page may be replaced.
            hideSoftKeyboard()
            presenter.navigationButtonPushed()
        }
        addView(navigationButton, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Runs last because the presenter calls showPage at once, which fills pageContainer and
        // sets the button text.
        presenter.attachView(this)
    }

    fun showPage(page: PagePresenter) {
        // Clearing first keeps only one page in the container.
        pageContainer.removeAllViews()
        pageView = PageView(context, page, true).also { pageContainer.addView(it) }
        navigationButton.text = page.pageModel.buttonText
    }

    fun showMissingFields() {
        pageView?.markMissingFields()
    }
}
