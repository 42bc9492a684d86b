/*
 * Shows one address document, picked from addDocuments by the first id in the launch intent's
 * string array, with its animation and a formatted title, and sends the user to the MicroblAddDoc
 * scan screen. onCreate builds the presenter, gives it this activity's lifecycle and calls init
 * before setContentView. The presenter's ON_CREATE handler then calls setProgressValue, initScreen
 * and setCustomization; those handlers run after onCreate returns, so the views they look up
 * already exist. The companion's finish lambda points at the newest instance until that instance
 * is destroyed. Back presses go through only when the router allows them.
 */
package com.velvefen.passbase_sdk.ui.address_verification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.addDocuments
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.openPassbaseLink
import com.velvefen.passbase_sdk.ui.setOnClick
import com.velvefen.passbase_sdk.ui.microblink.MicroblAddDoc

class AddressVerificationScreen : AppCompatActivity(),
    AddressVerificationView {

    companion object {
        const val TAG = "address_verification"
        const val TAG_ALT = "insurance_card_scan"

        private const val INTENT_KEY_ADDRESS_DOC =
            "INTENT_KEY_ADDRESS_DOC"

        /**
         * Finishes the latest created instance of this screen; does nothing until one is created.
         */
        var finish: () -> Unit = {}

        /**
         * Starts this screen
         * @param context context from which this screen starts
         */
        fun start(context: Context?, intentValue: Array<String>) {
            // A null context returns at once, so nothing is started.
            val intent = Intent(context ?: return, AddressVerificationScreen::class.java)
            // The caller's array is stored whole, but this screen only ever reads its first
            // element.
            intent.putExtra(INTENT_KEY_ADDRESS_DOC, intentValue)
            context?.startActivity(intent)
        }
    }

    private lateinit var presenter: AddressVerificationPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /*
         ************ Initializing relevant parameters for this screen **************
         */
        this.presenter = AddressVerificationPresenter(this)
        // The lifecycle must be set before init, because init registers its observer on whatever
        // lifecycle is held at that moment; a null lifecycle means no observer and no screen
        // setup.
        presenter.lifecycle = lifecycle
        presenter.init()

        setContentView(R.layout.activity_scan_front_document_passbase)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        // A newer instance overwrites this lambda, so the companion's finish closes only the most
        // recently created screen.
        finish = { this@AddressVerificationScreen.finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The companion's finish no longer holds this destroyed instance.
        finish = {}
    }

    override fun initScreen() {

        findViewById<View>(R.id.passbase_scan_front_document_action).setOnClick {
            presenter.goToNextScreen()
        }

        val docId = intent.getStringArrayExtra(INTENT_KEY_ADDRESS_DOC)?.get(0) ?: ""
        // The id is matched against each document's id, and the first match wins.
        val doc = addDocuments.firstOrNull { it.id == docId }

        // An unknown id closes the screen before the animation, title, finish, back and link views
        // are set up.
        if (doc == null) {
            finish()
            return
        }


        findViewById<LottieAnimationView>(R.id.passbase_scan_front_document_animation).apply {
            setAnimation(doc.iconResDropdown)
        }

        findViewById<ActionButton>(R.id.passbase_scan_front_document_action).apply {
            setOnClick { goToMicroblink() }
        }

        findViewById<TextView>(R.id.passbase_scan_front_document_text1).apply {
            // The title template takes two arguments: the front label and the document's name in
            // this activity's context.
            text = String.format(
                getString(R.string.passportVerificationExplanationTitle),
                getString(R.string.front),
                doc.name(this@AddressVerificationScreen)
            )
        }

        findViewById<View>(R.id.passbase_scan_front_document_finish).setOnClick {
            presenter.finish()
        }

        findViewById<View>(R.id.passbase_scan_front_document_back).setOnClick {
            onBackPressed()
        }

        openPassbaseLink(R.id.passbase_scan_front_document_title)
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        findViewById<ProgressBar>(R.id.passbase_scan_front_document_progress).setNewProgress(
            fromProgress,
            toProgress
        )
    }

    override fun setCustomization() {
        Customizer.setCustomize(this)
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }

    /**
     * Go to Microblink screen to scan the document given in the intent that started this Activity.
     * If the document is not found, "HEALTH_INSURANCE_CARD" is passed instead.
     */
    private fun goToMicroblink() {
        // The document is looked up again from the intent instead of being kept from initScreen.
        val docId = intent.getStringArrayExtra(INTENT_KEY_ADDRESS_DOC)?.get(0) ?: ""
        val doc = addDocuments.firstOrNull { it.id == docId }

        val intent = Intent(this, MicroblAddDoc::class.java)
        // Microblink gets the document id under the key "documentIndex".
        intent.putExtra("documentIndex", doc?.id ?: "HEALTH_INSURANCE_CARD")
        startActivity(intent)
    }

    override fun onBackPressed() {
        // When the router declines, the press is ignored: the screen stays open and no reverse
        // slide plays.
        if (router.getTryOnBackPressed()) {
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }
}
