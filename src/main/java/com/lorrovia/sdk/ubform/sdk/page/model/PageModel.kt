/*
 * Holds one page parsed from the form JSON and writes it to and reads it from a Parcel. fromJson
 * reads the required keys with getString, which throws JSONException when they are absent. It
 * reads the optional ones with optString, which gives "" instead. The theme is passed in rather
 * than read from the page's JSON.
 */
package com.lorrovia.sdk.ubform.sdk.page.model

import android.os.Parcel
import android.os.Parcelable
import com.lorrovia.sdk.ubform.sdk.form.model.LorroviaTheme
import org.json.JSONObject

/**
 * One page of a form: a title, its fields and the text of its button. [type] is one of the
 * PageType names; [jumpTo] names the form page a banner's button continues to.
 */
class PageModel(val name: String,
                val type: String,
                val title: String,
                val buttonText: String,
                val jumpTo: String,
                val themeConfig: LorroviaTheme,
                val fields: List<FieldModel>) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The order of these writes must match the parcel constructor's reads.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(type)
        dest.writeString(title)
        dest.writeString(buttonText)
        dest.writeString(jumpTo)
        dest.writeParcelable(themeConfig, 0)
        dest.writeTypedList(fields)
    }

    private constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
            parcel.readParcelable<LorroviaTheme>(LorroviaTheme::class.java.classLoader)!!,
            parcel.createTypedArrayList(FieldModel.CREATOR)!!)

    companion object {
        /** {"name", "type", "title"?, "buttonText", "jumpTo"?, "fields"?: [...]} */
        fun fromJson(json: JSONObject, theme: LorroviaTheme): PageModel {
            // This is null when the page has no "fields" array; the count is then 0, so the
            // builder lambda and its fields!! never run.
            val fields = json.optJSONArray("fields")
            // Example: {"name":"p1","type":"end","buttonText":"Done"} yields title "", jumpTo ""
            // and an empty field list.
            return PageModel(json.getString("name"), json.getString("type"), json.optString("title"),
                    json.getString("buttonText"), json.optString("jumpTo"), theme,
                    List(fields?.length() ?: 0) { FieldModel.fromJson(fields!!.getJSONObject(it)) })
        }

        @JvmField
        val CREATOR: Parcelable.Creator<PageModel> = object : Parcelable.Creator<PageModel> {
            override fun createFromParcel(source: Parcel): PageModel = PageModel(source)

            override fun newArray(size: Int): Array<PageModel?> = arrayOfNulls(size)
        }
    }
}
