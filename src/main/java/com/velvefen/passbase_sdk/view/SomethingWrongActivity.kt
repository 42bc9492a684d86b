/*
 * Shows an error screen that logs an info-level "screen_error" event and starts a timer for this
 * activity when it is created. The timer is ended when the user leaves: either through
 * onBackPressed, which ends and then updates it, or through closeSDK, which ends it and calls
 * API.finish. The INTENT_IS_CLOSE_BTN extra decides which of these two paths the action button
 * takes. The INTENT_ERROR_CODE extra picks the message: "402" and "410" map to string resources,
 * and other values are shown as raw text only when they are longer than three characters.
 */
package com.velvefen.passbase_sdk.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.API
import com.velvefen.passbase_sdk.CVibtation
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.setOnClick

internal class SomethingWrongActivity : AppCompatActivity() {

    private var isCloseBtn = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_something_wrong_passbase)
        API.setCustomizeUI(this)
        API.logError("screen_error", API.LogErrorType.INFO)
        API.startTimeForActivity(this)
        // Defaults to false, so without the extra the button keeps its layout label and acts as
        // back.
        isCloseBtn = intent.getBooleanExtra(INTENT_IS_CLOSE_BTN, false)
        init()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // These timing calls also run when the action button triggers back, because that path
        // calls this method.
        API.endTimeForActivity(this)
        API.updateTimeForActivity()
    }

    private fun init() {
        val title = findViewById<View>(R.id.passbase_something_wrong_title)
        title.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.verify-provider.example"))
            startActivity(browserIntent)
        }

        val action = findViewById<Button>(R.id.passbase_something_wrong_action)
        if (isCloseBtn) action.text = getString(R.string.passbase_close_txt)
        action.setOnClick {
            CVibtation(this).vibrate()
            if (isCloseBtn){
                closeSDK()
            }else{
                // Routing through onBackPressed lets the timing calls there run as well.
                this.onBackPressed()
            }
        }

        val image = findViewById<LottieAnimationView>(R.id.passbase_something_wrong_image)
        image.setAnimation(if (API.isWhiteThemeMode()) R.raw.le_error else R.raw.le_error_dark)

        intent.getStringExtra(INTENT_ERROR_CODE)?.let { errorMessageOrCode ->
            val txtView = findViewById<TextView>(R.id.passbase_something_wrong_text1)
            when (errorMessageOrCode) {
                "402" -> {
                    txtView.setText( R.string.passbase_response_error_402)
                }
                "410" -> {
                    txtView.setText( R.string.passbase_response_error_410)
                }
                else -> {
                    // Values of three characters or fewer, such as an unmapped "500", leave the
                    // layout's default text; longer values are shown as a message.
                    if (errorMessageOrCode.length>3) txtView.setText(errorMessageOrCode)
                }
            }
        }
    }

    private fun closeSDK() {
        // Ends timing before handing off to API.finish with false, then closes this screen;
        // updateTimeForActivity is not called on this path.
        API.endTimeForActivity(this)
        API.finish(this, false)
        finish()
    }

    companion object {
        /**
         * Extra keys read in onCreate and init; callers must put their values under exactly these
         * names.
         */
        internal const val INTENT_ERROR_CODE = "INTENT_ERROR_CODE"
        internal const val INTENT_IS_CLOSE_BTN = "INTENT_IS_CLOSE_BTN"
    }
}
