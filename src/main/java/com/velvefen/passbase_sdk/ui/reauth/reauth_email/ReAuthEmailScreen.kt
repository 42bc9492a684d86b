/*
 * Activity where the user enters a new email during re-authentication. onCreate hands the activity
 * to the presenter, whose observer calls initScreen and setCustomization only after onCreate
 * returns, by which time setContentView has run and the view lookups succeed. The submit button is
 * enabled only while the field passes isEmail. Submitting stores the email in apiData.email and
 * finishes with RESULT_OK, while back finishes with RESULT_CANCELED.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_email

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.hideKeyboard
import com.velvefen.passbase_sdk.extension.isEmail
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer

class ReAuthEmailScreen : AppCompatActivity(), ReAuthEmailView {

    companion object {
        const val TAG = "re_auth_email"

        /**
         * A null context starts nothing.
         */
        fun start(context: Context?) {
            context?.startActivity(Intent(context, ReAuthEmailScreen::class.java))
        }
    }

    private lateinit var presenter: ReAuthEmailPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = ReAuthEmailPresenter(this)
        presenter.lifecycle = lifecycle
        // init runs before setContentView, so the language is set before the layout is inflated,
        // while the ON_CREATE handlers wait until onCreate finishes.
        presenter.init()

        setContentView(R.layout.activity_re_auth_email_passbase)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        addActivityToFinishFlow()
    }

    override fun initScreen() {

        val button = findViewById<ActionButton>(R.id.passbase_include_email_action)
        val editText = findViewById<EditText>(R.id.passbase_include_email_email)

        // Only IME_ACTION_DONE submits, but returning true marks every editor action as handled.
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setData()
            }
            true
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            //validation email (show enable button)
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // The whole field is checked again on each change, so the button follows the
                // current content and not just the last keystroke.
                val email = editText.text.toString()
                button.setEnable(email.isEmail())
            }

        })

        //submit email
        button.setOnClick {
            setData()
        }

        //back pressed
        findViewById<View>(R.id.passbase_include_email_back).setOnClick {
            onBackPressed()
        }

        //hide keyboard
        findViewById<View>(R.id.passbase_include_email_parent).setOnClickListener {
            editText.hideKeyboard(this@ReAuthEmailScreen)
        }

        //url
        openPassbaseLink(R.id.passbase_include_email_title)
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {

    }

    /**
     * The button state is set explicitly so it matches the prefilled value even when the text
     * watcher is not yet attached.
     */
    override fun setEmail(email: String) {
        val editText = findViewById<EditText>(R.id.passbase_include_email_email)
        editText.setText(email)
        val button = findViewById<ActionButton>(R.id.passbase_include_email_action)
        button.setEnable(email.isEmail())
    }

    override fun setCustomization() {
        Customizer.setCustomize(this)
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    override fun onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
        // The reverse slide is applied after finishing and mirrors the slide_in and slide_out used
        // on open.
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }

    /**
     * The field is read again rather than relying on the button state, so an invalid or empty
     * entry leaves the screen open and apiData.email unchanged.
     */
    private fun setData() {
        val editText = findViewById<EditText>(R.id.passbase_include_email_email)
        val email = editText.text.toString()
        if (email.isEmail()) {
            // ReAuthPreEmailErrorScreen reads this value for its {email} text.
            apiData.email = email
            setResult(Activity.RESULT_OK)
            finish()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

}
