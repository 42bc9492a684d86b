/*
 * Plays the card-flip hint on the document screen's centre image. It hides the add image, fades
 * the card in while it turns from front to back, holds it, fades it out and then calls the end
 * action. The back image is swapped in by a delayed handler post, not by an animator listener.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.velvefen.passbase_sdk.R

/**
 * run must be called on a thread with a Looper, normally the UI thread, because Handler() and the
 * animators bind to the calling thread's looper.
 */
internal class FrontBackAnimationTask(private val doc: MicroblAddDoc, private val endAction: () -> Unit) : Runnable {
    override fun run() {
        doc.centerAnimImgAdd.visibility = View.GONE
        val view = doc.centerAnimImg

        // With DELAY at 0 the timeline is: fade-in from 0 to 500 ms, image swap at 500 ms, flip
        // from 0 to 1000 ms, card fully visible from 1000 to 1500 ms, fade-out from 1500 to 2500
        // ms.
        val DELAY = 0L
        val flip: ObjectAnimator
        val fadeIn: ObjectAnimator
        val fadeOut: ObjectAnimator

        view.alpha = 0f
        view.setImageResource(R.drawable.aic_mb_card_front)

        // swap to the back side halfway through the flip
        Handler().postDelayed(Runnable {
            view.setImageResource(R.drawable.aic_mb_card_back)
        }, 500 + DELAY)

        val animationDuration = 1000L

        // The curve is symmetric, so at 500 ms the flip is at 90 degrees and the card is edge-on,
        // which hides the image swap.
        flip = ObjectAnimator.ofFloat(view, "rotationY", 0f, 180f)
        flip.duration = animationDuration
        flip.startDelay = DELAY
        flip.interpolator = AccelerateDecelerateInterpolator()
        flip.start()

        fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        fadeIn.duration = 500
        fadeIn.startDelay = DELAY
        fadeIn.interpolator = AccelerateDecelerateInterpolator()
        fadeIn.start()

        fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
        fadeOut.duration = 1000
        fadeOut.startDelay = 1500 + DELAY
        fadeOut.interpolator = AccelerateDecelerateInterpolator()
        fadeOut.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            // Also runs if fadeOut is cancelled, because cancel ends the animator.
            override fun onAnimationEnd(animation: Animator?) {
                endAction()
                // Alpha is set to 0 after the end action, so the view ends hidden even when the
                // fade stopped partway.
                view.alpha = 0f
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }
        })
        fadeOut.start()
    }
}
