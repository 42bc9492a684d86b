/*
 * Activity that asks, during re-authentication, whether the email held in apiData.email is
 * correct. Confirming, pressing back or entering a new email through ReAuthEmailScreen each finish
 * it with RESULT_OK to the caller of start, while the close icon calls router.closeConfirmation
 * instead. It follows the presenter pattern: init runs before setContentView, and view lookups
 * wait for the ON_CREATE observer.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_email_error

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_email.ReAuthEmailScreen

class ReAuthPreEmailErrorScreen : AppCompatActivity(), ReAuthPreEmailErrorView {

    companion object {
        const val TAG = "re_auth_error_email"

        fun start(activity: Activity) {
            // LivenessScreen.REQUEST_CODE, 1010, is also the code of the nested email request below.
            activity.startActivityForResult(
                Intent(activity, ReAuthPreEmailErrorScreen::class.java),
                LivenessScreen.REQUEST_CODE
            )
        }
    }

    private lateinit var presenter: ReAuthPreEmailErrorPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = ReAuthPreEmailErrorPresenter(this)
        presenter.lifecycle = lifecycle
        presenter.init()

        setContentView(R.layout.activity_re_auth_error_email_passbase)
        addActivityToFinishFlow()
    }

    override fun initScreen() {
        val textView = findViewById<TextView>(R.id.passbase_reauth_preemail_error_text1)
        // The {email} placeholder in the string resource is replaced with the current
        // apiData.email, and the text is left as is when the placeholder is absent.
        textView.text =
            getString(R.string.faceChallengeEmailTitle).replace("{email}", apiData.email)
        val actionBtn = findViewById<ActionButton>(R.id.passbase_reauth_preemail_error_action)
        actionBtn.setOnClick {
            setResult(Activity.RESULT_OK)
            finish()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
        val noBtn = findViewById<Button>(R.id.passbase_reauth_preemail_error_no)
        noBtn.setOnClick {
            // The email entry screen opens for a result, and its outcome is handled in
            // onActivityResult under the same code.
            startActivityForResult(
                Intent(this, ReAuthEmailScreen::class.java),
                1010
            )
        }
        val btnFinish = findViewById<ImageView>(R.id.passbase_reauth_preemail_error_finish)
        btnFinish.setOnClick {
            router.closeConfirmation()
        }
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {

    }

    override fun setCustomization() {
        Customizer.setCustomize(this)
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    override fun onBackPressed() {
        // Back also reports RESULT_OK, so the caller gets the same result as from the action
        // button.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a submitted email, which is RESULT_OK from ReAuthEmailScreen, closes this screen
        // and passes success on; a cancelled email entry leaves the user here to choose again.
        if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }


    }

}
