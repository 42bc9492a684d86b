/*
 * Shows the screen that asks for the back of an insurance card, with a GIF matching the theme and
 * a progress bar that moves a step forward. The action button and a successful upload both open
 * the next screen, passing the index of the "insurance_card" entry. onCreate sets that index
 * before init reads it for the label. A photo path that comes back through onActivityResult is
 * uploaded. A "success" status moves on and then calls the back-side check, while a missing
 * response or status opens the error screen.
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
import org.json.JSONObject

class ScanBackInsuranceActivity : AppCompatActivity() {

    private val cameraPermissionCode = 100

    /**
     * Read once per activity instance; documentIndex is a position in this list.
     */
    private val docList = API.getDynamicDocument()
    /**
     * indexOfFirst returns -1 when no entry has the id, so getOrNull gives null and the label only
     * gets a trailing space.
     */
    private var documentIndex = 0

    private fun init() {

        val title = findViewById<View>(R.id.passbase_scan_back_document_title)
        title.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.idvendor.example"))
            startActivity(browserIntent)
        }

        val animationImage = findViewById<ImageView>(R.id.passbase_scan_back_document_animation)
        // checkWhiteThemeMode picks the light GIF; otherwise the dark one is used.
        val docImg = if(API.checkWhiteThemeMode()) R.raw.doc_insurance_card_back else R.raw.doc_insurance_card_dark_back
        Glide.with(this)
                .asGif()
                .load(docImg)
                .into(animationImage)

        val progress = findViewById<ProgressBar>(R.id.passbase_scan_back_document_progress)

        progress.progress = 60
        // The bar sits at 60, waits 1000 ms, then runs to 70 over 600 ms, so the user sees it move
        // one step after the screen appears.
        val progressAnimator = ObjectAnimator.ofInt(progress, "progress", 70).apply {
            duration = 600
            repeatCount = 0
            startDelay = 1000
        }
        progressAnimator.start()

        val actionButton = findViewById<ActionButton>(R.id.passbase_scan_back_document_action)
        actionButton.setOnClick {
            CVibtation(this).vibrate()
            takePhoto()
        }

        val back = findViewById<View>(R.id.passbase_scan_back_document_back)
        back.setOnClickListener {
            finish()
            // Called right after finish so the closing screen slides back instead of using the
            // default transition.
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }

        val text = findViewById<TextView>(R.id.passbase_scan_back_document_text1)
        // Appends to the text from the layout; for example "Scan the back of your" becomes "Scan
        // the back of your " plus the entry's localized name.
        text.text = "${text.text} ${docList.getOrNull(documentIndex)?.name(this) ?: ""}"
    }



    private fun takePhoto() {
        goToNextView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 1022 is handled, and a missing or empty "result" extra is ignored.
        if (requestCode == 1022) {
            val path = data?.getStringExtra("result") ?: ""
            if (path.count() > 0) {
                uploadBackPicDocument(path)
            }
        }
    }

    /**
     * The overlay stays up until the callback ends. A non-null status other than "success" only
     * hides the overlay and stays on this screen.
     */
    private fun uploadBackPicDocument(pathToPhotoFile: String) {
        uploadAnimation(true)
        API.build.recordAuthenticationDocumentPicBACK(Passbase.APIKEY, Passbase.AUTHKEY, pathToPhotoFile) { response ->
            if (response != null) {
                // JSONObject throws JSONException if the response text is not valid JSON.
                val resObject = JSONObject(response)
                val status = resObject.opt("status") as? String

                if (status != null) {
                    if (status == "success") {
                        goToNextView()
                        recordStepInBackend()
                    }

                } else {
                    API.sendException("PrepareBacksideID : uploadBackPicDocument : $response")
                    goToErrorScreen()
                }
            } else {
                API.sendException("PrepareBacksideID : uploadBackPicDocument : $response")

                goToErrorScreen()
            }
            // This runs after every branch, so the overlay and back button are restored whatever
            // the outcome.
            runOnUiThread {
                uploadAnimation(false)

            }
        }
    }

    internal fun recordStepInBackend() {
        API.build.checkAuthenticationDocumentPicBACK(Passbase.APIKEY, Passbase.AUTHKEY) { response ->
            if (response != null) {
                val resObject = JSONObject(response)
                val status = resObject.opt("status") as? String

                if (status != null) {
                    val record = status.equals("success")
                }
            }

        }


    }

    /**
     * While the overlay is shown, the back button is hidden so the screen can't be left
     * mid-upload.
     */
    internal fun uploadAnimation(show: Boolean) {
        val uploadVisibility = if (show) View.VISIBLE else View.GONE
        val upload_animation = findViewById<View>(R.id.passbase_scan_back_document_upload_animation)
        upload_animation.visibility = uploadVisibility
        // Swallows taps while the upload overlay is shown
        upload_animation.setOnClickListener { }

        val back = findViewById<View>(R.id.passbase_scan_back_document_back)
        back.visibility = if (show) View.GONE else View.VISIBLE

    }

    internal fun goToErrorScreen() {
        runOnUiThread {

            // The loading state on the action button is cleared 400 ms later, after the error
            // activity has been started.
            Handler().postDelayed({
                val actionButtonScan = findViewById<ActionButton>(R.id.passbase_scan_back_document_action)
                actionButtonScan.stopLoading()
            }, 400)

            val myIntent = Intent(this, SomethingWrongActivity::class.java)
            startActivity(myIntent)
        }

    }

    internal fun goToNextView() {
        runOnUiThread {

            // The overlay is hidden 300 ms later, so it stays visible while the next activity
            // starts opening.
            Handler().postDelayed({
                uploadAnimation(false)
            }, 300)

            val myIntent = Intent(this, SecurelyDataTransferActivity::class.java)
            // The next screen gets the position in docList, which is -1 if no entry matched.
            myIntent.putExtra("documentIndex", documentIndex)
            startActivity(myIntent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_back_document_passbase)
        API.setCustomizeUI(this)

        tryFinish = {
            finish()
        }

        // This must run before init, because init reads documentIndex to build the label.
        documentIndex = docList.indexOfFirst { it.id == "insurance_card" }

        init()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The closure is reset so that a later call from another screen does nothing instead of
        // reaching this destroyed instance.
        tryFinish = { }
    }

    companion object {
        // Lets other screens close this activity while it is alive
        var tryFinish: () -> Unit = {}
    }
}
