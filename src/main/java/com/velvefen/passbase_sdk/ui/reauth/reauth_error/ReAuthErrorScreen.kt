/*
 * Activity for the re-authentication error step, started for a result with the liveness screen's
 * request code. onCreate hands its lifecycle to a presenter, inflates the layout and registers
 * with the router; the presenter's ON_CREATE callback then calls initScreen and setCustomization.
 * The action button and the back key both finish with RESULT_OK, while the close icon defers to
 * the router's close confirmation.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_error

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen

class ReAuthErrorScreen : AppCompatActivity(), ReAuthErrorView {

    private lateinit var presenter: ReAuthErrorPresenter

    companion object {
        const val TAG = "re_auth_error"

        fun start(activity: Activity) {
            // The caller receives the result under LivenessScreen.REQUEST_CODE, not a code of its
            // own.
            activity.startActivityForResult(Intent(activity, ReAuthErrorScreen::class.java), LivenessScreen.REQUEST_CODE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lifecycle must be assigned before init, since init adds its observer only through
        // it.
        presenter = ReAuthErrorPresenter(this).apply {
            lifecycle = getLifecycle()
        }

        presenter.init()
        // ON_CREATE reaches observers after onCreate returns, so initScreen's view lookups run
        // after this layout is set.
        setContentView(R.layout.activity_re_auth_error_passbase)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        addActivityToFinishFlow()
    }

    override fun initScreen() {

        findViewById<ActionButton>(R.id.passbase_reauth_error_action).apply {
            setOnClick {
                setResult(Activity.RESULT_OK)
                // Goes through onBackPressed so the back animation plays.
                onBackPressed()
            }
        }

        findViewById<ImageView>(R.id.passbase_reauth_error_finish).apply {
            setOnClick { router.closeConfirmation() }
        }

        openPassbaseLink(R.id.passbase_reauth_error_title)

    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
    }


    override fun setCustomization() {
        Customizer.setCustomize(this)
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    /**
     * Android back button clicked
     */
    override fun onBackPressed() {
        // Also set here so a plain back-key press reports RESULT_OK as well.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    /**
     * Method to add activity to the router's list of activities to finish
     */
    override fun addActivityToFinishFlow() {
        router.addActivity(this@ReAuthErrorScreen)
    }

}
