package com.velvefen.passbase_sdk.ui.microblink

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.velvefen.passbase_sdk.R

/**
 * This task shows the card flip animation on the center image of the screen <br>
 *
 * @param microbl
 * We pass instance of Microbl screen to access views.
 *
 * @param onAnimationEnd
 * When animation is completed we call given method.
 */
internal class ShowFrontBackAnimationTask(
    private val microbl: Microbl,
    private val onAnimationEnd: () -> Unit
) :
    Runnable {
    override fun run() {
        microbl.centerAnimImgAdd.visibility = View.GONE
        val view = microbl.centerAnimImg
        // Timeline with 1000 ms and delay 0: flip 0–1000 ms, fade-in 0–500 ms, back image reveal
        // at 500 ms, fade-out 1500–2500 ms.
        val duration = 1000L
        val delay = 0L
        view.alpha = 0f
        view.setImageResource(R.drawable.aic_mb_card_front)
        // At 500 ms the symmetric interpolator has the flip at exactly 90°, edge-on, so the image
        // change is not seen.
        Handler().postDelayed(CardBackRevealRunnable(view), duration / 2 + delay)

        // flip the card
        val rotation = ObjectAnimator.ofFloat(view, "rotationY", 0f, 180f).apply {
            this.duration = duration
            startDelay = delay
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }

        // Show the view
        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
            this.duration = duration / 2
            startDelay = delay
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }

        // Hide the view
        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).apply {
            this.duration = duration
            // 1000 * 3 / 2 = 1500 ms, so the card holds for 500 ms after the flip ends before
            // fading.
            startDelay = duration * 3 / 2 + delay
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    // Animator calls onAnimationEnd after a cancel too, so the callback still runs
                    // if the fade is cancelled.
                    this@ShowFrontBackAnimationTask.onAnimationEnd()
                    // Alpha is already 0 after a full fade; this covers a fade that was cancelled
                    // midway.
                    view.alpha = 0f
                }

                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationStart(animation: Animator?) {}
            })
            start()
        }
    }
}
