/*
 * Full-screen activity that plays a lock animation while AnimationPresenter loads settings. It
 * hands its lifecycle to the presenter, which calls back into the AnimationView methods below. It
 * blocks back navigation and registers itself with the router, so it closes only through
 * goToNextView.
 */
package com.velvefen.passbase_sdk.ui.animation_screen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.getCurrentThemeName
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.Customizer

class AnimationScreen : AppCompatActivity(), AnimationView {

    companion object {
        /**
         * Does nothing when the context is null.
         */
        fun start(context: Context?) {
            context?.startActivity(Intent(context, AnimationScreen::class.java))
        }

        const val TAG = "animation"
    }

    private lateinit var presenter: AnimationPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        APILog().addToFileLog("AnimationScreen current theme is ${getCurrentThemeName()}")

        presenter = AnimationPresenter(this)
        // The lifecycle must be assigned before init, or no observer is registered. ON_CREATE
        // reaches that observer only after onCreate returns, so setContentView below still runs
        // before initScreen looks up the animation view.
        presenter.lifecycle = lifecycle
        presenter.init(this)
        setContentView(R.layout.activity_animation)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        addActivityToFinishFlow()
    }

    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    private fun logStartScreen() {
        APILog().logStartScreen(TAG)
    }

    override fun initScreen() {
        findViewById<LottieAnimationView>(R.id.passbase_animation_screen_preview_animation)
            .setAnimation(R.raw.le_lock)
    }

    override fun setLanguage() {
        Translate.setLocale(this, globalLanguage)
        APILog().addToFileLog("AnimationScreen setLanguage $globalLanguage")
    }

    override fun setCustomization() {
        APILog().addToFileLog("AnimationScreen setCustomization")
        Customizer.setCustomize(this)
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    override fun goToNextView() {
        // finish is deferred while router.nextStep runs at once, so this screen stays up until the
        // next one starts.
        delay(500L) { finish() }
        router.nextStep()
    }

    /**
     * Left empty because this screen shows no progress.
     */
    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
    }

    override fun onBackPressed() {
        // disallow to do that by passing empty body
    }

    override fun addActivityToFinishFlow() {
        // Registers this activity with the router alongside the other screens of the flow.
        router.addActivity(this)
    }
}
