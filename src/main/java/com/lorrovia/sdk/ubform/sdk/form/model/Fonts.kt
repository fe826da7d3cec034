package com.lorrovia.sdk.ubform.sdk.form.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The theme's fonts. The forms use the system font, so there is nothing to hold yet.
 */
class Fonts : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = Unit

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Fonts> = object : Parcelable.Creator<Fonts> {
            override fun createFromParcel(source: Parcel): Fonts = Fonts()

            override fun newArray(size: Int): Array<Fonts?> = arrayOfNulls(size)
        }
    }
}
