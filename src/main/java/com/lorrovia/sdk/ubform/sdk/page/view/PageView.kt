/*
 * Builds one page's views from its PagePresenter and sends every edit back through
 * presenter.fieldValueChanged, which writes the FieldModel's value. Each field's label is kept in
 * labels, so markMissingFields can recolour them when a page is rejected. Field values are read
 * only once, while the views are built, to restore what was entered before.
 */
package com.lorrovia.sdk.ubform.sdk.page.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView
import com.lorrovia.sdk.ubform.R
import com.lorrovia.sdk.ubform.sdk.banner.presenter.BannerPresenter
import com.lorrovia.sdk.ubform.sdk.form.model.Colors
import com.lorrovia.sdk.ubform.sdk.page.model.FieldModel
import com.lorrovia.sdk.ubform.sdk.page.presenter.PagePresenter
import com.lorrovia.sdk.ubform.utils.ext.dpToPx

/**
 * A page: its title and fields in the theme's colours, inside a scroll view when [scrollable]. A
 * banner's page also gets its close and continue buttons.
 */
@SuppressLint("ViewConstructor")
class PageView(context: Context, private val presenter: PagePresenter, scrollable: Boolean) : FrameLayout(context) {
    private val colors: Colors = presenter.theme.colors
    /**
     * Keyed by field in insertion order, which matches the on-screen order. FieldModel has no
     * equals of its own, so keys match by identity.
     */
    private val labels = LinkedHashMap<FieldModel, TextView>()

    init {
        val page = presenter.pageModel
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        // 16 dp in pixels on all four sides, e.g. 32 on a 2.0-density screen.
        val padding = context.dpToPx(16)
        content.setPadding(padding, padding, padding, padding)
        if (page.title.isNotEmpty()) {
            val title = TextView(context)
            title.text = page.title
            title.textSize = 20f
            title.setTextColor(colors.title)
            content.addView(title)
        }
        page.fields.forEach { addField(content, it) }
        // Only banner presenters get the close and continue row; form pages use FormView's
        // navigation button instead.
        if (presenter is BannerPresenter) {
            content.addView(bannerButtons(presenter))
        }
        if (scrollable) {
            addView(ScrollView(context).apply { addView(content) })
        } else {
            addView(content)
        }
    }

    /** Shows the title of each required field still empty in the error colour. */
    fun markMissingFields() {
        // Also resets fields that are now answered to the text colour, so a later press clears the
        // mark of a field that has been filled in.
        labels.forEach { (field, label) ->
            label.setTextColor(if (field.required && field.value.isBlank()) colors.error else colors.text)
        }
    }

    private fun addField(content: LinearLayout, field: FieldModel) {
        val accent = ColorStateList.valueOf(colors.accent)
        // A checkbox serves as its own label, so the tick and the title share one view and no
        // separate input follows it.
        val label = if (field.type == "checkbox") CheckBox(context) else TextView(context)
        // Required fields get " *" after the title, e.g. "Email *".
        label.text = if (field.required) "${field.title} *" else field.title
        label.setTextColor(colors.text)
        labels[field] = label
        content.addView(label)
        when (field.type) {
            "checkbox" -> (label as CheckBox).apply {
                buttonTintList = accent
                // Any non-empty value counts as ticked. It is set before the listener, so
                // restoring it does not write back.
                isChecked = field.value.isNotEmpty()
                setOnCheckedChangeListener { _, checked -> presenter.fieldValueChanged(field, if (checked) "true" else "") }
            }
            "rating" -> RatingBar(context).apply {
                numStars = 5
                stepSize = 1f
                // A value of "4" restores four stars; an empty or non-numeric value shows none.
                rating = field.value.toFloatOrNull() ?: 0f
                val customStars = presenter.theme.getCustomRatingBarDrawable(context)
                // Uses the theme's stars when getCustomRatingBarDrawable returns them, otherwise
                // the default stars tinted with the accent.
                if (customStars != null) progressDrawable = customStars else progressTintList = accent
                // Three stars store "3"; clearing to zero stores "", so a required rating reads as
                // unanswered again.
                setOnRatingBarChangeListener { _, stars, _ ->
                    presenter.fieldValueChanged(field, if (stars > 0) stars.toInt().toString() else "")
                }
                // A rating bar wider than its stars would draw more of them.
                content.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            else -> EditText(context).apply {
                // The initial text goes in before the watcher is attached, so it is not sent back
                // as a change.
                setText(field.value)
                setTextColor(colors.text)
                backgroundTintList = accent
                // Text areas take several lines, show at least three, and start their text at the
                // top-left.
                if (field.type == "textarea") {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    minLines = 3
                    gravity = Gravity.TOP or Gravity.START
                } else {
                    inputType = InputType.TYPE_CLASS_TEXT
                }
                addTextChangedListener(object : TextWatcher {
                    // Every keystroke updates the model, so the value is current whenever the
                    // navigation button checks it.
                    override fun afterTextChanged(s: Editable) = presenter.fieldValueChanged(field, s.toString())

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
                })
                content.addView(this)
            }
        }
    }

    private fun bannerButtons(banner: BannerPresenter): View {
        val row = LinearLayout(context)
        // Pushes both buttons to the end edge, with close before continue.
        row.gravity = Gravity.END
        val close = Button(context)
        close.setText(R.string.lorrovia_banner_close)
        close.setTextColor(colors.text)
        // With no background, close is a flat text button beside the filled continue button.
        close.background = null
        close.setOnClickListener { banner.cancel() }
        row.addView(close)
        val proceed = Button(context)
        // Continue shows the page's own buttonText, coloured like FormView's navigation button.
        proceed.text = presenter.pageModel.buttonText
        proceed.setTextColor(colors.background)
        proceed.setBackgroundColor(colors.accent)
        proceed.setOnClickListener { banner.proceed() }
        row.addView(proceed)
        return row
    }
}
