/*
 * Activity side of the start step. onCreate builds StartPresenter with this activity's lifecycle,
 * and the presenter drives the StartView callbacks below. Those callbacks wire the buttons, build
 * the language list and fade the texts in. The language list shares isLangListOpen with the open
 * and close animation. It reorders the global availableLanguages list and writes globalLanguage.
 * Picking a language restarts the activity with the isRefresh extra, and isRefresh then decides
 * which intro steps updateAllText, wellDoneAnimation and setCustomization skip.
 */
package com.velvefen.passbase_sdk.ui.start_screen

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.availableLanguages
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.globalTheme
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.dpToPx
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Theme
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.model.Vibtation
import com.velvefen.passbase_sdk.ui.Customizer

/**
 * Start step: an intro animation, then the start animation with the texts, a language list and the
 * start button. Picking a language relaunches the screen with "isRefresh", which skips the intro.
 */
class StartScreen : AppCompatActivity(), StartView {

    private lateinit var presenter: StartPresenter
    private var isRefresh = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True only when this screen relaunched itself after a language change. That relaunch
        // skips the slide-in and the intro animation.
        isRefresh = intent.getBooleanExtra("isRefresh", false)
        presenter = StartPresenter(this)
        // The lifecycle is assigned before init, so it is already in place when init runs.
        presenter.lifecycle = lifecycle
        presenter.init()
        setContentView(R.layout.activity_start_screen_passbase)

        // Any theme other than WHITE uses the dark Lottie files for both the preview and the start
        // animation.
        val isWhite = globalTheme == Theme.WHITE
        findViewById<LottieAnimationView>(R.id.passbase_start_screen_preview_animation)
            .setAnimation(if (isWhite) R.raw.le_lock else R.raw.le_lock_dark)
        findViewById<LottieAnimationView>(R.id.passbase_start_screen_animation)
            .setAnimation(if (isWhite) R.raw.le_start else R.raw.le_start_dark)

        addActivityToFinishFlow()
    }

    override fun onStart() {
        super.onStart()
        // This runs on every onStart, so returning to this screen from a later activity logs the
        // start screen again.
        APILog().logStartScreen(TAG)
    }

    override fun initScreen() {
        findViewById<View>(R.id.passbase_start_screen_finish).setOnClick {
            APILog().addToFileLog("StartScreen click on finish")
            presenter.finish()
        }
        findViewById<View>(R.id.passbase_start_screen_action).setOnClick {
            APILog().addToFileLog("StartScreen click on start")
            // The start button vibrates before the presenter moves on to the next view.
            Vibtation(this).vibrate()
            presenter.goToNextView()
        }
        findViewById<View>(R.id.passbase_start_screen_back).setOnClick {
            APILog().addToFileLog("StartScreen click on back")
            onBackPressed()
        }
        // A tap anywhere on the root view calls setLanguageList(true). That closes the list if it
        // is open or mid-animation, and otherwise rebuilds it closed.
        findViewById<View>(R.id.passbase_start_screen_parent).setOnClickListener {
            setLanguageList(true)
        }
        openPassbaseLink(R.id.passbase_start_screen_title)
        router.showBackBtnOnScreen(this, R.id.passbase_start_screen_back)
    }

    override fun showLanguageList() {
        onShowDialog(true)
    }

    override fun hideLanguageList() {
        onShowDialog(false)
    }

    /**
     * This holds the requested state and is set when an animation starts, not when it ends. The
     * header's toggle reads it to choose between opening and closing.
     */
    private var isLangListOpen = false

    /**
     * The scroll container's height is animated between 0 and clHeight, the value dpToPx gives for
     * 320, over 300 ms. The header arrow, icon and text fade out while the list is open and fade
     * back in when it closes.
     */
    private fun onShowDialog(isOpen: Boolean) {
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
                        // A change to layoutParams.height takes effect only after requestLayout,
                        // so both are done on every frame.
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

    /**
     * This rebuilds the language rows with the current language first and updates the header. When
     * closeDialog is true and the list has height, it only closes the list.
     */
    override fun setLanguageList(closeDialog: Boolean) {
        APILog().addToFileLog("StartScreen setLanguageList closeDialog: $closeDialog")
        // Each call replaces the header's previous click listener, so only one toggle is ever
        // attached.
        findViewById<View>(R.id.passbase_item_select_lang_parent).setOnClickListener {
            if (isLangListOpen) hideLanguageList() else showLanguageList()
        }
        // A nonzero height means the list is open or still animating. In that case the call only
        // closes it and leaves the rows as they are.
        if (closeDialog && findViewById<View>(R.id.passbase_item_select_lang_scroll).layoutParams.height != 0) {
            hideLanguageList()
            return
        }
        // From here the rows are rebuilt and the list counts as closed.
        isLangListOpen = false

        // This reorders the shared availableLanguages list in place. Each entry is (name, icon
        // resource, codes), and codes[0] is the value stored in globalLanguage.
        val languages: MutableList<Triple<String, Int, Array<String>>> = availableLanguages
        val defaultLanguage = globalLanguage
        // For example, with entries A (codes x, y) and B (code z) and globalLanguage y,
        // selectedPosition becomes 0 and globalLanguage becomes x.
        var selectedPosition = 0
        // The last entry whose codes contain the current language wins. With no match, index 0 is
        // kept and globalLanguage stays as it was.
        languages.forEachIndexed { index, value ->
            value.third.forEach {
                if (defaultLanguage == it) {
                    selectedPosition = index
                    globalLanguage = value.third[0]
                }
            }
        }
        // move the selected language to the top of the list
        val selectedItem = languages[selectedPosition]
        // The move changes the shared list itself, so the order persists into the relaunched
        // screen. For example, [A, B, C] with C selected becomes [C, A, B]. When index 0 is
        // selected, the list stays the same.
        languages.removeAt(selectedPosition)
        languages.add(0, selectedItem)
        selectedPosition = 0
        val langIcon: ImageView = findViewById(R.id.passbase_item_select_lang_icon)
        val langTxt: TextView = findViewById(R.id.passbase_item_select_lang_txt)
        // The row indices passed in are never negative. On success the header and globalLanguage
        // are updated and the activity restarts itself. Any exception is logged and not rethrown.
        val onSetLang: (position: Int) -> Unit = { position ->
            selectedPosition = position
            if (selectedPosition >= 0) {
                try {
                    langIcon.setImageResource(languages[selectedPosition].second)
                    langTxt.text = languages[selectedPosition].first
                    globalLanguage = languages[selectedPosition].third[0]

                    // Transitions are zeroed after finish and again after startActivity, so
                    // neither the closing screen nor the new one animates.
                    overridePendingTransition(0, 0)
                    // The extra is added to this activity's own intent, which is then started
                    // again, so the new instance reads isRefresh as true.
                    intent.putExtra("isRefresh", true)
                    finish()

                    overridePendingTransition(0, 0)
                    startActivity(intent)
                } catch (e: Exception) {
                    APILog().sendMessage(
                        "$localClassName initLanguageList() Message: ${e.message}",
                        APILog.APILogType.ERROR
                    )
                }
            }
        }
        val scrollView = findViewById<ScrollView>(R.id.passbase_item_select_lang_scroll)
        val parentLay = findViewById<LinearLayout>(R.id.passbase_item_select_lang_parent_list)
        // Old rows are removed first, so repeated calls do not duplicate the list.
        parentLay.removeAllViews()
        val inflater: LayoutInflater =
            baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        try {
            languages.indices.forEach { index ->
                val itemLay = inflater.inflate(R.layout.country_item_passbase, null)
                parentLay.addView(itemLay)
                val cImg = itemLay.findViewById<ImageView>(R.id.passbase_country_item_icon)
                val cName = itemLay.findViewById<TextView>(R.id.passbase_country_item_text)
                cImg.setImageResource(languages[index].second)
                cName.text = languages[index].first
                // Tapping the first row, the current language, also triggers a full relaunch.
                itemLay.setOnClickListener {
                    APILog().addToFileLog("StartScreen click on language item ${languages[index].first}")
                    hideLanguageList()
                    // This scrolls the list back to its start, so the next opening shows the
                    // current language first.
                    scrollView.scrollTo(0, parentLay.top)
                    onSetLang(index)
                }
            }
        } catch (e: Exception) {
            APILog().sendMessage(
                "$localClassName initLanguageList() Message: ${e.message}",
                APILog.APILogType.ERROR
            )
        }
        // After the reorder, index 0 is the current language, and the header shows it.
        langIcon.setImageResource(languages[selectedPosition].second)
        langTxt.text = languages[selectedPosition].first
    }

    /**
     * Shows the texts: at once after a language refresh, otherwise hidden first and faded in once
     * the intro animation is over.
     */
    override fun updateAllText() {
        if (!isRefresh) {
            // hideView only sets alpha to 0, so these views keep their space and can still take
            // clicks while invisible.
            hideView(R.id.passbase_start_screen_animation)
            hideView(R.id.passbase_start_screen_finish)
            hideView(R.id.passbase_start_screen_text1)
            hideView(R.id.passbase_start_screen_text2)
            hideView(R.id.passbase_start_screen_action)
            hideView(R.id.passbase_start_screen_progress)
            hideView(R.id.passbase_item_select_lang_main_parent)
        }
        wellDoneAnimation()
    }

    /**
     * On a first launch, the preview fades out from 1000 to 1100 ms while every hidden view fades
     * in over the same 100 ms, which gives a cross-fade.
     */
    private fun wellDoneAnimation() {
        // On a relaunch, only the preview is hidden. The other views were not hidden, so they
        // stay visible.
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

    /**
     * Alpha is set to 0 before the fade, so the fade always starts from invisible. A missing view
     * surfaces as an exception and is logged, not thrown.
     */
    private fun showView(resId: Int, delay: Long = 3600, fadeDuration: Long = 600) {
        try {
            findViewById<View>(resId).apply {
                alpha = 0f
                animate().setDuration(fadeDuration).alpha(1f).setStartDelay(delay).start()
            }
        } catch (e: Exception) {
            APILog().sendMessage(
                "$localClassName showView() Message: ${e.message}",
                APILog.APILogType.ERROR
            )
        }
    }

    /**
     * Unlike showView, this ignores a failure silently.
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

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("StartScreen setProgressValue from $fromProgress to $toProgress")
        findViewById<ProgressBar>(R.id.passbase_start_screen_progress).setNewProgress(fromProgress, toProgress)
    }

    override fun setCustomization() {
        APILog().addToFileLog("StartScreen setCustomization")
        // Customizer is told about the refresh. The router's post-start animation on the root view
        // runs only on a first launch, which matches the skipped intro.
        Customizer.setCustomize(this, isRefresh)
        if (!isRefresh) {
            router.showAnimationAfterStartAnimation(this, R.id.passbase_start_screen_parent)
        }
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    override fun onBackPressed() {
        APILog().addToFileLog("StartScreen onBackPressed called")
        // Back is ignored unless the router allows it. backStep runs with this screen's TAG before
        // the activity finishes, and then the slide-back transition plays.
        if (router.getTryOnBackPressed()) {
            router.backStep(TAG)
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }

    companion object {
        const val TAG = "start"

        /**
         * A null context does nothing. The intent carries no isRefresh extra, so the full intro
         * plays.
         */
        fun start(context: Context?) {
            context?.startActivity(Intent(context, StartScreen::class.java))
        }
    }
}
