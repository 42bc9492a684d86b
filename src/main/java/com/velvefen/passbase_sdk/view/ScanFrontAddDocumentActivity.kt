/*
 * Shows the step that asks the user to scan the front side of an additional document, choosing a
 * light or dark Lottie animation by matching the id of API.dynamicAddDocument against the first
 * two entries of API.addDocuments. onCreate points the shared tryFinish callback at this instance,
 * reads documentIndex, then init wires the title, the progress bar animation, the action button,
 * the back and finish controls and the hint text. In test mode the action button goes straight to
 * CongratsDoneActivity; otherwise takePhoto opens MicroblAddDoc. onDestroy resets tryFinish to a
 * no-op, so the callback only ever reaches a live screen.
 */
package com.velvefen.passbase_sdk.view

import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.API
import com.velvefen.passbase_sdk.CVibtation
import com.velvefen.passbase_sdk.R

class ScanFrontAddDocumentActivity : AppCompatActivity() {

    private val cameraPermissionCode = 100
    private var documentIndex = 0
    /**
     * Read once when this instance is constructed, so a later change to API.dynamicAddDocument
     * does not reach this screen.
     */
    private val doc = API.dynamicAddDocument

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_front_document_passbase)
        API.setCustomizeUI(this)
        // Each new instance overwrites the shared callback, so it always closes the most recently
        // created scan screen.
        tryFinish = {
            finish()
        }
        // Falls back to 0 when the starting intent carries no such extra.
        documentIndex = intent.getIntExtra("documentIndex", 0)
        init()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    override fun onDestroy() {
        // Swapping in an empty lambda stops the companion from holding on to this destroyed
        // activity.
        tryFinish = {

        }
        super.onDestroy()
    }

    private fun init() {
        val title = findViewById<TextView>(R.id.passbase_scan_front_document_title)
        if (API.TEST_MODE) {
            title.text = "DEMO UI MODE"
        } else {
            title.setOnClickListener {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.verify-provider.example"))
                startActivity(browserIntent)
            }
        }

        val animation = findViewById<LottieAnimationView>(R.id.passbase_scan_front_document_animation)
        // Only the ids at positions 0 and 1 get their own animation; any other id uses the health
        // animation, the same as position 0.
        val imgRes = when (doc?.id) {
            API.addDocuments[0].id -> {
                if (API.isWhiteThemeMode()) R.raw.le_health_front else R.raw.le_health_front_dark
            }
            API.addDocuments[1].id -> {
                if (API.isWhiteThemeMode()) R.raw.le_proof_of_address_front else R.raw.le_proof_of_address_front_dark
            }
            else -> {
                if (API.isWhiteThemeMode()) R.raw.le_health_front else R.raw.le_health_front_dark
            }
        }
        animation.setAnimation(imgRes)
        val progress: ProgressBar = findViewById(R.id.passbase_scan_front_document_progress)
        // The bar starts at 70 and, after a 1000 ms delay, animates to 75 over 600 ms, playing
        // once with no repeats.
        progress.progress = 70
        val progressAnimator = ObjectAnimator.ofInt(progress,"progress",75)
            .apply {
                duration = 600
                repeatCount = 0
                startDelay = 1000
            }
        progressAnimator.start()

        val action = findViewById<ActionButton>(R.id.passbase_scan_front_document_action)
        action.setOnClick {
            CVibtation(this).vibrate()
            if (API.TEST_MODE) {
                // Test mode skips the capture step entirely.
                goToNextView()
            } else {
                takePhoto()
            }
        }

        val back = findViewById<View>(R.id.passbase_scan_front_document_back)
        back.setOnClickListener {
            finish()
            // Called after finish so the back slide replaces the default exit transition.
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }

        val finish = findViewById<View>(R.id.passbase_scan_front_document_finish)
        finish.setOnClickListener {
            // Unlike the back control, this hands closing the whole flow to API.finish rather than
            // closing only this screen.
            API.finish(this)
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }

        val text1 = findViewById<TextView>(R.id.passbase_scan_front_document_text1)
        val side = getString(R.string.passbase_side_front)
        val docName = doc?.nameType(this)
        val hintFormat = getString(R.string.passbase_scan_the_side_of_your_doc)
        // The format string takes the localized side name first and the document name second.
        text1.text = String.format(hintFormat, side, docName)
    }

    private fun takePhoto() {
        val intent = if (API.TEST_MODE) Intent(this, CongratsDoneActivity::class.java)
        else Intent(this, MicroblAddDoc::class.java)
        startActivity(intent)
    }

    private fun goToNextView() {
        val intent = Intent(this, CongratsDoneActivity::class.java)
        startActivity(intent)
    }

    companion object {
        // Closes the open screen from elsewhere; a no-op while none is shown
        internal var tryFinish = { }
    }
}
