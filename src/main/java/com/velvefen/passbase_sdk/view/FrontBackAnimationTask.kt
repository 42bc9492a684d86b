/*
 * Runnable that plays a card-flip animation on Microbl's center image and runs onAnimationEnd once
 * it has faded out.
 */
package com.velvefen.passbase_sdk.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.velvefen.passbase_sdk.R

internal class FrontBackAnimationTask(private val microbl: Microbl, private val onAnimationEnd: () -> Unit) : Runnable {
    override fun run() {
        // Hides the secondary overlay image so only the flipping card is visible.
        microbl.centerAnimImgAdd.visibility = View.GONE
        val view = microbl.centerAnimImg
        view.alpha = 0f
        view.setImageResource(R.drawable.aic_mb_card_front)
        // Handler() binds to the calling thread's Looper, so run must be called on a Looper
        // thread. At 500 ms the flip is halfway: with the accelerate-decelerate curve, rotationY
        // is exactly 90°, so the image swap happens while the card is edge-on.
        Handler().postDelayed(
            {
                view.setImageResource(R.drawable.aic_mb_card_back)
            }, 500
        )
        // The flip runs from 0 to 1000 ms, alongside the fade-in from 0 to 500 ms.
        val flip = ObjectAnimator.ofFloat(view, "rotationY", 0f, 180f)
        flip.duration = 1000
        flip.startDelay = 0
        flip.interpolator = AccelerateDecelerateInterpolator()
        flip.start()

        val fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        fadeIn.duration = 500
        fadeIn.startDelay = 0
        fadeIn.interpolator = AccelerateDecelerateInterpolator()
        fadeIn.start()

        val fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
        fadeOut.duration = 1000
        // The fade-out runs from 1500 to 2500 ms, leaving the back face fully visible for 500 ms
        // after the flip.
        fadeOut.startDelay = 1500
        fadeOut.interpolator = AccelerateDecelerateInterpolator()
        fadeOut.addListener(
            object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    // unused
                }

                override fun onAnimationRepeat(animation: Animator?) {
                    // unused
                }

                // The caller's callback runs first, and the image is then made transparent for the
                // next use.
                override fun onAnimationEnd(animation: Animator?) {
                    onAnimationEnd()
                    view.alpha = 0f
                }

                override fun onAnimationCancel(animation: Animator?) {
                    // unused
                }
            }
        )
        fadeOut.start()
    }
}
