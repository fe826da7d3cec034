/*
 * Holds a form's color ints as an immutable Parcelable built through Builder. build passes six
 * values, so hint is derived from text via opaque(0.38f). The parcel path instead writes and reads
 * all seven values in one fixed order, so a restored hint is the saved value, not recomputed.
 */
package com.lorrovia.sdk.ubform.sdk.form.model

import android.os.Parcel
import android.os.Parcelable
import com.lorrovia.sdk.ubform.extension.opaque

@Suppress("ConstructorParameterNaming")
open class Colors private constructor(
        val accent: Int,
        val background: Int,
        val error: Int,
        val progressCustomRating: Int,
        val text: Int,
        val title: Int,
        val hint: Int = text.opaque(0.38f))
    : Parcelable {

    /**
     * Every field starts at 0 until it is set. Only setProgressCustomRating and build are public;
     * the other setters are internal to the module.
     */
    class Builder {
        private var accent: Int = 0
        private var background: Int = 0
        private var error: Int = 0
        private var progressCustomRating: Int = 0
        private var text: Int = 0
        private var title: Int = 0

        internal fun setAccent(accent: Int): Builder {
            this.accent = accent
            return this
        }

        internal fun setBackground(background: Int): Builder {
            this.background = background
            return this
        }

        internal fun setError(error: Int): Builder {
            this.error = error
            return this
        }

        fun setProgressCustomRating(progressCustomRating: Int): Builder {
            this.progressCustomRating = progressCustomRating
            return this
        }

        internal fun setText(text: Int): Builder {
            this.text = text
            return this
        }

        internal fun setTitle(title: Int): Builder {
            this.title = title
            return this
        }

        fun build(): Colors = Colors(accent, background, error, progressCustomRating, text, title)

    }

    override fun describeContents(): Int = 0

    /**
     * The field order here must match the read order in the parcel constructor, or values land in
     * the wrong properties.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.accent)
        dest.writeInt(this.background)
        dest.writeInt(this.error)
        dest.writeInt(this.progressCustomRating)
        dest.writeInt(this.text)
        dest.writeInt(this.title)
        dest.writeInt(this.hint)
    }

    protected constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readInt(),
            parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt())

    companion object {

        // @JvmField exposes CREATOR as a static field, which the Android Parcelable machinery
        // looks up by name.
        @JvmField
        val CREATOR: Parcelable.Creator<Colors> = object : Parcelable.Creator<Colors> {
            override fun createFromParcel(source: Parcel): Colors = Colors(source)

            override fun newArray(size: Int): Array<Colors?> = arrayOfNulls(size)
        }
    }

}
