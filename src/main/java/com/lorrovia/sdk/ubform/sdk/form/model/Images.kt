package com.lorrovia.sdk.ubform.sdk.form.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The theme's images: drawable ids of a filled and an outlined star for rating fields.
 */
class Images(val star: Int? = null, val starOutline: Int? = null) : Parcelable {

    /** Custom stars replace the rating bar's own only when both are given. */
    fun shouldApplyCustomStars(): Boolean = star != null && starOutline != null

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(star)
        dest.writeValue(starOutline)
    }

    private constructor(parcel: Parcel) : this(
            parcel.readValue(Int::class.java.classLoader) as Int?,
            parcel.readValue(Int::class.java.classLoader) as Int?)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Images> = object : Parcelable.Creator<Images> {
            override fun createFromParcel(source: Parcel): Images = Images(source)

            override fun newArray(size: Int): Array<Images?> = arrayOfNulls(size)
        }
    }
}
