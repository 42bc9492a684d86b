/*
 * Android screen for the last step of a verification flow: it wires up the tip icons, buttons and
 * a short progress bar animation, then uploads the captured documents when the action button is
 * tapped. Upload runs as a chain. upload() trims back-side images, uploadMain sends the main
 * document through MicroblAPI, uploadAdd then sends the additional one, and only after both
 * succeed does the user reach the done screen. Any error callback opens the error screen instead
 * and stops the chain. The upload overlay is held in uploadLayout and attached to the window root
 * while it is shown. Document data is read from and cleared on the shared apiData and API objects.
 */
package com.velvefen.passbase_sdk.view.upload_screen

import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.API
import com.velvefen.passbase_sdk.CVibtation
import com.velvefen.passbase_sdk.CViewBackground
import com.velvefen.passbase_sdk.Passbase
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.microblink.MicroblAPI
import com.velvefen.passbase_sdk.setOnClick
import com.velvefen.passbase_sdk.view.ActionButton
import com.velvefen.passbase_sdk.view.CongratsDoneActivity
import com.velvefen.passbase_sdk.view.SomethingWrongActivity
import com.velvefen.passbase_sdk.view.TakeSelfieVideoActivity

class UploadingScreen : AppCompatActivity(), UploadingView {

    private var uploadLayout: View? = null

    private lateinit var presenter: UploadingPresenter

    companion object {
        // Replaced in onCreate so that other screens can close this one
        var tryFinish: (() -> Unit) = { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        API.setLocale(this, API.language)
        presenter = UploadingPresenter(this)
        presenter.lifecycle = lifecycle
        presenter.init()
        setContentView(R.layout.activity_securely_data_transfer_passbase)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        API.setCustomizeUI(this)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        // Each new instance overwrites this shared lambda, so calling it closes the most recently
        // created screen.
        tryFinish = { finish() }
    }

    override fun initScreen() {
        // Images 2 to 5 pass tip numbers 1 to 4 to the presenter. showTip below maps those same
        // numbers to the tip and image views, and tapping the parent hides them all again.
        findViewById<View>(R.id.passbase_securely_data_transfer_image2).setOnClickListener{
            presenter.showTip(1)
        }
        findViewById<View>(R.id.passbase_securely_data_transfer_image3).setOnClickListener{
            presenter.showTip(2)
        }
        findViewById<View>(R.id.passbase_securely_data_transfer_image4).setOnClickListener{
            presenter.showTip(3)
        }
        findViewById<View>(R.id.passbase_securely_data_transfer_image5).setOnClickListener{
            presenter.showTip(4)
        }
        findViewById<View>(R.id.passbase_securely_data_transfer_parent).setOnClick(action = {
            hideTips()
        })
        // The action button gives haptic feedback and then starts the whole upload chain.
        findViewById<View>(R.id.passbase_securely_data_transfer_action).setOnClick(action = {
            CVibtation(this).vibrate()
            upload()
        })
        findViewById<View>(R.id.passbase_securely_data_transfer_finish).setOnClick(action = {
            hideTips()
            API.finish(this, true)
        })
        // This checks the same flag as onBackPressed, so the back button does nothing until
        // TakeSelfieVideoActivity.tryBackAfterSelfie is true.
        findViewById<View>(R.id.passbase_securely_data_transfer_back).setOnClick(action = {
            if (TakeSelfieVideoActivity.tryBackAfterSelfie) {
                onBackPressed()
            }
        })
        val textViewTitle =
            findViewById<TextView>(R.id.passbase_securely_data_transfer_title)
        // In test mode the title only shows a demo label. Otherwise tapping the title opens a web
        // page in the browser.
        if (API.TEST_MODE) {
            textViewTitle.text = "DEMO UI MODE"
        } else {
            textViewTitle.setOnClickListener {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.id-verify.example"))
                startActivity(browserIntent)
            }
        }
        // The bar starts at 80 and waits 1000 ms. It then animates once to 90 over 600 ms.
        val progress = findViewById<ProgressBar>(R.id.passbase_securely_data_transfer_progress)
        progress.progress = 80
        val anim = ObjectAnimator.ofInt(progress, "progress", 90)
        anim.duration = 600
        anim.repeatCount = 0
        anim.startDelay = 1000
        anim.start()

        // The action button uses color index 2 from API, the same index used for the overlay's
        // progress button.
        CViewBackground(this).forButton(
            R.id.passbase_securely_data_transfer_action,
            API.getColorByView(2)
        )
    }

    override fun goToNextScreen() {
        startActivity(Intent(this, CongratsDoneActivity::class.java))
    }

    override fun goToErrorScreen() {
        startActivity(Intent(this, SomethingWrongActivity::class.java))
    }

    /**
     * Numbers outside 1 to 4 are ignored. Showing a tip does not hide the others, so several can
     * stay visible until hideTips runs.
     */
    override fun showTip(index: Int) {
        when(index) {
            1 -> {
                this.findViewById<View>(R.id.passbase_securely_data_transfer_tip1).visibility = View.VISIBLE
                this.findViewById<View>(R.id.passbase_securely_data_transfer_img_1).visibility = View.VISIBLE
            }
            2 -> {
                this.findViewById<View>(R.id.passbase_securely_data_transfer_tip2).visibility = View.VISIBLE
                this.findViewById<View>(R.id.passbase_securely_data_transfer_img_2).visibility = View.VISIBLE
            }
            3 -> {
                this.findViewById<View>(R.id.passbase_securely_data_transfer_tip3).visibility = View.VISIBLE
                this.findViewById<View>(R.id.passbase_securely_data_transfer_img_3).visibility = View.VISIBLE
            }
            4 -> {
                this.findViewById<View>(R.id.passbase_securely_data_transfer_tip4).visibility = View.VISIBLE
                this.findViewById<View>(R.id.passbase_securely_data_transfer_img_4).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides all four tip views and their matching images, whichever ones are currently shown.
     */
    override fun hideTips() {
        this.findViewById<View>(R.id.passbase_securely_data_transfer_tip1).visibility = View.GONE
        this.findViewById<View>(R.id.passbase_securely_data_transfer_tip2).visibility = View.GONE
        this.findViewById<View>(R.id.passbase_securely_data_transfer_tip3).visibility = View.GONE
        this.findViewById<View>(R.id.passbase_securely_data_transfer_tip4).visibility = View.GONE

        this.findViewById<View>(R.id.passbase_securely_data_transfer_img_1).visibility = View.GONE
        this.findViewById<View>(R.id.passbase_securely_data_transfer_img_2).visibility = View.GONE
        this.findViewById<View>(R.id.passbase_securely_data_transfer_img_3).visibility = View.GONE
        this.findViewById<View>(R.id.passbase_securely_data_transfer_img_4).visibility = View.GONE
    }

    /**
     * Both cases are posted to the calling thread's looper. Showing uses a 0 ms delay and hiding
     * waits 1000 ms, so the overlay stays on screen for at least a second after a hide request.
     */
    override fun showUploading(show: Boolean) {
        Handler().postDelayed({
            if (show) {
                showUploadScreen(this)
            } else {
                hideUploadDialog()
            }
        }, if (show) 0L else 1000L)
    }

    /**
     * Any earlier overlay is removed first, so at most one overlay is attached at a time. The
     * layout is added last to the window's root view, so it draws above the whole screen.
     */
    private fun showUploadScreen(context: AppCompatActivity) {
        hideUploadDialog()
        val rootView = context.findViewById<ViewGroup>(android.R.id.content).rootView
        if (rootView != null) {
            uploadLayout =
                LayoutInflater.from(context).inflate(R.layout.include_upload_animation, null)
            uploadLayout?.visibility = View.VISIBLE

            val uploadProgress = (uploadLayout as ViewGroup).findViewById<ActionButton>(
                R.id.passbase_fragment_upload_progress
            )
            uploadProgress.setColor(
                API.getColorByView(2),
                null,
                API.getColorByView(4),
                null
            )

            uploadLayout?.findViewById<View>(R.id.passbase_fragment_upload_animation)
                ?.setBackgroundColor(API.getColorByView(0))
            val uploadText = (uploadLayout as ViewGroup).findViewById<TextView>(R.id.passbase_fragment_upload_text)
            // Set visible explicitly because the overlay's text must show the percentage while
            // uploading.
            uploadText.visibility = View.VISIBLE
            // Each progress value is shown as a percentage, for example 42 shows as "42%". The
            // timer ticks on its own thread, so the text is set on the UI thread.
            LoadingProgress().init { progress -> runOnUiThread { uploadText.text = "$progress%" } }

            (rootView as ViewGroup).addView(uploadLayout)
        }
    }

    /**
     * The view is detached from whatever parent it was added to, and the field is cleared. A
     * second call then finds null and does nothing.
     */
    private fun hideUploadDialog() {
        uploadLayout?.visibility = View.GONE
        uploadLayout?.let { (it.parent as ViewGroup).removeView(it) }
        uploadLayout = null
    }

    /**
     * Back is blocked unless the flag allows it. When allowed, the reverse slide animation
     * replaces the default transition.
     */
    override fun onBackPressed() {
        if (TakeSelfieVideoActivity.tryBackAfterSelfie) {
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    /**
     * The overlay is requested before the upload starts, so it appears while the network calls
     * run.
     */
    private fun upload() {
        showUploading(true)
        // If the matching document type does not need a back side, any stored back image is
        // dropped and only the front is sent. If no document matches the id, the back image is
        // kept as is.
        val mainDoc = API.documents.firstOrNull { it.id == apiData.mainId }
        if (mainDoc != null) {
            if (!mainDoc.isNeedBackSide) apiData.mainBackBtm = null
        }
        val addDoc = API.addDocuments.firstOrNull { it.id == apiData.addId }
        if (addDoc != null) {
            if (!addDoc.isNeedBackSide) apiData.addBackBtm = null
        }
        // Nesting the callbacks makes the additional upload start only after the main one
        // succeeds. The done screen opens only after both succeed.
        uploadMain {
            uploadAdd {
                goToNextScreen()
            }
        }
    }

    /**
     * A null or empty mainId skips the network call and continues the chain at once. The final
     * MicroblAPI argument is false here and true in uploadAdd.
     */
    private fun uploadMain(callback: (() -> Unit)) {
        if (apiData.mainId.isNullOrEmpty()) {
            callback()
        } else {
            val api = MicroblAPI(
                this,
                Passbase.APIKEY,
                Passbase.AUTHKEY,
                apiData.mainMicroblinkJson,
                apiData.mainFrontBtm,
                apiData.mainBackBtm,
                apiData.mainId,
                false
            ) { _, errorJson ->
                if (errorJson != null) {
                    // The callback is not run on error, so uploadAdd and the done screen are never
                    // reached.
                    goToErrorScreen()
                } else {
                    callback()
                }
            }
            api.sendMicroblData()
        }
    }

    /**
     * Follows the same pattern as uploadMain with the add fields. A null or empty addId leads
     * straight to onSuccess.
     */
    fun uploadAdd(onSuccess: (() -> Unit)) {
        if (apiData.addId.isNullOrEmpty()) {
            onSuccess()
        } else {
            val api = MicroblAPI(
                this,
                Passbase.APIKEY,
                Passbase.AUTHKEY,
                apiData.addMicroblinkJson,
                apiData.addFrontBtm,
                apiData.addBackBtm,
                apiData.addId,
                true
            ) { _, errorJson ->
                if (errorJson != null) {
                    // On error, onSuccess is skipped and the user goes to the error screen instead
                    // of the done screen.
                    goToErrorScreen()
                } else {
                    onSuccess()
                }
            }
            api.sendMicroblData()
        }
    }

}
