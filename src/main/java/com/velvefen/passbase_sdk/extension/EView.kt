/*
 * View helpers that show or hide views with an optional fade, block repeat clicks for a set time
 * and dismiss the soft keyboard.
 */
package com.velvefen.passbase_sdk.extension

import android.animation.Animator
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.data.APILog

fun View.show(
    isShow: Boolean,
    duration: Long? = null,
    delay: Long? = null
) {
    // Without a duration the change is instant and any delay is ignored.
    if (duration == null){
        visibility = if (isShow) View.VISIBLE else View.GONE
        alpha = if (isShow) 1F else 0F
        return
    }

    animate()
        .setDuration(duration)
        .alpha(
            if (isShow) 1F else 0F
        ).apply {
            delay?.let {
                startDelay = it
            }
            // VISIBLE is set at the start so a fade-in can be seen, and GONE only at the end so a
            // fade-out finishes before the view leaves the layout.
            setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) {}
                override fun onAnimationEnd(p0: Animator?) {
                    if (!isShow) visibility = View.GONE
                }
                override fun onAnimationCancel(p0: Animator?) {}
                override fun onAnimationStart(p0: Animator?) {
                    if (isShow) visibility = View.VISIBLE
                }
            })
        }
        .start()
}

fun View.setOnClick(
    duration: Long = 1000L,
    action: () -> Unit
){
    setOnClickListener {
        action.invoke()
        // The view is disabled after the action runs, so further taps within the duration (1000 ms
        // by default) are ignored until the posted callback enables it again.
        this.isEnabled = false
        Handler().postDelayed({
            this.isEnabled = true
        }, duration)
    }
}

fun View.hideKeyboard(activity: AppCompatActivity) {
    "hide keyboard".sendApiFileLog()
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Works through this view's window token, so the view must be attached to a window.
    imm.hideSoftInputFromWindow(windowToken, 0)
}
