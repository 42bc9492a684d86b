package com.velvefen.passbase_sdk.ui.consent_screen

import android.animation.ValueAnimator
import android.view.View

/**
 * Resizes the view's layout height to the animator's current value on every frame.
 */
internal class ScrollHeightListener(private val view: View) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        view.layoutParams.height = animator.animatedValue as Int
        view.requestLayout()
    }
}
