/*
 * Converts dp to pixels at screen density: 16 at 1.5 gives 24.
 */
package com.lorrovia.sdk.ubform.utils.ext

import android.content.Context
import kotlin.math.roundToInt

fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()
