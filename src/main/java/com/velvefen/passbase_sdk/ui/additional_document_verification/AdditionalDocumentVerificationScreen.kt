/*
 * An activity shows one extra document, picked by the id in the first element of a string-array
 * extra, with its animation and title. The action button clears pending additional documents and
 * opens the Microbl scanner with that id. onCreate builds the presenter, hands it the lifecycle
 * and calls init before setting the layout. The presenter's ON_CREATE callback then calls
 * setProgressValue, initScreen and setCustomization on this activity. A missing id or an unknown
 * document closes the screen and moves the router to the next step.
 */
package com.velvefen.passbase_sdk.ui.additional_document_verification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.microblink.Microbl

class AdditionalDocumentVerificationScreen : AppCompatActivity(),
    AdditionalDocumentVerificationView {

    private lateinit var presenter: AdditionalDocumentVerificationPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = AdditionalDocumentVerificationPresenter(screenView = this)
        // This must come before init, which registers its observer on this lifecycle.
        presenter.lifecycle = lifecycle
        presenter.init()
        // AndroidX dispatches ON_CREATE after onCreate returns, so the layout is in place before
        // initScreen looks up its views.
        setContentView(R.layout.activity_scan_front_document_passbase)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        addActivityToFinishFlow()
    }

    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    private fun logStartScreen() {
        // This logs null when the extra is missing or empty.
        val resTag = intent.getStringArrayExtra(INTENT_KEY_ADDRESS_DOC)?.firstOrNull()
        APILog().logStartScreen(TAG, resTag)
    }

    override fun initScreen() {
        val docArray = intent.getStringArrayExtra(INTENT_KEY_ADDRESS_DOC)
        val docId = docArray?.firstOrNull()
        // The id counts as missing when there is no array, the array is empty or its first element
        // is null or "". For example, an extra of [""] takes this branch.
        if (docArray.isNullOrEmpty() || docId.isNullOrEmpty()) {
            APILog().addToFileLog("AdditionalDocumentVerificationScreen initScreen docArray is Empy or Null - $docArray")
            this@AdditionalDocumentVerificationScreen.finish()
            // The screen is finished before the router advances, so the flow skips this document
            // instead of showing an empty screen.
            router.nextStep()
            return
        }
        // The id is matched against the shared documents list. With duplicate ids, the first match
        // is used.
        val doc = documents.firstOrNull { it.id == docId }
        if (doc == null) {
            APILog().addToFileLog("AdditionalDocumentVerificationScreen initScreen doc not found - $doc")
            this@AdditionalDocumentVerificationScreen.finish()
            router.nextStep()
            return
        }
        findViewById<LottieAnimationView>(R.id.passbase_scan_front_document_animation).setAnimation(doc.iconResDropdown)
        findViewById<ActionButton>(R.id.passbase_scan_front_document_action).setOnClick {
            // Pending additional documents are cleared before the scanner opens for this one.
            presenter.removeAddDocs()
            goToMicroblink()
        }
        findViewById<TextView>(R.id.passbase_scan_front_document_text1).apply {
            // Without a title the text keeps its layout default
            Translate.getDocTitleString(doc.id, true)?.let { resId ->
                text = getString(resId)
            }
        }
        // The finish control asks the router for a close confirmation and does not finish this
        // activity directly.
        findViewById<View>(R.id.passbase_scan_front_document_finish).setOnClick { presenter.finish() }
        findViewById<View>(R.id.passbase_scan_front_document_back).setOnClick { onBackPressed() }
        openPassbaseLink(R.id.passbase_scan_front_document_title)
        router.showBackBtnOnScreen(
            this, R.id.passbase_scan_front_document_back
        )
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        findViewById<ProgressBar>(R.id.passbase_scan_front_document_progress).setNewProgress(
            fromProgress, toProgress
        )
    }

    override fun setCustomization() {
        Customizer.setCustomize(this)
        router.showAnimationAfterStartAnimation(
            this,
            R.id.passbase_scan_front_document_parent
        )
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(
            this,
            globalLanguage
        )
    }

    private fun goToMicroblink() {
        val docArray = intent.getStringArrayExtra(INTENT_KEY_ADDRESS_DOC)
        // This reads the same first element that initScreen checked. The button is wired only
        // after that check passed.
        val docId = docArray?.get(0)
        startActivity(Intent(this, Microbl::class.java).apply {
            putExtra(Microbl.INTENT_KEY_DOC_ID, docId)
        })
    }

    override fun onBackPressed() {
        // When the router declines, the press is ignored and the screen stays open.
        if (router.getTryOnBackPressed()) {
            // The router steps back under TAG before the activity is popped and the reverse slide
            // animation is applied.
            router.backStep(TAG)
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }

    companion object {
        const val TAG = "address_verification"
        const val TAG_ALT = "insurance_card_scan"

        /**
         * The key is private, so other classes pass the document array through start.
         */
        private const val INTENT_KEY_ADDRESS_DOC = "INTENT_KEY_ADDRESS_DOC"

        fun start(context: Context?, intentValue: Array<String>) {
            // A null context returns here without starting anything. The array's first element
            // must be the document id that initScreen looks up.
            val intent = Intent(context ?: return, AdditionalDocumentVerificationScreen::class.java).apply {
                putExtra(INTENT_KEY_ADDRESS_DOC, intentValue)
            }
            context?.startActivity(intent)
        }
    }
}
