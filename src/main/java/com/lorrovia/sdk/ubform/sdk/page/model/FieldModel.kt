package com.lorrovia.sdk.ubform.sdk.page.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * One field of a page. [type] is "text", "textarea", "rating" or "checkbox" (others show as text).
 * [value] is what the user entered: the text, the stars "1".."5", "true" for a ticked checkbox, or
 * "" while unanswered.
 */
class FieldModel(val type: String,
                 val name: String,
                 val title: String,
                 val required: Boolean,
                 var value: String = "") : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(name)
        dest.writeString(title)
        dest.writeInt(if (required) 1 else 0)
        dest.writeString(value)
    }

    private constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readInt() == 1, parcel.readString()!!)

    companion object {
        /** {"type", "name", "title" (optional), "required" (optional, false)} */
        fun fromJson(json: JSONObject): FieldModel = FieldModel(json.getString("type"), json.getString("name"),
                json.optString("title"), json.optBoolean("required"))

        @JvmField
        val CREATOR: Parcelable.Creator<FieldModel> = object : Parcelable.Creator<FieldModel> {
            override fun createFromParcel(source: Parcel): FieldModel = FieldModel(source)

            override fun newArray(size: Int): Array<FieldModel?> = arrayOfNulls(size)
        }
    }
}
