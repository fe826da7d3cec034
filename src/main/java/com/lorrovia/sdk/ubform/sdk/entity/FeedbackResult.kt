/*
 * Carries one outcome of a form or banner to the app as a Parcelable.
 */
package com.lorrovia.sdk.ubform.sdk.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * What the user left: the field values by field name, or [dismissed] when a banner was closed.
 */
class FeedbackResult(val values: Map<String, String>, val dismissed: Boolean) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Keys and values are written as two lists taken from the same map, so the parcel
        // constructor can zip them back into key and value pairs.
        dest.writeStringList(values.keys.toList())
        dest.writeStringList(values.values.toList())
        dest.writeInt(if (dismissed) 1 else 0)
    }

    /**
     * Reads in the order written: keys, values, then the flag stored as 1 or 0.
     */
    private constructor(parcel: Parcel) : this(
            parcel.createStringArrayList()!!.zip(parcel.createStringArrayList()!!).toMap(),
            parcel.readInt() == 1)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FeedbackResult> = object : Parcelable.Creator<FeedbackResult> {
            override fun createFromParcel(source: Parcel): FeedbackResult = FeedbackResult(source)

            override fun newArray(size: Int): Array<FeedbackResult?> = arrayOfNulls(size)
        }
    }
}
