/*
 * Extension helpers for the SDK's screens: a click handler that logs and opens a web page, a
 * dp-to-pixel conversion, a tag string for each screen class, and a readable name for the global
 * theme.
 */
package com.velvefen.passbase_sdk.extension

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalTheme
import com.velvefen.passbase_sdk.model.Theme
import com.velvefen.passbase_sdk.ui.consent_screen.ConsentScreen
import com.velvefen.passbase_sdk.ui.country.CountryScreen
import com.velvefen.passbase_sdk.ui.email_screen.EmailScreen
import com.velvefen.passbase_sdk.ui.error.ErrorScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.identity_document_check.IdentityDocumentScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.microblink.Microbl
import com.velvefen.passbase_sdk.ui.start_screen.StartScreen
import kotlin.math.roundToInt

/**
 * opens external link to the vendor website
 */
fun AppCompatActivity.openPassbaseLink(@IdRes id: Int) =
    this.findViewById<View>(id).setOnClick {
        APILog().addToFileLog("openPassbaseLink")
        // ACTION_VIEW with a web URI lets the system choose a browser to open the page.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"))
        startActivity(browserIntent)
    }

fun AppCompatActivity.dpToPx(dp: Int): Int {
    val r = this.resources
    // Multiplies by the display density and rounds to the nearest integer, e.g. 16 dp at density
    // 2.75 gives 44 px.
    return ((dp) * r.displayMetrics.density).roundToInt()
}

fun AppCompatActivity.getTag(): String {
    // The tag is chosen by the activity's runtime class, and any screen not listed gets "-".
    return when (this) {
        is StartScreen -> "screen_start"
        is LivenessScreen -> "screen_selfie"
        is Microbl -> "screen_scan"
        is ConsentScreen -> "screen_consent"
        is ErrorScreen -> "screen_error"
        is EmailScreen -> "screen_email"
        is IdentityDocumentScreen -> "screen_document"
        is FinishScreen -> "screen_finish"
        is CountryScreen -> "screen_country"
        else -> "-"
    }
}

fun AppCompatActivity.getCurrentThemeName(): String {
    // Only Theme.WHITE maps to "Light"; every other theme value is reported as "Dark".
    return if (globalTheme == Theme.WHITE) "Light" else "Dark"
}
