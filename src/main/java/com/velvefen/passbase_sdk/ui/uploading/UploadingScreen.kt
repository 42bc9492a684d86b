/*
 * Runs the upload screen. This activity shows which captured items will be sent and lets the user
 * open an info tip for each one. It also tracks a progress bar and offers upload, finish and back
 * buttons. onCreate builds an UploadingPresenter around this activity, and the UploadingView
 * overrides here are the hooks that presenter receives. Taps are forwarded to the presenter, which
 * handles uploading and finishing. Which rows appear is read from the shared router, apiData and
 * documents objects, not from the launching intent. canGoBack is the only state kept here, and it
 * links showUploading to onBackPressed.
 */
package com.velvefen.passbase_sdk.ui.uploading

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.extension.show
import com.velvefen.passbase_sdk.model.getName
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.Customizer

class UploadingScreen : AppCompatActivity(), UploadingView {

    companion object {
        const val TAG = "uploading"

        /**
         * A null context launches nothing. No extras are passed, so the screen takes everything
         * from shared objects such as apiData and router.
         */
        fun start(context: Context?) {
            context?.startActivity(Intent(context, UploadingScreen::class.java))
        }
    }
    /**
     * Becomes false as soon as the upload overlay is requested, and onBackPressed ignores presses
     * until showUploading(false) sets it back.
     */
    private var canGoBack = true
    private lateinit var presenter: UploadingPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter gets this activity as its view and gets the activity lifecycle before init
        // runs, so these three lines must stay in this order.
        presenter = UploadingPresenter(this)
        presenter.lifecycle = lifecycle
        presenter.init()
        setContentView(R.layout.activity_securely_data_transfer_passbase)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        // Hands this activity to the router through addActivityToFinishFlow.
        addActivityToFinishFlow()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so returning to the screen logs the start again, not only on
        // first creation.
        logStartScreen()
    }

    private fun logStartScreen() {
        APILog().logStartScreen(TAG)
    }

    override fun initScreen() {
        // Info buttons image2 through image6 map to tips 1 through 5, one off from their view ids;
        // for example, tapping image4 calls presenter.showTip(3).
        findViewById<View>(R.id.passbase_securely_data_transfer_image2).setOnClickListener {
            APILog().addToFileLog("UploadingScreen click on info button with index 1")
            presenter.showTip(1)
        }
        findViewById<View>(R.id.passbase_securely_data_transfer_image3).setOnClickListener {
            APILog().addToFileLog("UploadingScreen click on info button with index 2")
            presenter.showTip(2)
        }
        findViewById<View>(R.id.passbase_securely_data_transfer_image4).setOnClickListener {
            APILog().addToFileLog("UploadingScreen click on info button with index 3")
            presenter.showTip(3)
        }
        findViewById<View>(R.id.passbase_securely_data_transfer_image5).setOnClickListener {
            APILog().addToFileLog("UploadingScreen click on info button with index 4")
            presenter.showTip(4)
        }
        findViewById<View>(R.id.passbase_securely_data_transfer_image6).setOnClickListener {
            APILog().addToFileLog("UploadingScreen click on info button with index 5")
            presenter.showTip(5)
        }

        // Tapping the parent closes all open tips. This call passes 0L, while the other setOnClick
        // calls use the default argument.
        findViewById<View>(R.id.passbase_securely_data_transfer_parent).setOnClick(0L) {
            APILog().addToFileLog("UploadingScreen click on data transfer parent")
            hideTips()
        }
        findViewById<View>(R.id.passbase_securely_data_transfer_action).setOnClick {
            APILog().addToFileLog("UploadingScreen click on data transfer action")
            presenter.uploadData()
        }
        // Finish asks the presenter to finish, then clears any open tips.
        findViewById<View>(R.id.passbase_securely_data_transfer_finish).setOnClick {
            APILog().addToFileLog("UploadingScreen click on finish")
            presenter.finish()
            hideTips()
        }
        findViewById<View>(R.id.passbase_securely_data_transfer_back).setOnClick {
            APILog().addToFileLog("UploadingScreen click on back")
            onBackPressed()
        }

        // Shows the selected document's name, or hides the line when nothing is selected or no
        // name comes back; the show calls below run later on this same view.
        findViewById<TextView>(R.id.passbase_securely_data_transfer_text3).apply {
            apiData.selectedDoc?.name(this@UploadingScreen)?.let {
                text = it
            } ?: kotlin.run {
                visibility = View.GONE
            }
        }
        findViewById<TextView>(R.id.passbase_securely_data_transfer_text6).apply {
            // The name comes from the documents list for the id that apiData.getAddDocId()
            // returns.
            text = documents.getName(this@UploadingScreen, apiData.getAddDocId())
        }
        // Each label and its info button use the same router check, so they appear or disappear
        // together.
        findViewById<View>(R.id.passbase_securely_data_transfer_text2).show(router.checkVideoSelfieForUploadScreen())
        findViewById<View>(R.id.passbase_securely_data_transfer_image2).show(router.checkVideoSelfieForUploadScreen())
        findViewById<View>(R.id.passbase_securely_data_transfer_text3).show(router.checkMainDocumentForUploadScreen())
        findViewById<View>(R.id.passbase_securely_data_transfer_image3).show(router.checkMainDocumentForUploadScreen())
        findViewById<View>(R.id.passbase_securely_data_transfer_text6).show(router.checkAddDocumentForUploadScreen())
        findViewById<View>(R.id.passbase_securely_data_transfer_image6).show(router.checkAddDocumentForUploadScreen())

        this.openPassbaseLink(R.id.passbase_securely_data_transfer_title)
        router.showBackBtnOnScreen(this, R.id.passbase_securely_data_transfer_back)
    }

    /**
     * Both bounds may be null and are passed unchanged to setNewProgress.
     */
    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("UploadingScreen setProgressValue from $fromProgress to $toProgress")
        findViewById<ProgressBar>(R.id.passbase_securely_data_transfer_progress)
            .apply {
                setNewProgress(fromProgress, toProgress)
            }
    }

    override fun showTip(index: Int) {
        APILog().addToFileLog("UploadingScreen show tip $index")
        // Each index reveals its tip and image, and values outside 1..5 do nothing. Earlier tips
        // are not closed, so several can stay open until hideTips runs.
        when (index) {
            1 -> {
                findViewById<View>(R.id.passbase_securely_data_transfer_tip1).apply { visibility = View.VISIBLE }
                findViewById<View>(R.id.passbase_securely_data_transfer_img_1).apply { visibility = View.VISIBLE }
            }
            2 -> {
                findViewById<View>(R.id.passbase_securely_data_transfer_tip2).apply { visibility = View.VISIBLE }
                findViewById<View>(R.id.passbase_securely_data_transfer_img_2).apply { visibility = View.VISIBLE }
            }
            3 -> {
                findViewById<View>(R.id.passbase_securely_data_transfer_tip3).apply { visibility = View.VISIBLE }
                findViewById<View>(R.id.passbase_securely_data_transfer_img_3).apply { visibility = View.VISIBLE }
            }
            4 -> {
                findViewById<View>(R.id.passbase_securely_data_transfer_tip4).apply { visibility = View.VISIBLE }
                findViewById<View>(R.id.passbase_securely_data_transfer_img_4).apply { visibility = View.VISIBLE }
            }
            5 -> {
                findViewById<View>(R.id.passbase_securely_data_transfer_tip5).apply { visibility = View.VISIBLE }
                findViewById<View>(R.id.passbase_securely_data_transfer_img_5).apply { visibility = View.VISIBLE }
            }
        }
    }

    override fun hideTips() {
        APILog().addToFileLog("UploadingScreen hide tips")
        // Hides all five tips and their images, whichever ones were open.
        findViewById<View>(R.id.passbase_securely_data_transfer_tip1).apply { visibility = View.GONE }
        findViewById<View>(R.id.passbase_securely_data_transfer_tip2).apply { visibility = View.GONE }
        findViewById<View>(R.id.passbase_securely_data_transfer_tip3).apply { visibility = View.GONE }
        findViewById<View>(R.id.passbase_securely_data_transfer_tip4).apply { visibility = View.GONE }
        findViewById<View>(R.id.passbase_securely_data_transfer_tip5).apply { visibility = View.GONE }
        findViewById<View>(R.id.passbase_securely_data_transfer_img_1).apply { visibility = View.GONE }
        findViewById<View>(R.id.passbase_securely_data_transfer_img_2).apply { visibility = View.GONE }
        findViewById<View>(R.id.passbase_securely_data_transfer_img_3).apply { visibility = View.GONE }
        findViewById<View>(R.id.passbase_securely_data_transfer_img_4).apply { visibility = View.GONE }
        findViewById<View>(R.id.passbase_securely_data_transfer_img_5).apply { visibility = View.GONE }
    }

    override fun showUploading(show: Boolean) {
        // Back is blocked as soon as showing is requested and allowed again as soon as hiding is
        // requested, even before the delayed hide runs.
        canGoBack = !show
        APILog().addToFileLog("UploadingScreen showUploading $show")
        // Showing happens at once, but hiding waits 1000L; for example, showUploading(false) sets
        // canGoBack to true now, and router.hideUploadScreen runs only after the delay.
        val delay = if (show) 0L else 1000L
        delay(delay) {
            if (show) router.showUploadScreen(this, true)
            else router.hideUploadScreen()
        }
    }

    override fun setCustomization() {
        APILog().addToFileLog("UploadingScreen setCustomization")
        // Customizer is applied before the router starts its animation on the parent view.
        Customizer.setCustomize(this)
        router.showAnimationAfterStartAnimation(this, R.id.passbase_securely_data_transfer_parent)
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    override fun onBackPressed() {
        APILog().addToFileLog("UpdateScreen onBackPressed called")
        // Both the router check and canGoBack must pass. Otherwise the press is swallowed and even
        // the default back handling does not run.
        if (router.getTryOnBackPressed() && canGoBack) {
            // router.backStep receives this screen's TAG before the activity pops, and then the
            // reverse slide animation replaces the default one.
            router.backStep(TAG)
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }
}
