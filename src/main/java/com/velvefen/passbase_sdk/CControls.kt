/*
 * Stand-alone extension helpers for tinting progress bars, dp-to-pixel conversion, screen aspect
 * checks, click debouncing, alpha changes, bitmap scaling and hex color parsing; they share no
 * state.
 */
package com.velvefen.passbase_sdk

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity

fun ProgressBar.setProgressColor(color: Int, drawableRes: Int? = null) {
    // Swapped first so the tint below applies to the new drawable.
    if (drawableRes != null) {
        progressDrawable = context.getDrawable(drawableRes)
    }
    progressTintList = ColorStateList.valueOf(color)
}

fun AppCompatActivity.dpToPx(dp: Int): Int {
    val displayMetrics = this.resources.displayMetrics
    val px = dp * displayMetrics.density
    // 10 dp at density 2.75 gives 27.5, rounded to 28.
    return Math.round(px)
}

// True when the screen's closest standard aspect ratio is at least 2:1 (height to width)
fun AppCompatActivity.isTallScreen(): Boolean {
    val point = Point()
    this.windowManager.defaultDisplay.getSize(point)
    // Width over height: portrait 1080x2340 gives about 0.4615, and landscape exceeds 1 and lands
    // nearest 9:16.
    val ar = point.x.toDouble()/point.y.toDouble()

    var closestRatio = PointF(1f,1f)
    var dist = Double.MAX_VALUE
    val ratios = arrayOf<PointF>(
        PointF(9f,21f),
        PointF(9f,20f),
        PointF(9f,19f),
        PointF(9f,19.5f),
        PointF(9f,18f),
        PointF(9f,17f),
        PointF(9f,16f)
    )
    for (p in ratios)
    {
        // Strict less-than keeps the earlier ratio on ties; 0.4615 matches 9:19.5 (19.5/9 ≈ 2.17,
        // true), while 1080x1920 matches 9:16 (false).
        if(Math.abs(ar - (p.x.toDouble()/p.y.toDouble())) < dist){
            closestRatio = PointF(p.x, p.y)
            dist = Math.abs(ar - (p.x.toDouble()/p.y.toDouble()))
        }
    }

        val heightRatio = closestRatio.y
        val widthRatio = closestRatio.x

    return heightRatio/widthRatio >= 2
}

fun View.setOnClick(duration: Long = 1000L, action: () -> Unit) {
    return this.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            action()
            // Disabled after the action, so further taps are ignored until the view is re-enabled
            // duration ms later.
            isEnabled = false
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    isEnabled = true
                }
            }, duration)
        }
    })
}

fun Int.withAlphaComponent(alpha: Float): Int {
    // Replaces any existing alpha; 0.5 truncates to 127.
    val newAlpha = (alpha*255).toInt()
    val red = Color.red(this)
    val green = Color.green(this)
    val blue = Color.blue(this)
    return Color.argb(newAlpha, red, green, blue)
}

fun String.toLowerCaseDefault(): String {
    return toLowerCase()
}


fun scaleDown(realImage: Bitmap, maxImageSize: Float): Bitmap? {
    // The smaller ratio keeps the aspect: 4000x3000 at 1000 gives 0.25, so 1000x750; smaller
    // images get enlarged.
    val ratio = Math.min(maxImageSize / realImage.width, maxImageSize / realImage.height)
    val width = Math.round(ratio * realImage.width)
    val height = Math.round(ratio * realImage.height)
    return Bitmap.createScaledBitmap(realImage, width, height, false)
}

// Converts "#RRGGBBAA" to an ARGB color int
fun String.toColorInInt(): Int?{
    try {
        // "#11223344" becomes "#44112233"; short strings or bad hex throw and return null.
        val colorStr = "#"+this.substring(7,9) + this.substring(1,7)
        return Color.parseColor(colorStr)
    } catch (e: Exception) {

    }
    return null
}
