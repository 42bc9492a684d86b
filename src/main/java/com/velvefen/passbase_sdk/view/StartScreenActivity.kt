/*
 * Runs the start screen of a verification flow: it sets the locale, picks light or dark
 * animations, hides the content, and fades it in once an authentication request answers (at once
 * in test mode). A language picker rebuilt by initLanguageList restarts the activity with an
 * "isRefresh" extra when a language is chosen; on that pass content is not hidden and no request
 * is made. The action button may first sign up a prefilled email, then opens
 * PrepareYourVerification. The companion hooks only act once onCreate has assigned them, and each
 * new instance replaces them.
 */
package com.velvefen.passbase_sdk.view

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.API
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.Passbase
import com.velvefen.passbase_sdk.dpToPx
import java.util.Locale

class StartScreenActivity : AppCompatActivity() {

    private var startScreenTime: Long = 0
    /**
     * Kept so setEnableForActionBtn can re-enable the button from callbacks; null until init runs.
     */
    private var actionBtn: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView so strings in the inflated layout use the chosen language.
        API.setLocale(this, API.language)

        setContentView(R.layout.activity_start_screen_passbase)

        startScreenTime = System.currentTimeMillis()

        findViewById<LottieAnimationView>(R.id.passbase_start_screen_preview_animation).setAnimation(if (API.isWhiteThemeMode) R.raw.le_lock else R.raw.le_lock_dark)
        findViewById<LottieAnimationView>(R.id.passbase_start_screen_animation).setAnimation(if (API.isWhiteThemeMode) R.raw.le_start else R.raw.le_start_dark)

        // Must be read before preInit and init, since both branch on it.
        isRefresh = intent.getBooleanExtra("isRefresh", false)

        if (!isRefresh) {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        } else {
            overridePendingTransition(0, 0)
        }
        Handler().postDelayed({
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        }, 2000)

        API.setCustomizeUI(this, isRefresh)

        // These closures capture this instance, so outside callers act on whichever
        // StartScreenActivity last ran onCreate; tryChangeLang swallows any exception through
        // runCatching.
        tryFinish = {
            finish()
        }
        tryChangeLang = {
            kotlin.runCatching { initLanguageList(); preInit() }
        }

        // preInit hides content and starts the request before init wires listeners and builds the
        // language list.
        preInit()
        init()

        API.logError("screen_scan", API.LogErrorType.INFO)
        API.startTimeForActivity(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        API.finish(this)
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        API.updateTimeForActivity()
    }

    private fun init() {
        if (API.TEST_MODE) {
            findViewById<TextView>(R.id.passbase_start_screen_title).text = "DEMO UI MODE"
        } else {
            findViewById<TextView>(R.id.passbase_start_screen_title).setOnClickListener {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.verify-sdk.example"))
                )
            }
        }
        findViewById<View>(R.id.passbase_start_screen_finish).setOnClickListener {
            API.finish(this)
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
        actionBtn = findViewById<View>(R.id.passbase_start_screen_action).apply {
            setOnClickListener {
                // Disabled before the request so repeated taps cannot start duplicate sign-ups;
                // setEnableForActionBtn or goToNextView turns it back on.
                isEnabled = false
                checkIfEmailPrefilled()
            }
        }
        // Tapping the screen background calls initLanguageList(true), which only collapses the
        // list when it is open.
        findViewById<View>(R.id.passbase_start_screen_parent).setOnClickListener {
            initLanguageList(true)
        }
        initLanguageList()
    }

    /**
     * On refresh it hides the lock preview and leaves the other views as they are, since preInit
     * never hid them. Otherwise the preview fades out and seven views fade in with the same 1000
     * ms delay and 100 ms duration, so the two swap in one step.
     */
    private fun wellDoneAnimation() {
        if (isRefresh) {
            findViewById<LottieAnimationView>(R.id.passbase_start_screen_preview_animation).alpha =
                    0f
            return
        }
        val delay: Long = 1000
        val fadeDuration = 100L
        (findViewById<LottieAnimationView>(R.id.passbase_start_screen_preview_animation)).apply {
            animate().setDuration(fadeDuration).alpha(0f).setStartDelay(delay).start()
        }
        showView(R.id.passbase_start_screen_animation, delay, fadeDuration)
        showView(R.id.passbase_start_screen_finish, delay, fadeDuration)
        showView(R.id.passbase_start_screen_text1, delay, fadeDuration)
        showView(R.id.passbase_start_screen_text2, delay, fadeDuration)
        showView(R.id.passbase_start_screen_action, delay, fadeDuration)
        showView(R.id.passbase_start_screen_progress, delay, fadeDuration)
        showView(R.id.passbase_item_select_lang_main_parent, delay, fadeDuration)
    }

    private fun showView(resId: Int, delay: Long = 3600, fadeDuration: Long = 600) {
        try {
            findViewById<View>(resId).apply {
                // Alpha is reset first so the fade always starts from invisible; any failure, such
                // as a missing view, is logged instead of thrown.
                alpha = 0f
                animate().setDuration(fadeDuration).alpha(1f).setStartDelay(delay).start()
            }
        } catch (e: Exception) {
            API.logError(
                "$localClassName showView() Message: ${e.message}",
                API.LogErrorType.ERROR
            )
        }
    }

    /**
     * Only alpha changes, so the view still takes layout space and still receives touches.
     */
    private fun hideView(resId: Int) {
        try {
            findViewById<View>(resId).apply {
                alpha = 0f
            }
        } catch (e: Exception) {
            // the view may be absent from the layout
        }
    }

    private fun initLanguageList(closeDialog: Boolean = false) {
        // A fresh flag on each call; the click listener set below captures this copy, so after a
        // rebuild the list counts as closed.
        var isLangListOpen = false
        val onShowDialog: (show: Boolean) -> Unit = { isOpen ->
            isLangListOpen = isOpen
            val clHeight = dpToPx(320)
            val animationTime = 300L
            findViewById<View>(R.id.passbase_item_select_lang_open_arrow).animate().setDuration(
                animationTime
            ).alpha(if (isOpen) 0f else 1f).start()
            findViewById<View>(R.id.passbase_item_select_lang_scroll).let { view ->
                ValueAnimator.ofInt((if (isOpen) 0 else clHeight), (if (isOpen) clHeight else 0))
                    .apply {
                        duration = animationTime
                        addUpdateListener {
                            // The scroll view's height is animated between 0 and 320 dp over 300
                            // ms; the arrow, icon and text fade out while it is open and back in
                            // when it closes.
                            view.layoutParams.height = it.animatedValue as Int
                            view.requestLayout()
                        }
                    }.start()
            }
            findViewById<View>(R.id.passbase_item_select_lang_icon).animate().setDuration(
                animationTime
            ).alpha(if (isOpen) 0f else 1f).start()
            findViewById<View>(R.id.passbase_item_select_lang_txt).animate().setDuration(
                animationTime
            ).alpha(if (isOpen) 0f else 1f).start()
        }
        findViewById<View>(R.id.passbase_item_select_lang_parent).setOnClickListener {
            onShowDialog(!isLangListOpen)
        }
        // A non-zero height means the list is expanded; this path only collapses it and returns
        // without rebuilding.
        if (closeDialog && findViewById<View>(R.id.passbase_item_select_lang_scroll).layoutParams.height != 0) {
            onShowDialog(false)
            return
        }

        var languages = API.availableLanguages
        // On refresh the current API.language is matched, otherwise the device country in lower
        // case.
        val defaultCountry =
            if (isRefresh) API.language else Locale.getDefault().country.toLowerCase(
                Locale.getDefault()
            )
        var selectedPosition = 0
        // Every code in each entry's third element is checked and the last match wins;
        // API.language becomes that entry's first code. With codes ["de", "at"] at index 2 and
        // country "at", selectedPosition is 2 and API.language is "de"; with no match, index 0
        // stays and API.language is unchanged.
        languages.forEachIndexed { index, value ->
            value.third.forEach {
                if (defaultCountry == it) {
                    selectedPosition = index
                    API.language = value.third[0]
                }
            }
        }
        // move the selected language to the top of the list
        val selectedItem = languages[selectedPosition]
        // Moves the match to the front: [A, B, C] with B selected becomes [B, A, C]. An empty list
        // would throw here.
        languages.removeAt(selectedPosition)
        languages.add(0, selectedItem)
        selectedPosition = 0
        val langIcon: ImageView = findViewById(R.id.passbase_item_select_lang_icon)
        val langTxt: TextView = findViewById(R.id.passbase_item_select_lang_txt)
        // Stores the language, then restarts this activity with its own intent flagged isRefresh
        // and no transitions, so onCreate reruns in the new locale without waiting for
        // authentication again.
        val onSetLang: (position: Int) -> Unit = { position ->
            selectedPosition = position
            if (selectedPosition >= 0) {
                try {
                    langIcon.setImageResource(languages[selectedPosition].second)
                    langTxt.text = languages[selectedPosition].first
                    API.language = languages[selectedPosition].third[0]

                    overridePendingTransition(0, 0)
                    intent.putExtra("isRefresh", true)
                    finish()

                    overridePendingTransition(0, 0)
                    startActivity(intent)
                } catch (e: Exception) {
                    API.logError(
                        "$localClassName initLanguageList() Message: ${e.message}",
                        API.LogErrorType.ERROR
                    )
                }
            }
        }
        findViewById<View>(R.id.passbase_item_select_lang_parent).setOnClickListener {
            onShowDialog(!isLangListOpen)
        }
        val scrollView = findViewById<ScrollView>(R.id.passbase_item_select_lang_scroll)
        val parentLay = findViewById<LinearLayout>(R.id.passbase_item_select_lang_parent_list)
        parentLay.removeAllViews()
        val inflater: LayoutInflater =
            baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        try {
            // One row per language; each click handler keeps its index, collapses the list,
            // scrolls back to the top and applies the language.
            languages.indices.filter { true }.forEach { index ->
                val itemLay = inflater.inflate(R.layout.country_item_passbase, null)
                parentLay.addView(itemLay)
                val cImg = itemLay.findViewById<ImageView>(R.id.passbase_country_item_icon)
                val cName = itemLay.findViewById<TextView>(R.id.passbase_country_item_text)
                cName.setTextColor(if (API.themeMode == 0) API.getColorByView(9) else ContextCompat.getColor(this, R.color.passbase_header))
                cImg.setImageResource(languages[index].second)
                cName.text = languages[index].first
                itemLay.setOnClickListener {
                    onShowDialog(false)
                    scrollView.scrollTo(0, parentLay.top)
                    onSetLang(index)
                }
            }
        } catch (e: Exception) {
            API.logError(
                "$localClassName initLanguageList() Message: ${e.message}",
                API.LogErrorType.ERROR
            )
        }
        // After reordering, index 0 is the selected language, so the header shows it.
        langIcon.setImageResource(languages[selectedPosition].second)
        langTxt.text = languages[selectedPosition].first
    }

    /**
     * In the normal path the content stays hidden until createAuthentication calls back; the
     * callback's values are ignored, so the content is revealed whatever the result. The reveal is
     * posted to the UI thread because the callback's thread is not known here.
     */
    private fun preInit() {
        if (isRefresh) {
            wellDoneAnimation()
        } else {
            hideView(R.id.passbase_start_screen_animation)
            hideView(R.id.passbase_start_screen_finish)
            hideView(R.id.passbase_start_screen_text1)
            hideView(R.id.passbase_start_screen_text2)
            hideView(R.id.passbase_start_screen_action)
            hideView(R.id.passbase_start_screen_progress)
            hideView(R.id.passbase_item_select_lang_main_parent)
            if (API.TEST_MODE) {
                return wellDoneAnimation()
            }
            API.build.createAuthentication(
                Passbase.APIKEY,
                Passbase.additionalAttributes
            ) { _, _ ->
                runOnUiThread { wellDoneAnimation() }
            }
        }
    }

    /**
     * A sign-up runs only when the prefilled email and both keys are non-empty; otherwise, or in
     * test mode, the next screen opens with an empty step.
     */
    private fun checkIfEmailPrefilled() {
        if (API.TEST_MODE) {
            goToNextView()
            return
        }
        if (Passbase.PREFILLUSEREMAIL.isNotEmpty() && Passbase.APIKEY.isNotEmpty() && Passbase.AUTHKEY.isNotEmpty()) {
            API.build.signUpWithEmail(Passbase.APIKEY, Passbase.AUTHKEY, Passbase.PREFILLUSEREMAIL) { json, error ->
                val nextStep = API.checkResponse(json, "next_step")
                // A "next_step" value from the response is passed on; without it the button comes
                // back after the delay and the error is toasted.
                if (nextStep != null) {
                    goToNextView(nextStep)
                } else {
                    runOnUiThread {
                        setEnableForActionBtn(true)
                        Toast.makeText(this@StartScreenActivity, error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            goToNextView()
        }
    }

    /**
     * Enabling is delayed 1000 ms, which spaces out repeat taps; disabling is immediate.
     */
    private fun setEnableForActionBtn(enable: Boolean) {
        if (enable) {
            Handler().postDelayed(
                {
                    actionBtn?.isEnabled = true
                },
                1000
            )
        } else {
            actionBtn?.isEnabled = false
        }
    }

    /**
     * The step travels under PrepareYourVerification.isNeedSelfieVideoIntent, empty when no step
     * came from the server. The start is posted to the UI thread, so API.endTimeForActivity can
     * run before the new activity launches; the button is re-enabled so it works when the user
     * returns.
     */
    private fun goToNextView(step: String = "") {
        runOnUiThread {
            Intent(this, PrepareYourVerification::class.java).apply {
                putExtra(PrepareYourVerification.isNeedSelfieVideoIntent, step)
            }.apply {
                startActivity(this)
            }
            setEnableForActionBtn(true)
        }

        API.endTimeForActivity(this)
    }

    private fun goToCloseConfirmation() {
        runOnUiThread {
            Intent(
                this,
                CloseConfirmation::class.java
            ).apply {
            }.apply {
                startActivity(this)
            }
        }
    }

    companion object {
        /**
         * No-op defaults until onCreate assigns them.
         */
        internal var tryFinish: () -> Unit = {}

        internal var tryChangeLang: () -> Unit = {}
    }

    /**
     * Set from the intent in onCreate and read by preInit, wellDoneAnimation and initLanguageList.
     */
    private var isRefresh = false
}
