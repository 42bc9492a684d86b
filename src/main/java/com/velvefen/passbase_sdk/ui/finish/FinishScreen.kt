/*
 * Activity shown at the end of the flow, with a plain mode and an extra mode selected by an intent
 * extra. onCreate reads the extra first because FinishPresenter captures it in init. The
 * presenter's ON_CREATE callback then sets progress, wires the button and applies customization.
 * In extra mode it also schedules the automatic close and swaps in the logged-in view, and the
 * shared fade-in animation starts last. Leaving goes through router.finish(null), either from the
 * button or from the timer; back is consumed.
 */
package com.velvefen.passbase_sdk.ui.finish

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.Customizer

internal class FinishScreen : AppCompatActivity(), FinishView {

    private val ANIM_DELAY = 1000L
    /**
     * Texts start 500 ms after the title and button, at 1500 ms.
     */
    private val ANIM_TEXT_DELAY = ANIM_DELAY + 500L
    private val ANIM_DURATION = 600L

    private lateinit var presenter: FinishPresenter

    private var isExtraFinish = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isExtraFinish = intent.getBooleanExtra(INTENT_KEY_FINISH_EXTRA, false)
        presenter = FinishPresenter(this).apply {
            lifecycle = this@FinishScreen.lifecycle
        }
        presenter.init(
            isExtraFinish = isExtraFinish
        )
        setContentView(R.layout.activity_congrats_done)
        addActivityToFinishFlow()
    }

    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    private fun logStartScreen() {
        APILog().logStartScreen(TAG)
    }

    override fun successFinish() {
        // Closes the flow through router 3600 ms later, so the extra mode, whose button is hidden,
        // ends without user input.
        delay(3600L) {
            router.finish(null)
        }
    }

    override fun initScreen() {
        val actionButton = findViewById<View>(R.id.passbase_congrats_done_action)
        actionButton.setOnClick {
            APILog().addToFileLog("FinishScreen click on congrats done action")
            presenter.goToNextScreen()
        }

        openPassbaseLink(R.id.passbase_congrats_done_title)
    }

    override fun showExtraFinishView() {
        // INVISIBLE rather than GONE keeps layout positions; showCommonView later only animates
        // alpha, so these views stay hidden even after their fade-in.
        findViewById<View>(R.id.passbase_congrats_done_text2).visibility = View.INVISIBLE
        findViewById<View>(R.id.passbase_congrats_done_title).visibility = View.INVISIBLE
        findViewById<View>(R.id.passbase_congrats_done_action).visibility = View.INVISIBLE
        findViewById<View>(R.id.passbase_congrats_done_progress).visibility = View.INVISIBLE
        val congratsTitle = findViewById<TextView>(R.id.passbase_congrats_done_text1)
        congratsTitle.gravity = Gravity.CENTER
        congratsTitle.setText(R.string.loggedIn)
        val animation = findViewById<LottieAnimationView>(R.id.passbase_congrats_done_animation)
        animation.setAnimation(R.raw.le_verified_liveness)
        animation.playAnimation()
        // Set after playAnimation; a repeat count of 0 plays the animation once.
        animation.repeatCount = 0
    }

    override fun showCommonView() {
        val animation = findViewById<LottieAnimationView>(R.id.passbase_congrats_done_animation)
        // The animation view starts 300 px below its place and slides up over 1000 ms, starting
        // after ANIM_DELAY.
        animation.translationY = 300f
        animation.animate()
            .setDuration(1000)
            .translationY(0f)
            .setStartDelay(ANIM_DELAY)
            .start()

        // Title, button and progress fade in at 1000 ms over 600 ms, and both texts at 1500 ms, so
        // the texts finish last at 2100 ms.
        showView(R.id.passbase_congrats_done_title, ANIM_DELAY, ANIM_DURATION)
        showView(R.id.passbase_congrats_done_text1, ANIM_TEXT_DELAY, ANIM_DURATION)
        showView(R.id.passbase_congrats_done_text2, ANIM_TEXT_DELAY, ANIM_DURATION)
        showView(R.id.passbase_congrats_done_action, ANIM_DELAY, ANIM_DURATION)
        showView(R.id.passbase_congrats_done_progress, ANIM_DELAY, ANIM_DURATION)
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("FinishScreen setProgressValue from $fromProgress to $toProgress")
        findViewById<ProgressBar>(R.id.passbase_congrats_done_progress).setNewProgress(fromProgress, toProgress)
    }

    override fun setCustomization() {
        APILog().addToFileLog("FinishScreen setCustomization")
        Customizer.setCustomize(this)
        // Runs from ON_CREATE, after onCreate, and picks the fade transition only for the extra
        // mode.
        if(isExtraFinish) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    /**
     * super is not called, so back does nothing and the user leaves only through the action button
     * or, in extra mode, the timer.
     */
    override fun onBackPressed() {
        APILog().addToFileLog("FinishScreen onBackPressed called")
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }

    companion object {
        private const val INTENT_KEY_FINISH_EXTRA = "INTENT_KEY_FINISH_EXTRA"
        const val TAG = "finish"
        fun start(context: Context?, extra: Boolean) {
            // A null context starts nothing.
            context?.apply {
                val i = Intent(context, FinishScreen::class.java)
                i.putExtra(INTENT_KEY_FINISH_EXTRA, extra)
                startActivity(i)
            }
        }
    }

    /**
     * Sets the view fully transparent at once and fades it to opaque over duration after delay;
     * its visibility is left unchanged.
     */
    private fun showView(resId: Int, delay: Long = 3600L, duration: Long) {
        val v = findViewById<View>(resId)
        v.alpha = 0f
        v.animate()
            .setDuration(duration)
            .alpha(1f)
            .setStartDelay(delay)
            .start()
    }
}
