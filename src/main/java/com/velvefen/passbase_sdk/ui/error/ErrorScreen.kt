/*
 * Activity that shows an error page in one of three modes chosen by intent extras: default,
 * liveness failure or authentication failure. The companion starters put the extras, and onCreate
 * reads them into fields. The presenter's ON_CREATE callback then calls initScreen and
 * setCustomization after onCreate has returned, so the layout and the flags are ready by then. The
 * finish flag decides whether the action button and the back key close only this activity or call
 * router.finish(false). The activity registers itself with router when it is created.
 */
package com.velvefen.passbase_sdk.ui.error

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer

internal class ErrorScreen : AppCompatActivity(), ErrorView {

    private lateinit var presenter: ErrorPresenter

    private var finishFlag = false
    private var msg: String? = null
    private var isErrorLiveness = false
    private var isErrorAuthentication = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ErrorPresenter(this).apply {
            lifecycle = this@ErrorScreen.lifecycle
        }
        // init calls setGlobalLanguage right away, before setContentView inflates the layout; the
        // screen-building steps wait for ON_CREATE, which is dispatched after onCreate returns and
        // so after the extras below are read.
        presenter.init()
        setContentView(R.layout.activity_something_wrong_passbase)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        // Missing extras read as false, so a plain start shows the default error and an ordinary
        // finish.
        finishFlag = intent.getBooleanExtra(INTENT_KEY_ERROR_IS_FINISH, false)
        msg = intent.getStringExtra(INTENT_KEY_ERROR_MGS)
        isErrorLiveness = intent.getBooleanExtra(TAG_LIVENESS, false)
        isErrorAuthentication = intent.getBooleanExtra(TAG_AUTHENTICATION, false)
        addActivityToFinishFlow()
    }

    override fun onStart() {
        super.onStart()
        logScreenStart()
    }

    private fun logScreenStart() {
        APILog().logStartScreen(TAG)
    }

    override fun initScreen() {
        // Runs first so the liveness or authentication texts are in place before the button is
        // wired.
        showLivenessError()
        val actionBtn = findViewById<ActionButton>(R.id.passbase_something_wrong_action)
        if (finishFlag) {
            actionBtn.setText(R.string.close)
        }
        actionBtn.setOnClick {
            APILog().addToFileLog("ErrorScreen click on something went wrong action")
            APILog().addToFileLog("ErrorScreen isFinish $finishFlag")
            if (finishFlag) {
                router.finish(false)
            } else {
                finish()
            }
        }
    }

    private fun showLivenessError() {
        if (isErrorLiveness) {
            val title = findViewById<TextView>(R.id.passbase_something_wrong_text1)
            title.setText(R.string.livenessFailedTitle)
            title.gravity = Gravity.LEFT or Gravity.START
            val body = findViewById<TextView>(R.id.passbase_something_wrong_text2)
            // Turns the <bold> markers into HTML <b> tags and puts a line break before each middle
            // dot, so "Try: · good light · no glasses" becomes "Try: <br>· good light <br>· no
            // glasses" and each bullet starts a new line.
            val bodyText = getString(R.string.livenessFailedSubtitle)
                    .replace(BOLD_TAG.first,"<b>")
                    .replace(BOLD_TAG.second,"</b>")
                    .replace("·","<br>·")
            body.setText(HtmlCompat.fromHtml(bodyText, HtmlCompat.FROM_HTML_MODE_LEGACY))
            body.visibility = View.VISIBLE
        }
        // Checked after the liveness block, so if both flags are set the authentication title and
        // centred layout win.
        if (isErrorAuthentication) {
            val title = findViewById<TextView>(R.id.passbase_something_wrong_text1)
            title.setText(R.string.faceChallengeRetryFailedTitle)
            title.gravity = Gravity.CENTER
            val body = findViewById<TextView>(R.id.passbase_something_wrong_text2)
            body.visibility = View.GONE
            val actionBtn = findViewById<View>(R.id.passbase_something_wrong_action)
            actionBtn.visibility = View.GONE
            // With the body and button hidden the user has no action here, so the whole flow is
            // closed through router after 3000 ms.
            Handler().postDelayed({ router.finish(false) }, 3000)
        }
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        // Not in use in this screen
    }

    override fun setCustomization() {
        APILog().addToFileLog("ErrorScreen setCustomization")
        Customizer.setCustomize(this)
    }

    override fun setGlobalLanguage(){
        Translate.setLocale(this,globalLanguage)
    }

    override fun onBackPressed() {
        APILog().addToFileLog("ErrorScreen onBackPressed called")
        // Mirrors the action button: with the finish flag the flow closes through router,
        // otherwise back just leaves this screen.
        if (finishFlag) {
            router.finish(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }


    companion object {
        private const val INTENT_KEY_ERROR_IS_FINISH = "INTENT_KEY_ERROR_IS_FINISH"
        private const val INTENT_KEY_ERROR_MGS = "INTENT_KEY_ERROR_MGS"
        const val TAG = "error"
        const val TAG_LIVENESS = "error_liveness"
        const val TAG_AUTHENTICATION = "error_authentication"

        /**
         * A null context starts nothing; the extras written here are the keys onCreate reads back.
         */
        fun showDefaultError(context: Context?, finishFlag: Boolean?, msg: String?) {
            val i = Intent(context, ErrorScreen::class.java)
            i.putExtra(INTENT_KEY_ERROR_IS_FINISH, finishFlag)
            i.putExtra(INTENT_KEY_ERROR_MGS, msg)
            context?.startActivity(i)
        }

        fun showLivenessError(context: Context?, finishFlag: Boolean?) {
            val i = Intent(context, ErrorScreen::class.java)
            i.putExtra(INTENT_KEY_ERROR_IS_FINISH, finishFlag)
            i.putExtra(TAG_LIVENESS, true)
            context?.startActivity(i)
        }

        fun showAuthenticationError(context: Context?, finishFlag: Boolean?) {
            val i = Intent(context, ErrorScreen::class.java)
            i.putExtra(INTENT_KEY_ERROR_IS_FINISH, finishFlag)
            i.putExtra(TAG_AUTHENTICATION, true)
            context?.startActivity(i)
        }
    }

    /**
     * Custom markers in the liveness subtitle string that showLivenessError swaps for HTML bold
     * tags.
     */
    private val BOLD_TAG = Pair("<bold>","</bold>")
}
