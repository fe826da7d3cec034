/*
 * Groups Colors, Fonts and Images into one Parcelable theme built through Builder, which supplies
 * a default for each part left unset. It also builds and caches a star LayerDrawable for custom
 * rating bars, made from the image resources only when images.shouldApplyCustomStars() is true.
 * The cache is not written to the parcel, so a restored theme rebuilds it on its next request.
 */
package com.lorrovia.sdk.ubform.sdk.form.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Parcel
import android.os.Parcelable
import com.lorrovia.sdk.ubform.utils.ext.dpToPx

open class LorroviaTheme private constructor(val colors: Colors,
                                             val fonts: Fonts,
                                             val images: Images) : Parcelable {

    class Builder {
        private var colors: Colors = Colors.Builder().build()
        private var fonts: Fonts = Fonts()
        private var images: Images = Images()

        fun setColors(colors: Colors): Builder {
            this.colors = colors
            return this
        }

        fun setFonts(fonts: Fonts): Builder {
            this.fonts = fonts
            return this
        }

        fun setImages(images: Images): Builder {
            this.images = images
            return this
        }

        fun build(): LorroviaTheme = LorroviaTheme(colors, fonts, images)
    }

    /**
     * Cached rating-bar drawable; it is null until first built and stays null while custom stars
     * are off.
     */
    private var customRatingBarDrawable: LayerDrawable? = null

    /**
     * The drawable is built on the first call only; later calls return the cached one and ignore
     * the context they pass.
     */
    fun getCustomRatingBarDrawable(context: Context): LayerDrawable? {
        if (customRatingBarDrawable == null && (images.shouldApplyCustomStars())) {
            setCustomRatingBarDrawable(context)
        }
        return customRatingBarDrawable
    }

    private fun setCustomRatingBarDrawable(context: Context) {
        if (images.shouldApplyCustomStars()) {
            val starWidth = context.dpToPx(50)
            val starHeight = context.dpToPx(50)
            // Both image ids are forced non-null, so this throws if shouldApplyCustomStars() is
            // true while either id is null.
            val starBitmap = BitmapFactory.decodeResource(context.resources, images.star!!)
            val starOutlineBitmap = BitmapFactory.decodeResource(context.resources, images.starOutline!!)
            val starDrawable = BitmapDrawable(context.resources, Bitmap.createScaledBitmap(starBitmap, starWidth,
                    starHeight, true))
            val bgProgDrawable = BitmapDrawable(context.resources, Bitmap.createScaledBitmap(starOutlineBitmap,
                    starWidth, starHeight, true))

            // The outline serves as both background and secondary progress, and the filled star is
            // the progress layer. The ids below let a RatingBar tell which layer is the unfilled
            // track and which is the filled progress.
            val layers = arrayOf(bgProgDrawable, bgProgDrawable, starDrawable)
            val layerDrawable = LayerDrawable(layers)
            layerDrawable.setId(0, android.R.id.background)
            layerDrawable.setId(1, android.R.id.secondaryProgress)
            layerDrawable.setId(2, android.R.id.progress)

            customRatingBarDrawable = layerDrawable
        }
    }

    override fun describeContents(): Int = 0

    /**
     * The parts are written in the order colors, fonts, images, which the parcel constructor reads
     * back using each type's own class loader.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(this.colors, 0)
        dest.writeParcelable(this.fonts, 0)
        dest.writeParcelable(this.images, 0)
    }

    protected constructor(parcel: Parcel) : this(
            parcel.readParcelable<Colors>(Colors::class.java.classLoader),
            parcel.readParcelable<Fonts>(Fonts::class.java.classLoader),
            parcel.readParcelable<Images>(Images::class.java.classLoader))

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LorroviaTheme> = object : Parcelable.Creator<LorroviaTheme> {
            override fun createFromParcel(source: Parcel): LorroviaTheme = LorroviaTheme(source)

            override fun newArray(size: Int): Array<LorroviaTheme?> = arrayOfNulls(size)
        }
    }

}
