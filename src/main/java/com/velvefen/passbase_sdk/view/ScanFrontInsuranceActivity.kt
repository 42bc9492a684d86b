/*
 * Runs the front-side scan step for an insurance card. It locates the "insurance_card" entry in
 * the dynamic document list, then sets up the title link, the GIF, the progress bar and the action
 * button. Pressing the action button opens ScanBackInsuranceActivity directly and passes the
 * document index. A photo path returned for request 1022 is uploaded behind an overlay. A
 * "success" status opens the back scan and records the step, while any other outcome opens
 * SomethingWrongActivity. The companion tryFinish lets outside code close this screen while an
 * instance is alive.
 */
package com.velvefen.passbase_sdk.view

import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.velvefen.passbase_sdk.API
import com.velvefen.passbase_sdk.CVibtation
import com.velvefen.passbase_sdk.Passbase
import com.velvefen.passbase_sdk.R
import org.json.JSONException
import org.json.JSONObject

class ScanFrontInsuranceActivity : AppCompatActivity() {

    companion object {
        /**
         * onCreate sets this to a lambda that finishes the newest instance, and onDestroy resets
         * it to a no-op. Because it lives in the companion, it refers to whichever instance was
         * created last.
         */
        var tryFinish : (() -> Unit) = {}
    }

    /**
     * This is the position of the insurance card in docList. ScanBackInsuranceActivity receives it
     * as the "documentIndex" extra.
     */
    var documentIndex = 0
    /**
     * Read once per instance, when the activity object is constructed and before onCreate runs.
     */
    private val docList = API.getDynamicDocument()
    private val cameraPermissionCode = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_front_document_passbase)
        API.setCustomizeUI(this)
        tryFinish =  {
            finish()
        }
        // indexOfFirst gives -1 when no entry has the id "insurance_card"; init() then names no
        // document, and the back scan gets the index as is.
        documentIndex = docList.indexOfFirst {
            it.id =="insurance_card"
        }
        init()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The reverse slide animation is applied after the default back handling has finished the
        // activity.
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    override fun onDestroy() {
        tryFinish =  {}
        super.onDestroy()
    }

    /**
     * Only request code 1022 is handled. A null intent, a missing "result" extra or an empty one
     * all leave the screen unchanged; any other value is uploaded as a file path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 1022){
            val result = data?.getStringExtra("result") ?: ""
            if (result.count() > 0) {
                uploadFrontPicDocument(result)
            }
        }
    }

    private fun init() {
        var view: View = findViewById(R.id.passbase_scan_front_document_title)
        view.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.identity-check.example"))
            startActivity(browserIntent)
        }
        var animationView: View = findViewById(R.id.passbase_scan_front_document_animation)
        Glide.with(this)
            .asGif()
            .load(
                if(API.checkWhiteThemeMode())R.raw.doc_insurance_card
                else R.raw.doc_insurance_card
            )
            .into(animationView as ImageView)

        view = findViewById(R.id.passbase_scan_front_document_progress)
        (view as ProgressBar).progress = 50
        val animation: ObjectAnimator =
            ObjectAnimator.ofInt(view, "progress", 60)
        animation.duration = 600
        animation.repeatCount = 0
        animation.startDelay = 1000
        animation.start()

        view =
            findViewById(R.id.passbase_scan_front_document_action)
        (view as ActionButton).setOnClick {
           CVibtation(this).vibrate()
            takePhoto()
        }

        view = findViewById(R.id.passbase_scan_front_document_back)
        view.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }

        val text: TextView = findViewById(R.id.passbase_scan_front_document_text1)
        // A space and the localized document name are appended to the text from the layout. When
        // the index is -1, getOrNull returns null, so only the space is added.
        text.text = text.text.toString().plus(" ").plus(
           docList.getOrNull(documentIndex)?.name(this) ?: ""
        )
    }

    private fun takePhoto() {
        goToNextView()
    }

    /**
     * The upload overlay is shown before the request starts. The callback reads the JSON response
     * and picks one of three paths: success, a known failure status, or an unusable response.
     */
    private fun uploadFrontPicDocument(pathToPhotoFile: String) {
        uploadAnimation(true)
        API.getBuild().recordAuthenticationDocumentPicFRONT(
            Passbase.APIKEY,
            Passbase.AUTHKEY,
            pathToPhotoFile,
            ({
                if (it != null) {
                    val jsonObject = JSONObject(it)
                    // opt returns null for a missing key, and the as? cast returns null for a
                    // non-string value. Both cases fall to the else branch, which reports the raw
                    // response.
                    val status = jsonObject.opt("status") as? String
                    if (status != null) {
                        // On success the back scan opens first, then the step is recorded in the
                        // background; any other status opens the error screen.
                        if (status == "success") {
                            goToNextView();
                            recordStepInBackend()
                        } else {
                            goToErrorScreen()
                        }
                    } else {
                        API.sendException("PrepareID : uploadFrontPicDocument : ${it}")
                        goToErrorScreen()
                    }
                } else {
                    API.sendException("PrepareID : uploadFrontPicDocument : ${it}")
                    goToErrorScreen()
                }
            })
        )
    }

    /**
     * This runs only after a successful upload, once the back scan has been started. A null or
     * empty response returns early, and a JSONException from parsing is caught inside the
     * callback.
     */
    private fun recordStepInBackend() {
        API.getBuild().checkAuthenticationDocumentPicFRONT(
            Passbase.APIKEY,
            Passbase.AUTHKEY,
            ({
                if (it == null || it.isEmpty()) {
                    return@checkAuthenticationDocumentPicFRONT
                }
                try {
                    val jsonObject = JSONObject(it)
                    jsonObject.getString("next_step")
                } catch (e: JSONException) {

                }
            })
        )
    }

    /**
     * The back button is hidden while the overlay is visible and shown again when the overlay
     * hides.
     */
    fun uploadAnimation(show: Boolean) {
        val uploadAnimationView: View =
            findViewById(R.id.passbase_scan_front_document_upload_animation)
        uploadAnimationView.visibility = if (show) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        // swallow clicks while the upload overlay is shown
        uploadAnimationView.setOnClickListener { }
        val backView: View = findViewById(R.id.passbase_scan_front_document_back)
        backView.visibility = if (show) {
            android.view.View.GONE
        } else {
            android.view.View.VISIBLE
        }
    }

    private fun dpToPx(dp: Int): Int {
        // For example, 16 dp at density 2.0 rounds to 32 px.
        return Math.round(dp * resources.displayMetrics.density)
    }

    private fun goToErrorScreen() {
        // runOnUiThread lets the upload callback call this method whatever thread it runs on.
        runOnUiThread {
            // The spinner is stopped and the upload overlay hidden 400 ms after the error screen is
            // started, which keeps the button loading during the transition.
            Handler().postDelayed({
                uploadAnimation(false)
                val actionButton: ActionButton =
                    findViewById(R.id.passbase_scan_front_document_action)
                actionButton.stopLoading()
            }, 400L)
            val intent = Intent(this, SomethingWrongActivity::class.java)
            startActivity(intent)
        }
    }

    private fun goToNextView() {
        runOnUiThread {
            // Inside runOnUiThread, Handler() binds to the main looper. The overlay hides 300 ms
            // after the back scan is launched, so it stays visible during the transition.
            Handler().postDelayed({
                uploadAnimation(false)
            }, 300L)

            val intent = Intent(this, ScanBackInsuranceActivity::class.java)
            // The back scan gets the same index, including -1 when no insurance card entry was
            // found.
            intent.putExtra("documentIndex", documentIndex)

            startActivity(intent)

        }
    }
}
