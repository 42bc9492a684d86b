/*
 * Activity that collects the user's email and hands navigation to EmailPresenter. onCreate
 * registers the presenter on the lifecycle before it inflates the layout. ON_CREATE is dispatched
 * only after onCreate returns, so the presenter's calls to setEmail, setProgressValue, initScreen
 * and setCustomization find the inflated views. Input listeners keep the continue button enabled
 * only for valid addresses. Continue, Done, finish and back all go through the presenter or the
 * router.
 */
package com.velvefen.passbase_sdk.ui.email_screen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity

import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.hideKeyboard
import com.velvefen.passbase_sdk.extension.isEmail
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer

internal class EmailScreen : AppCompatActivity(), EmailView {

    private lateinit var presenter: EmailPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = EmailPresenter(this)
        presenter.lifecycle = lifecycle
        // init applies the language immediately, before setContentView; the rest of the setup
        // waits for ON_CREATE.
        presenter.init()
        setContentView(R.layout.activity_enter_email_passbase)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        addActivityToFinishFlow()
    }

    override fun initScreen() {
        val emailEdit = findViewById<EditText>(R.id.passbase_enter_email_email)
        val actionBtn = findViewById<ActionButton>(R.id.passbase_enter_email_action)
        // Returns true for every editor action, so actions other than Done are consumed without
        // effect; only Done tries to advance.
        emailEdit.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                val email = emailEdit.text.toString()
                APILog().addToFileLog("EmailScreen on editText IME_ACTION_DONE isEmail:${email.isEmail()}")
                presenter.goToNextScreen(email)
            }
            true
        }
        emailEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Rechecks the whole field on every change, so the continue button follows the current
            // validity as the user types.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val emailAddress = emailEdit.text.toString()
                actionBtn.setEnable(emailAddress.isEmail())
            }
        })

        // goToNextScreen validates the address again, so a click with an invalid address does
        // nothing.
        actionBtn.setOnClick {
            APILog().addToFileLog("EmailScreen click on continue")
            val email = emailEdit.text.toString()
            presenter.goToNextScreen(email)
        }

        findViewById<View>(R.id.passbase_enter_email_finish).setOnClick {
            APILog().addToFileLog("EmailScreen click on finish")
            presenter.finish()
        }
        findViewById<View>(R.id.passbase_enter_email_back).setOnClick {
            APILog().addToFileLog("EmailScreen click on back")
            onBackPressed()
        }
        // Tapping the parent layout dismisses the keyboard opened for the email field.
        findViewById<View>(R.id.passbase_enter_email_parent).setOnClickListener {
            APILog().addToFileLog("EmailScreen click on email parent")
            emailEdit.hideKeyboard(this)
        }
        openPassbaseLink(R.id.passbase_enter_email_title)
        router.showBackBtnOnScreen(this, R.id.passbase_enter_email_back)
    }

    /**
     * Receives the router's previous and current progress, and either value may be null.
     */
    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("EmailScreen setProgressValue from $fromProgress to $toProgress")
        findViewById<ProgressBar>(R.id.passbase_enter_email_progress).setNewProgress(fromProgress, toProgress)
    }

    /**
     * Runs before initScreen attaches the TextWatcher, so the button state has to be set here
     * rather than by the watcher.
     */
    override fun setEmail(email: String) {
        findViewById<EditText>(R.id.passbase_enter_email_email).setText(email)
        findViewById<ActionButton>(R.id.passbase_enter_email_action).setEnable(email.isEmail())
    }

    override fun setCustomization() {
        APILog().addToFileLog("EmailScreen setCustomization")
        Customizer.setCustomize(this)
        router.showAnimationAfterStartAnimation(this, R.id.passbase_enter_email_parent)
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    /**
     * Back is ignored entirely when the router refuses it. Otherwise the router steps back under
     * TAG, and then the activity goes back with the reverse slide animation.
     */
    override fun onBackPressed() {
        APILog().addToFileLog("EmailScreen onBackPressed called")
        if (router.getTryOnBackPressed()) {
            router.backStep(TAG)
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }

    private fun logStartScreen() {
        APILog().logStartScreen(TAG)
    }

    companion object {
        /**
         * Screen key passed to the router on back and to the start-of-screen log.
         */
        const val TAG = "email"

        /**
         * A null context makes this call a no-op.
         */
        fun start(context: Context?) {
            context?.startActivity(Intent(context, EmailScreen::class.java))
        }
    }
}
