/*
 * Android helpers for views, bitmaps, colours and input: fading views in and out, animating
 * progress bars, debounced clicks, and colour and unit conversions. Saving a bitmap rotates it,
 * scales it and writes a PNG in a global-scope coroutine, then reports the file path and the sizes
 * in megabytes through a callback.
 */
package com.velvefen.passbase_sdk.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

/**
 * Without a duration the change is instant. With one, alpha fades from its current value; the view
 * becomes VISIBLE as a fade-in starts and GONE only once a fade-out ends.
 */
internal fun View.show(isShow: Boolean, duration: Long? = null, delay: Long? = null) {
    if (duration == null) {
        visibility = if (isShow) View.VISIBLE else View.GONE
        alpha = if (isShow) 1F else 0F
        return
    }
    animate().setDuration(duration).alpha(if (isShow) 1F else 0F)
        .also {
            if (delay != null) it.startDelay = delay
        }.setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                if (!isShow) {
                    visibility = View.GONE
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
                if (isShow) {
                    visibility = View.VISIBLE
                }
            }
        }).start()
}

internal fun AppCompatActivity.showView(
    id: Int,
    isShow: Boolean,
    duration: Long? = null,
    delay: Long? = null
) {
    try {
        val view = findViewById<View>(id)
        view.show(isShow, duration, delay)
    } catch (e: Exception) {
    }
}

/**
 * Jumps to from at once, then after a one-second pause animates to to over 600 ms.
 */
internal fun ProgressBar.setNewProgress(from: Int, to: Int) {
    this.progress = from
    val animator = ObjectAnimator.ofInt(this, "progress", to)
    animator.duration = 600
    animator.repeatCount = 0
    animator.startDelay = 1000
    animator.start()
}

internal fun String.isEmail(): Boolean =
    isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

internal fun Bitmap.save(
    context: Context,
    name: String,
    onDone: (photoFile: String, size: Double, sizeAfter: Double) -> Unit
) {
    // Sizes are megabytes of bitmap memory, not file size; sizeAfter stays 0.0 if scaling fails.
    val sizeBefore: Double = this.byteCount / 1E6

    var sizeAfter = 0.0

    GlobalScope.launch {
        // Create an image file name
        val file = File(context.filesDir, name)
        val photoPath = file.absolutePath
        val os = FileOutputStream(photoPath)
        // A failure, such as running out of memory, is taken as a failed scale: the stream is
        // still closed and onDone still follows.
        runCatching {
            val matrix = Matrix()
            // Rotating by 90 degrees swaps width and height before scaling.
            matrix.postRotate(90F)
            val outBitmap =
                Bitmap.createBitmap(this@save, 0, 0, this@save.width, this@save.height, matrix, false)
            // resize the bit map to maximum awaited pixels
            val scaledBitMap = scaleDown(outBitmap, 1500F)

            if (scaledBitMap != null) {
                sizeAfter = (scaledBitMap.byteCount / 1E6)
                scaledBitMap.compress(Bitmap.CompressFormat.PNG, 100, os)
            }
        }
        os.close()

        onDone(photoPath, sizeBefore, sizeAfter)
    }
}

fun scaleDown(realImage: Bitmap, maxImageSize: Float): Bitmap? {
    // The smaller ratio fits both sides within maxImageSize, and images are enlarged as well as
    // shrunk. For example, 3000x2000 at 1500 gives a ratio of 0.5 and 1500x1000, while 1000x500
    // gives 1.5 and 1500x750.
    val ratio = (maxImageSize / realImage.width).coerceAtMost(
        maxImageSize / realImage.height
    )
    val width = (ratio * realImage.width).roundToInt()
    val height = (ratio * realImage.height).roundToInt()
    return Bitmap.createScaledBitmap(
        realImage, width, height, false
    )
}

internal fun AppCompatActivity.openPassbaseLink(@IdRes id: Int) {
    findViewById<View>(id).setOnClick {
        val browserIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"))
        startActivity(browserIntent)
    }
}

/**
 * Handler() binds to the calling thread's looper, so this must be called from a looper thread such
 * as the main one. Exceptions from action are swallowed.
 */
internal fun delay(delay: Long = 1000, action: () -> Unit) {
    Handler().postDelayed({
        try {
            action()
        } catch (exception: Exception) {
        }

    }, delay)
}

// Reorders "#RRGGBBAA" into the "#AARRGGBB" form expected by Color.parseColor
internal fun String.toColorInInt(): Int? {
    return try {
        // For example "#11223380" becomes "#80112233"; input shorter than nine characters throws
        // inside and yields null.
        Color.parseColor("#${substring(7, 9)}${substring(1, 7)}")
    } catch (e: Exception) {
        null
    }
}

internal fun AppCompatActivity.dpToPx(dp: Int): Int {
    val density: Float = this.resources.displayMetrics.density
    // For example 16 dp at density 2.625 gives 42 px.
    return (dp.toFloat() * density).roundToInt()
}

internal fun View.setOnClick(duration: Long = 1000, action: () -> Unit) {
    // The view is disabled after action runs and re-enabled after duration ms, so repeated taps in
    // that window are ignored.
    setOnClickListener {
        action()
        isEnabled = false
        Handler().postDelayed({
            isEnabled = true
        }, duration)
    }
}

internal fun View.hideKeyboard(activity: AppCompatActivity) {
    val imm: InputMethodManager =
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun Int.withAlphaComponent(alpha: Float): Int {
    // alpha is expected in 0..1 and is truncated, so 0.5 gives 127; the colour's own alpha is
    // discarded.
    val a = (alpha * 255).toInt()
    val r = Color.red(this)
    val g = Color.green(this)
    val b = Color.blue(this)
    return Color.argb(a, r, g, b)
}

internal fun String.toLowerCaseDefault(): String = this.lowercase(Locale.getDefault())
