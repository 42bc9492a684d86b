/*
 * Runs the consent step of a verification flow as an activity. It shows a checkbox that enables
 * the action button, consent text with terms and privacy links, and a language picker that expands
 * and collapses. onCreate reads the "isRefresh" extra, builds a ConsentPresenter with this
 * activity's lifecycle and calls presenter.init() before setting the layout; the ConsentView
 * overrides then fill in the views. The activity keeps the isRefresh flag across calls, while the
 * picker's open or closed state lives only inside a single setLanguageList call.
 */
package com.velvefen.passbase_sdk.ui.consent_screen

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.availableLanguages
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.dpToPx
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import kotlin.jvm.internal.Ref

class ConsentScreen : AppCompatActivity(), ConsentView {

    /**
     * Assigned in onCreate; any use before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var presenter: ConsentPresenter

    /**
     * Read from the launching intent in onCreate, and later decides whether setCustomization plays
     * the start animation.
     */
    private var isRefresh: Boolean = false
    /**
     * Placeholder pairs in the consent string resource; initScreen swaps each opening tag for an
     * anchor and each closing tag for CLOSE_TAG.
     */
    private val TERMS_TAG = Pair("<terms>", "</terms>")
    private val PRIVACY_TAG = Pair("<privacy>", "</privacy>")
    private val CLOSE_TAG = "</a>"
    private val ORGANIZATION_TAG = "{organization}"
    private val TERMS_URL = "<a href=\"https://docs.example/privacy-and-terms/\">"
    private val PRIVACY_URL =
        "<a href=\"https://docs.example/privacy-and-terms/privacy-policy-services/\">"

    companion object {
        /**
         * Names this screen in the start-screen log and in router.backStep.
         */
        const val TAG: String = "terms"

        /**
         * A null context makes this do nothing, because startActivity is reached through a safe
         * call.
         */
        fun start(context: Context?) {
            context?.startActivity(Intent(context, ConsentScreen::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isRefresh = intent.getBooleanExtra("isRefresh", false)
        presenter = ConsentPresenter(this)
        presenter.lifecycle = lifecycle
        presenter.init()
        setContentView(R.layout.activity_prepare_your_verifacation)
        if (!isRefresh) {
            overridePendingTransition(0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
        // Registers this activity with the router.
        addActivityToFinishFlow()
    }

    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    private fun logStartScreen() {
        APILog().logStartScreen(TAG)
    }

    /**
     * If closeDialog is true and the list is showing, this only collapses it. Otherwise it
     * rebuilds the whole picker and replaces the header click listener, so the open flag below
     * starts again at false.
     */
    override fun setLanguageList(closeDialog: Boolean) {
        val cAPILog = APILog()
        if (closeDialog) {
            cAPILog.addToFileLog("ConsentScreen close language list")
        } else {
            cAPILog.addToFileLog("ConsentScreen open language list")
        }
        var isLangListOpen = false

        // Opens or closes the list by animating the scroll view's height between 0 and dpToPx(320)
        // over 300 ms. At the same time it fades the arrow, icon and text to 0 when open and back
        // to 1 when closed.
        val onShowDialog = { showDialog: Boolean ->
            isLangListOpen = showDialog

            val duration = 300L

            val arrow = findViewById<View>(R.id.passbase_item_select_lang_open_arrow)
            arrow.animate()
                .setDuration(duration)
                .alpha(if (isLangListOpen) 0.0f else 1.0f)
                .start()

            val scroll = findViewById<View>(R.id.passbase_item_select_lang_scroll)
            val max = dpToPx(320)
            val animator = (if (isLangListOpen) ValueAnimator.ofInt(0, max) else ValueAnimator.ofInt(
                max,
                0
            )).apply {
                this.duration = duration
                this.addUpdateListener(
                    ScrollHeightListener(
                        scroll
                    )
                )
            }
            animator.start()

            val icon = findViewById<View>(R.id.passbase_item_select_lang_icon)
            icon.animate()
                .setDuration(duration)
                .alpha(if (isLangListOpen) 0.0f else 1.0f)
                .start()

            val txt = findViewById<View>(R.id.passbase_item_select_lang_txt)
            txt.animate()
                .setDuration(duration)
                .alpha(if (isLangListOpen) 0.0f else 1.0f)
                .start()
        }

        findViewById<View>(R.id.passbase_item_select_lang_parent).setOnClickListener {
            cAPILog.addToFileLog("ConsentScreen click on item select language parent")
            onShowDialog(!isLangListOpen)
        }

        // A non-zero height is how the code tells that the list is currently expanded.
        if (closeDialog && findViewById<View>(R.id.passbase_item_select_lang_scroll).layoutParams.height != 0) {
            onShowDialog(false)
            return
        }

        // In each entry, first is the display name, second is an image resource and third holds
        // language codes compared against globalLanguage.
        val cLanguageList: MutableList<Triple<String, Int, Array<String>>> = availableLanguages
        var currentLanguageIndex = Ref.IntRef()
        currentLanguageIndex.element = 0
        val cGlobalLanguage = globalLanguage
        // return@forEach only ends the current inner iteration, so scanning goes on and the last
        // matching entry wins. A match also resets globalLanguage to that entry's first code; with
        // no match the index stays 0. An empty list makes the lookup below throw
        // IndexOutOfBoundsException.
        cLanguageList.forEachIndexed { index, s ->
            s.third.forEach {
                if (cGlobalLanguage == it) {
                    currentLanguageIndex.element = index
                    globalLanguage = s.third[0]
                    return@forEach
                }
            }
        }
        // Move the current language to the top of the list
        val cMainLang = cLanguageList[currentLanguageIndex.element]
        // Example: with [A, B, C] and index 2, removeAt and add give [C, A, B], so the current
        // language is shown first.
        cLanguageList.removeAt(currentLanguageIndex.element)
        cLanguageList.add(0, cMainLang)
        currentLanguageIndex.element = 0
        val cIcon = findViewById<ImageView>(R.id.passbase_item_select_lang_icon)
        val cTxt = findViewById<TextView>(R.id.passbase_item_select_lang_txt)
        // Ref.IntRef is a mutable box, so OnSetLanguage and this method see the same index value.
        val onSetLang =
            OnSetLanguage(this, currentLanguageIndex, cIcon, cLanguageList, cTxt)
        val cScroll =
            findViewById<ScrollView>(R.id.passbase_item_select_lang_scroll)
        val parentLay =
            findViewById<LinearLayout>(R.id.passbase_item_select_lang_parent_list)
        // Clears rows from any earlier call so that rebuilding does not duplicate them.
        parentLay.removeAllViews()
        val inflater = baseContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        try {
            for (i in 0 until cLanguageList.size) {
                val itemLay = inflater.inflate(R.layout.country_item_passbase, null)
                parentLay.addView(itemLay)
                val cImg = itemLay.findViewById<ImageView>(R.id.passbase_country_item_icon)
                val cName = itemLay.findViewById<TextView>(R.id.passbase_country_item_text)
                cImg.setImageResource(cLanguageList[i].second)
                cName.text = cLanguageList[i].first
                // i is the row's position at build time, not its position after earlier clicks
                // have moved rows. Each click sets the language, collapses the list and moves the
                // row to the top. The scroll reset is posted so it runs after the reordered
                // layout.
                itemLay.setOnClickListener {
                    cAPILog.addToFileLog("ConsentScreen click on language item ${cLanguageList[i].first}")
                    onSetLang(i)
                    onShowDialog(false)
                    parentLay.removeView(it)
                    parentLay.addView(it, 0)
                    cScroll.post {
                        cScroll.scrollTo(0, 0)
                    }
                }
            }
        } catch (e: Exception) {
            cAPILog.sendMessage(
                "$localClassName initLanguageList() Message: ${e.message}",
                APILog.APILogType.ERROR
            )
        }
        // The header shows entry 0, which is the current language after the reordering.
        cIcon.setImageResource(cLanguageList[currentLanguageIndex.element].second)
        cTxt.text = cLanguageList[currentLanguageIndex.element].first
    }

    override fun initScreen() {
        val cCheck = findViewById<CheckBox>(R.id.passbase_prepare_verification_check)
        // The starting checked state comes from the "isCheck" extra and defaults to false.
        cCheck.isChecked = intent.getBooleanExtra("isCheck", false)
        cCheck.setOnClickListener {
            APILog().addToFileLog("ConsentScreen click on checkbox checked ${cCheck.isChecked}")
            presenter.setActionBtnEnable(cCheck.isChecked)
            if (cCheck.isChecked) {
                // The accept time is saved only when the box becomes checked, not when it is
                // unchecked.
                presenter.saveAcceptTime()
            }
        }
        // Syncs the button with the starting checkbox state, since the click listener runs only on
        // later taps.
        presenter.setActionBtnEnable(cCheck.isChecked)

        val cBtn = findViewById<View>(R.id.passbase_prepare_verification_action)
        cBtn.setOnClick(
            action = PrepareVerificationAction(
                this,
                cCheck
            )
        )

        val cTxt = findViewById<TextView>(R.id.passbase_prepare_verification_check_text)
        // Example: "<terms>Terms</terms>" becomes TERMS_URL + "Terms</a>". A null organization
        // name becomes an empty string.
        val consentText = this.getString(R.string.consentSecurityFooter)
            .replace(TERMS_TAG.first, TERMS_URL)
            .replace(TERMS_TAG.second, CLOSE_TAG)
            .replace(PRIVACY_TAG.first, PRIVACY_URL)
            .replace(PRIVACY_TAG.second, CLOSE_TAG)
            .replace(ORGANIZATION_TAG, apiData.organization ?: "")
            .plus("<br>")
        cTxt.text = HtmlCompat.fromHtml(
            consentText,
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // Needed so that the anchors produced by fromHtml respond to taps.
        cTxt.movementMethod = LinkMovementMethod.getInstance()
        // Tapping anywhere on the text also clicks the checkbox, so its listener updates the button
        // and saves the accept time.
        cTxt.setOnClick(
            0L,
            action = {
                APILog().addToFileLog("ConsentScreen click on prepare verification check")
                cCheck.performClick()
            }
        )

        val cFnish = findViewById<View>(R.id.passbase_prepare_verification_finish)
        cFnish.setOnClick(
            action = {
                APILog().addToFileLog("ConsentScreen click on finish")
                presenter.finish()
            }
        )

        val cBack = findViewById<View>(R.id.passbase_prepare_verification_back)
        cBack.setOnClick(
            action = {
                APILog().addToFileLog("ConsentScreen click on back")
                this@ConsentScreen.onBackPressed()
            }
        )

        val parentScreen = findViewById<View>(R.id.passbase_prepare_verification_parent)
        // Tapping the screen background asks setLanguageList to collapse an open language list.
        parentScreen.setOnClickListener {
            APILog().addToFileLog("ConsentScreen click on prepare verification parent")
            setLanguageList(true)
        }

        openPassbaseLink(R.id.passbase_prepare_verification_title)

        router.showBackBtnOnScreen(
            activity = this,
            res = R.id.passbase_prepare_verification_back
        )
    }

    override fun setActionBtnEnable(enable: Boolean) {
        // Enabling goes through ActionButton.setEnable instead of View.isEnabled.
        findViewById<ActionButton>(R.id.passbase_prepare_verification_action).setEnable(enable)
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("ConsentScreen set progress from $fromProgress to $toProgress")
        // Either bound may be null; both are passed unchanged to setNewProgress.
        findViewById<ProgressBar>(R.id.passbase_prepare_verification_progress).setNewProgress(
            fromProgress,
            toProgress
        )
    }

    override fun setCustomization() {
        APILog().addToFileLog("ConsentScreen setCustomization")
        // The start animation plays only on a first show, not on a refresh.
        Customizer.setCustomize(this, isRefresh)
        if (!isRefresh) {
            router.showAnimationAfterStartAnimation(
                activity = this,
                res = R.id.passbase_prepare_verification_parent
            )
        }
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(
            this,
            globalLanguage
        )
    }

    override fun onBackPressed() {
        APILog().addToFileLog("ConsentScreen onBackPressed called")
        // When the router refuses, back presses are ignored. Otherwise the router records the back
        // step before the activity finishes, and then the slide-back transition is set.
        if (router.getTryOnBackPressed()) {
            router.backStep(TAG)
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }
}
