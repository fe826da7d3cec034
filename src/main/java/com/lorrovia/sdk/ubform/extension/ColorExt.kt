package com.lorrovia.sdk.ubform.extension

import android.graphics.Color
import kotlin.math.roundToInt

/**
 * This colour with its alpha set to [alpha] (0 transparent, 1 opaque).
 */
fun Int.opaque(alpha: Float): Int =
        Color.argb((alpha * 255).roundToInt(), Color.red(this), Color.green(this), Color.blue(this))
