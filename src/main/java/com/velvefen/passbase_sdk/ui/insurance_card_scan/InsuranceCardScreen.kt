/*
 * Hosts the insurance-card step as an activity that implements the view and hands lifecycle and
 * button events to its presenter. onCreate wires the presenter before the layout is set. The
 * companion's finish lambda lets other code close the live instance until onDestroy clears it.
 */
package com.velvefen.passbase_sdk.ui.insurance_card_scan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.openPassbaseLink
import com.velvefen.passbase_sdk.ui.setOnClick

class InsuranceCardScreen : AppCompatActivity(), InsuranceCardView {

    private lateinit var presenter: InsuranceCardPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = InsuranceCardPresenter(this)
        presenter.lifecycle = lifecycle
        // The observer's ON_CREATE callback is dispatched only after onCreate returns, so
        // initScreen still finds the views inflated by setContentView below.
        presenter.init()
        setContentView(R.layout.activity_scan_front_document_passbase)
        this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        // Lets code that holds only the companion close this instance.
        finish = { this.finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The companion's finish no longer holds this destroyed instance.
        finish = {}
    }

    /**
     * The next and finish buttons delegate to the presenter, while back goes through onBackPressed
     * so it obeys the same router check.
     */
    override fun initScreen() {
        findViewById<View>(R.id.passbase_scan_front_document_action)
            .setOnClick { presenter.goToNextScreen() }

        findViewById<View>(R.id.passbase_scan_front_document_finish)
            .setOnClick { presenter.finish() }

        findViewById<View>(R.id.passbase_scan_front_document_back)
            .setOnClick { onBackPressed() }

        openPassbaseLink(R.id.passbase_scan_front_document_title)
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        findViewById<ProgressBar>(R.id.passbase_scan_front_document_progress).setNewProgress(
            fromProgress,
            toProgress,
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
     * Back navigation and its reverse slide run only when the router permits it; otherwise the
     * press is ignored.
     */
    override fun onBackPressed() {
        if (router.getTryOnBackPressed()) {
            super.onBackPressed()
            this.overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    companion object {
        var finish: () -> Unit = {}
        const val INTENT_KEY_INSURANCE_DOC = "INTENT_KEY_ADDRESS_DOC"

        /**
         * A null context returns before any intent is built; the string array travels under
         * INTENT_KEY_INSURANCE_DOC.
         */
        fun start(context: Context?, intentValue: Array<String>) {
            val intent = Intent(context ?: return, InsuranceCardScreen::class.java)
            intent.putExtra(INTENT_KEY_INSURANCE_DOC, intentValue)
            context?.startActivity(intent)
        }
    }

}
