/*
 * Holds one loaded form and the feedback results it produces. fromJson builds it from the form
 * JSON and gives every page the same theme. The views fill in the pages' field values, and the
 * generate methods queue results from them. Reading feedbackResultsAndFlush hands the queued
 * results out once. The whole model, pending results included, can be written to a Parcel and read
 * back.
 */
package com.lorrovia.sdk.ubform.sdk.form.model

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.lorrovia.sdk.ubform.sdk.entity.FeedbackResult
import com.lorrovia.sdk.ubform.sdk.form.FormType
import com.lorrovia.sdk.ubform.sdk.page.PageType
import com.lorrovia.sdk.ubform.sdk.page.model.PageModel
import org.json.JSONObject

/**
 * A loaded form: its pages, theme, and the results waiting to be handed to the app.
 */
class FormModel private constructor(val formId: String,
                                    val formType: FormType,
                                    val theme: LorroviaTheme,
                                    val pages: List<PageModel>,
                                    private val results: ArrayList<FeedbackResult>) : Parcelable {

    /** The values of the fields of the form's pages (banners have none), by field name. */
    val fieldValues: Map<String, String>
        get() = pages.filter { it.type != PageType.BANNER.type }.flatMap { it.fields }.associate { it.name to it.value }

    /** The waiting results; handing them out empties the list. */
    val feedbackResultsAndFlush: Array<FeedbackResult>
        get() = results.toTypedArray().also { results.clear() }

    /**
     * Snapshots the current field values; if two pages use the same field name, the later page's
     * value wins, since associate keeps the last pair for each key.
     */
    fun generateFeedbackResult() {
        results.add(FeedbackResult(fieldValues, false))
    }

    /**
     * A banner result has no values, only whether the banner was closed.
     */
    fun generateFeedbackResultFromBanner(dismissed: Boolean) {
        results.add(FeedbackResult(emptyMap(), dismissed))
    }

    override fun describeContents(): Int = 0

    /**
     * The parcel constructor reads back in this same order, so changing one needs the same change
     * in the other.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(formId)
        dest.writeString(formType.name)
        dest.writeParcelable(theme, 0)
        dest.writeTypedList(pages)
        dest.writeTypedList(results)
    }

    /**
     * Reads in writeToParcel's order; the form type comes back through valueOf of its stored name.
     */
    private constructor(parcel: Parcel) : this(parcel.readString()!!, FormType.valueOf(parcel.readString()!!),
            parcel.readParcelable<LorroviaTheme>(LorroviaTheme::class.java.classLoader)!!,
            parcel.createTypedArrayList(PageModel.CREATOR)!!,
            parcel.createTypedArrayList(FeedbackResult.CREATOR)!!)

    companion object {
        /**
         * Builds the form from {"theme"?: {"colors": {"accent", "background", "error", "text",
         * "title"}}, "pages": [...]}; colours are "#RRGGBB" and each has a default.
         */
        fun fromJson(json: JSONObject, formId: String, formType: FormType): FormModel {
            // A missing theme or colors object falls back to an empty one, so every colour takes
            // its default.
            val colors = json.optJSONObject("theme")?.optJSONObject("colors") ?: JSONObject()
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            // Example: colors {"accent": "#FF0000"} gives a red accent and the four defaults.
            fun color(key: String, default: String) = Color.parseColor(colors.optString(key, default))
            val theme = LorroviaTheme.Builder().setColors(Colors.Builder()
                    .setAccent(color("accent", "#1E88E5"))
                    .setBackground(color("background", "#FFFFFF"))
                    .setError(color("error", "#D32F2F"))
                    .setText(color("text", "#212121"))
                    .setTitle(color("title", "#000000"))
                    .build()).build()
            // getJSONArray throws JSONException when "pages" is absent; each page is built with
            // the theme made above.
            val pages = json.getJSONArray("pages")
            return FormModel(formId, formType, theme,
                    List(pages.length()) { PageModel.fromJson(pages.getJSONObject(it), theme) }, ArrayList())
        }

        @JvmField
        val CREATOR: Parcelable.Creator<FormModel> = object : Parcelable.Creator<FormModel> {
            override fun createFromParcel(source: Parcel): FormModel = FormModel(source)

            override fun newArray(size: Int): Array<FormModel?> = arrayOfNulls(size)
        }
    }
}
