/*
 * Activity asking the user whether to leave the flow. onCreate builds its presenter, which
 * registers the observer that later wires the buttons and customization, then inflates the layout
 * and registers the activity with the shared router. The positive button ends the whole flow
 * through the router. The negative button and the back press set RESULT_OK and close only this
 * screen, so a caller started through the request-code overload gets a result either way.
 */
package com.velvefen.passbase_sdk.ui.close_confirmation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.Customizer

internal class CloseConfirmationScreen : AppCompatActivity(), CloseConfirmationView {

    private lateinit var presenter: CloseConfirmationPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = CloseConfirmationPresenter(this)
        presenter.lifecycle = lifecycle
        // init runs before setContentView, so the locale is set before inflation. The ON_CREATE
        // observer is dispatched only after onCreate returns, so findViewById in initScreen sees
        // the inflated layout.
        presenter.init()
        setContentView(R.layout.activity_close_confirmation)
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

    override fun finishFlow() {
        APILog().addToFileLog("CloseConfirmationScreen finishFlow")
        // This activity closes first, then the flow-wide finish is handed to the router.
        finish()
        router.finish(true)
    }

    override fun finishScreen() {
        // Going through onBackPressed gives the negative choice the same result, logging and back
        // animation as a real back press.
        onBackPressed()
    }

    override fun initScreen() {
        findViewById<View>(R.id.passbase_close_confirmation_action).setOnClick {
            APILog().addToFileLog("CloseConfirmationScreen click on close confirmation positive")
            presenter.finishFlow()
        }
        findViewById<View>(R.id.passbase_close_confirmation_no).setOnClick {
            setResult()
            APILog().addToFileLog("CloseConfirmationScreen click on close confirmation negative")
            presenter.finishScreen()
        }
        openPassbaseLink(R.id.passbase_close_confirmation_title)
    }

    /**
     * Empty because this screen shows no progress.
     */
    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
    }

    override fun setCustomization() {
        APILog().addToFileLog("CloseConfirmationScreen setCustomization")
        Customizer.setCustomize(this)
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    override fun onBackPressed() {
        APILog().addToFileLog("CloseConfirmationScreen onBackPressed called")
        // Set before super.onBackPressed finishes the screen, so the caller receives it.
        setResult()
        super.onBackPressed()
        // This call must follow super.onBackPressed, which finishes the activity, so the reverse
        // slide replaces the default exit animation.
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }

    private fun setResult() {
        setResult(RESULT_OK)
    }

    companion object {
        const val TAG = "close_confirmation"
        fun start(context: Context?) {
            // This start passes no request code, so the RESULT_OK set on back press reaches no
            // caller.
            context?.let { context.startActivity(Intent(context, CloseConfirmationScreen::class.java)) }
        }

        fun start(context: Activity?, requestCode: Int?) {
            context?.let {
                // A null requestCode falls back to 0. A null context starts nothing.
                context.startActivityForResult(
                    Intent(
                        context,
                        CloseConfirmationScreen::class.java
                    ), requestCode ?: 0
                )
            }
        }
    }
}
