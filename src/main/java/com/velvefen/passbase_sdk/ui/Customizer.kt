/*
 * Sets up the SDK's shared UI state and styles each verification screen. firstUI stores the device
 * language and night mode in globalLanguage and globalTheme, creates the router, then asks
 * getFirstSettings for customization JSON. That callback can fire twice: once from the locally
 * stored copy and once from the API. Every answer with JSON updates apiCustomization and the
 * PassbaseButton styling, but only the API answer sets features and router steps. Screens then
 * call setCustomize, which applies the custom font to the screen's root layout and, in test mode,
 * relabels titles and turns some click handlers into no-ops.
 */
package com.velvefen.passbase_sdk.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.passbase_sdk.PassbaseButton
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.LocalDB
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.globalTheme
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Font
import com.velvefen.passbase_sdk.model.Theme
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.router.Router
import com.velvefen.passbase_sdk.ui.additional_document_verification.AdditionalDocumentVerificationScreen
import com.velvefen.passbase_sdk.ui.close_confirmation.CloseConfirmationScreen
import com.velvefen.passbase_sdk.ui.consent_screen.ConsentScreen
import com.velvefen.passbase_sdk.ui.country.CountryScreen
import com.velvefen.passbase_sdk.ui.email_screen.EmailScreen
import com.velvefen.passbase_sdk.ui.error.ErrorScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.identity_document_check.IdentityDocumentScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_email.ReAuthEmailScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_email_error.ReAuthPreEmailErrorScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_error.ReAuthErrorScreen
import com.velvefen.passbase_sdk.ui.start_screen.StartScreen
import com.velvefen.passbase_sdk.ui.uploading.UploadingScreen
import java.util.Calendar
import java.util.Locale

class Customizer {
    companion object {

        /**
         * Evaluated once when the companion loads; true whenever the build fingerprint contains
         * "generic".
         */
        private val isEmu = Build.FINGERPRINT.contains("generic")
        private var isTestMode = false

        fun isEmu(): Boolean = isEmu
        fun isTestMode(): Boolean = isTestMode
        fun setTestMode(value: Boolean) {
            // Emulators always run in test mode
            isTestMode = if (isEmu()) true else value
        }

        /**
         * The router must be created and given the context before getFirstSettings, because its
         * callback calls router.initSteps.
         */
        fun firstUI(context: Context) {

            globalLanguage = Locale.getDefault().language
            Translate.setLocale(context, globalLanguage)

            // Only the night bits of uiMode are compared; an undefined night mode falls to WHITE,
            // the same as NO.
            when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    globalTheme = Theme.DARK
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    globalTheme = Theme.WHITE
                }
                else -> {
                    globalTheme = Theme.WHITE
                }
            }

            router = Router()
            router.setContext(context)

            // isLocalData true means the cached copy: it restyles the UI but leaves features and
            // steps for the API answer. For example, an API reply with parsable steps but a failed
            // status still applies its customization, yet it calls initSteps(null).
            getFirstSettings(context, apiData.apiKey) { json, isCodeSuccess, isLocalData ->
                if (json != null) {
                    apiCustomization.setCustomizationData(json, context)
                    customizePassbaseButton()
                }
                if (!isLocalData) {
                    // json can be null here when the API reply had no parsable steps.
                    apiData.features = Parse.getFeatures(json)
                    if (!isCodeSuccess) router.initSteps(null) else router.initSteps(Parse.getSteps(json))
                }
            }
        }

        /**
         * Reports the local copy only if it exists and its steps parse; otherwise that source
         * stays silent. The API reply is always reported: with its JSON and status when steps
         * parse, else as (null, false, false). The caller therefore gets one or two callbacks.
         */
        fun getFirstSettings(
            context: Context,
            apiKey: String,
            onResult: (json: String?, isCodeSuccess: Boolean, isLocalData: Boolean) -> Unit
        ) {
            LocalDB(context).readFileForCustomization { json: String? ->
                json?.let {
                    val steps = Parse.getSteps(it)
                    steps?.let {
                        onResult(json, true, true)
                    }
                }
            }
            API().getFirstSettings(apiKey, API.ResponseLambda { json: String?, isCodeSuccess: Boolean, _: Int? ->
                Parse.getSteps(json)?.let {
                    // Stored so that a later local read can return this reply.
                    LocalDB(context).saveFileForCustomization(json)
                    onResult(json, isCodeSuccess, false)
                } ?: run {
                    onResult(null, false, false)
                }
            })
        }

        /**
         * Resets to the default colours first, so only values present in the current customization
         * are applied on top.
         */
        fun customizePassbaseButton() {
            PassbaseButton.onChangeColor(
                PassbaseButton.COLOR_BG,
                PassbaseButton.COLOR_TXT
            )

            // A custom button colour is always paired with white text.
            apiCustomization.buttonColor?.let { color ->
                PassbaseButton.onChangeColor(color, Color.WHITE)
            }

            apiCustomization.fontFamily?.let { typeface ->
                PassbaseButton.onChangeTypeface(typeface)
            }
        }

        /**
         * isRefresh true skips the slide transition; the font and demo mode are applied either
         * way.
         */
        fun setCustomize(activity: AppCompatActivity, isRefresh: Boolean = false) {
            this.setFont(activity, isRefresh)
            this.setDemoUIMode(activity)
        }

        private fun setFont(activity: AppCompatActivity, isRefresh: Boolean = false) {
            val cal = Calendar.getInstance()
            cal.timeInMillis = System.currentTimeMillis()
            cal[Calendar.HOUR_OF_DAY] = 0
            cal[Calendar.MINUTE] = 0
            cal[Calendar.SECOND] = 0
            cal[Calendar.MILLISECOND] = 0

            // overridePendingTransition only takes effect for the transition the activity is
            // starting or finishing at this point.
            if (!isRefresh) {
                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }

            val typeface = apiCustomization.fontFamily
            // Each screen type maps to the ID of its own root layout. Activities not listed here,
            // such as any other AppCompatActivity, get no font change.
            when (activity) {
                is StartScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_start_screen_parent), typeface)
                is AdditionalDocumentVerificationScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_scan_front_document_parent), typeface)
                is ConsentScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_prepare_verification_parent), typeface)
                is CountryScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_choose_country_parent), typeface)
                is EmailScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_enter_email_parent), typeface)
                is UploadingScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_securely_data_transfer_parent), typeface)
                is FinishScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_congrats_done_parent), typeface)
                is IdentityDocumentScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_select_document_parent), typeface)
                is LivenessScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_take_selfie_video_parent), typeface)
                is ErrorScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_something_wrong_parent), typeface)
                is CloseConfirmationScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_close_confirmation_parent), typeface)
                is ReAuthErrorScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_reauth_error_parent), typeface)
                is ReAuthPreEmailErrorScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_reauth_preemail_error_parent), typeface)
                is ReAuthEmailScreen -> Font.forLayout(activity.findViewById<ViewGroup>(R.id.passbase_include_email_parent), typeface)
            }
        }

        private fun setDemoUIMode(activity: AppCompatActivity) {
            // Outside test mode no title or button is altered.
            if (!isTestMode()) return

            val passbaseTitleId: Int?

            when {
                // Only the first matching branch applies. The ReAuth screens have no title entry,
                // so they fall to null and keep their titles.
                activity is StartScreen -> passbaseTitleId = R.id.passbase_start_screen_title
                activity is ConsentScreen -> passbaseTitleId = R.id.passbase_prepare_verification_title
                activity is EmailScreen -> passbaseTitleId = R.id.passbase_enter_email_title
                activity is LivenessScreen -> passbaseTitleId = R.id.passbase_take_selfie_video_title
                activity is CountryScreen -> passbaseTitleId = R.id.passbase_choose_country_title
                activity is IdentityDocumentScreen -> passbaseTitleId = R.id.passbase_select_document_title
                activity is AdditionalDocumentVerificationScreen -> passbaseTitleId = R.id.passbase_scan_front_document_title
                activity is CloseConfirmationScreen -> passbaseTitleId = R.id.passbase_close_confirmation_title
                activity is ErrorScreen -> passbaseTitleId = R.id.passbase_something_wrong_title
                activity is FinishScreen -> passbaseTitleId = R.id.passbase_congrats_done_title
                activity is UploadingScreen -> passbaseTitleId = R.id.passbase_securely_data_transfer_title
                else -> passbaseTitleId = null
            }

            passbaseTitleId?.let { titleId ->
                val titleView = activity.findViewById<TextView>(titleId)
                // The title is replaced by a fixed label, and its click handler is replaced with
                // an empty one.
                titleView.text = "DEMO UI MODE"
                titleView.setOnClick { }
            }

            val actionBtnId: Int?

            when {
                activity is LivenessScreen -> actionBtnId = R.id.passbase_take_selfie_video_action
                activity is IdentityDocumentScreen -> actionBtnId = R.id.passbase_select_document_action
                activity is AdditionalDocumentVerificationScreen -> actionBtnId = R.id.passbase_scan_front_document_action
                activity is UploadingScreen -> actionBtnId = R.id.passbase_securely_data_transfer_action
                // The finish screen has no action to silence; instead it sets a fixed access key.
                activity is FinishScreen -> {
                    apiData.identityAccessKey = "demo_ui_key"
                    actionBtnId = null
                }
                else -> actionBtnId = null
            }

            actionBtnId?.let {
                // Replaces the action's click handler with an empty one, so tapping it does
                // nothing in test mode.
                activity.findViewById<View>(actionBtnId).setOnClick { }
            }
        }
    }
}
