/*
 * Lists the documents whose ids arrive in the start intent and that the shared documents list
 * marks as main, then opens the Microbl scanner for the one picked. setDocList builds one row per
 * document and picks the first one. selectDoc records the pick in selectedDoc and in the shared
 * apiData, dims the other rows, plays that document's animation and enables the continue button.
 * initScreen wires the continue button to presenter.removeMainDoc and the scanner launch. Back and
 * finish go through the shared router and the presenter.
 */
package com.velvefen.passbase_sdk.ui.identity_document_check

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.microblink.Microbl

/**
 * Lets the user pick one of the main documents the step accepts, then opens the scanner for it.
 * The first listed document starts out picked.
 */
internal class IdentityDocumentScreen : AppCompatActivity(), IdentityDocumentView {

    private lateinit var presenter: IdentityDocumentPresenter
    /**
     * Null until a row is picked. It stays null when no document matches, and the continue click
     * then does nothing.
     */
    private var selectedDoc: Document? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = IdentityDocumentPresenter(this)
        presenter.lifecycle = lifecycle
        presenter.init()
        setContentView(R.layout.activity_select_document_passbase)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        addActivityToFinishFlow()
    }

    override fun onStart() {
        super.onStart()
        APILog().logStartScreen(TAG)
    }

    override fun setDocList() {
        // A missing extra gives an empty array, so no rows are shown and the continue button is
        // disabled.
        val docTypes = intent.getStringArrayExtra(INTENT_KEY_DOC_TYPES) ?: arrayOf()
        APILog().addToFileLog("IdentityDocumentScreen setDocList docTypes: ${docTypes.joinToString()}")
        // Rows follow the order of the shared documents list, not the order of docTypes, and ids
        // with no main document are dropped. For example, docTypes [a, b] where only b is a main
        // document gives one row, b.
        val docs = documents.filter { it.isMainDoc && it.id in docTypes }
        val list = findViewById<LinearLayout>(R.id.passbase_select_document_list)
        // Clearing first means a repeated call rebuilds the rows instead of adding a second set.
        list.removeAllViews()
        val inflater = LayoutInflater.from(this)
        docs.forEach { doc ->
            val row = inflater.inflate(R.layout.country_item_passbase, list, false)
            // Documents have no flag-like icon, only an animation, so the row shows the name alone.
            row.findViewById<ImageView>(R.id.passbase_country_item_icon).visibility = View.GONE
            row.findViewById<TextView>(R.id.passbase_country_item_text).text = doc.name(this)
            // The id is kept as the tag so selectDoc can find this row again when it sets the
            // highlight.
            row.tag = doc.id
            row.setOnClickListener {
                APILog().addToFileLog("IdentityDocumentScreen click on document ${doc.id}")
                selectDoc(doc)
            }
            list.addView(row)
        }
        val first = docs.firstOrNull()
        // With no matching document nothing is picked, so selectedDoc stays null and the button is
        // disabled.
        if (first != null) {
            selectDoc(first)
        } else {
            findViewById<ActionButton>(R.id.passbase_select_document_action).setEnable(false)
        }
    }

    private fun selectDoc(doc: Document) {
        selectedDoc = doc
        // The pick is also written to the shared apiData, so it lives beyond this activity's own
        // field.
        apiData.selectedDoc = doc
        val list = findViewById<LinearLayout>(R.id.passbase_select_document_list)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // Rows are matched by their id tag. The picked row is fully opaque and every other row
            // is shown at half opacity.
            row.alpha = if (row.tag == doc.id) 1f else 0.5f
        }
        findViewById<LottieAnimationView>(R.id.passbase_select_document_animation).apply {
            setAnimation(doc.iconResDropdown)
            playAnimation()
        }
        // Re-enabled on each pick, which undoes the disabled state left by an empty list.
        findViewById<ActionButton>(R.id.passbase_select_document_action).setEnable(true)
    }

    override fun initScreen() {
        findViewById<ActionButton>(R.id.passbase_select_document_action).setOnClick {
            // A guard for a click with nothing picked; the button is normally disabled in that
            // case.
            val doc = selectedDoc ?: return@setOnClick
            APILog().addToFileLog("IdentityDocumentScreen click on continue with ${doc.id}")
            presenter.removeMainDoc()
            startActivity(Intent(this, Microbl::class.java).apply {
                // The scanner reads the document id under its own INTENT_KEY_DOC_ID key.
                putExtra(Microbl.INTENT_KEY_DOC_ID, doc.id)
            })
        }
        findViewById<View>(R.id.passbase_select_document_finish).setOnClick {
            APILog().addToFileLog("IdentityDocumentScreen click on finish")
            presenter.finish()
        }
        findViewById<View>(R.id.passbase_select_document_back).setOnClick {
            APILog().addToFileLog("IdentityDocumentScreen click on back")
            // Routing the back button through onBackPressed makes it pass the same router check as
            // the system back.
            onBackPressed()
        }
        openPassbaseLink(R.id.passbase_select_document_title)
        router.showBackBtnOnScreen(this, R.id.passbase_select_document_back)
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("IdentityDocumentScreen setProgressValue from $fromProgress to $toProgress")
        findViewById<ProgressBar>(R.id.passbase_select_document_progress).setNewProgress(fromProgress, toProgress)
    }

    override fun setCustomization() {
        APILog().addToFileLog("IdentityDocumentScreen setCustomization")
        Customizer.setCustomize(this)
        router.showAnimationAfterStartAnimation(this, R.id.passbase_select_document_parent)
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    override fun onBackPressed() {
        APILog().addToFileLog("IdentityDocumentScreen onBackPressed called")
        // The router decides whether going back is allowed. If it refuses, the press is swallowed
        // and the screen stays.
        if (router.getTryOnBackPressed()) {
            // The router is told that this step is being left before the activity finishes, and
            // the reverse slide replaces the default transition.
            router.backStep(TAG)
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }

    companion object {
        /**
         * This step name is used for screen logging and for router.backStep.
         */
        const val TAG = "identity_document_check"

        private const val INTENT_KEY_DOC_TYPES = "INTENT_KEY_DOC_TYPES"

        /**
         * docTypes are the document ids the step accepts. A null context starts nothing.
         */
        fun start(context: Context?, docTypes: Array<String>) {
            context?.startActivity(Intent(context, IdentityDocumentScreen::class.java).apply {
                // The ids travel as a string array extra, which setDocList reads back.
                putExtra(INTENT_KEY_DOC_TYPES, docTypes)
            })
        }
    }
}
