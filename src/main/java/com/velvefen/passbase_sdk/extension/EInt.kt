/*
 * Replaces a colour's alpha with a fraction scaled to 0..255 and truncated, keeping RGB, e.g. 0.5
 * gives 127.
 */
package com.velvefen.passbase_sdk.extension

import android.graphics.Color
import androidx.annotation.ColorInt

fun @receiver:ColorInt Int.withAlphaComponent(alpha: Float): Int {
    val alpha = (alpha * 255).toInt()
    val red = Color.red(this)
    val green = Color.green(this)
    val blue = Color.blue(this)
    return android.graphics.Color.argb(alpha, red, green, blue)
}
