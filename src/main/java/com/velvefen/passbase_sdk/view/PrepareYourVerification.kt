/*
 * Runs the consent step of the verification flow. The user must tick a checkbox before the action
 * button turns on and moves on to the next step. A collapsible language picker sits on the same
 * screen. When a language is chosen, the activity finishes and restarts itself with its own
 * intent, adding extras that mark the restart and keep the checkbox state. That way the layout is
 * rebuilt under the new locale without slide animations. The companion object holds the extra key
 * read when routing onward and a tryFinish callback that each onCreate points at the newest
 * instance.
 */
package com.velvefen.passbase_sdk.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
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
import androidx.core.content.ContextCompat

import com.velvefen.passbase_sdk.API
import com.velvefen.passbase_sdk.CVibtation
import com.velvefen.passbase_sdk.Passbase
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.dpToPx
import com.velvefen.passbase_sdk.setOnClick

class PrepareYourVerification : AppCompatActivity() {
    private var isRefresh = false
    private lateinit var checkBox: CheckBox
    private lateinit var actionButton: ActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        API.setLocale(this, API.language)
        setContentView(R.layout.activity_prepare_your_verifacation)
        // True only when this screen relaunched itself from the language picker. It suppresses the
        // slide-in transition and the progress animation.
        isRefresh = intent.getBooleanExtra("isRefresh", false)

        API.log("LANG!! ${API.language}")

        if (isRefresh) {
            overridePendingTransition(0, 0)
        } else {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        }

        API.setCustomizeUI(this, isRefresh)
        // Stored in the companion, so it is overwritten on every onCreate and finishes the most
        // recently created instance.
        tryFinish = {
            finish()
        }
        init()

        API.logError("screen_consent", API.LogErrorType.INFO)
        API.startTimeForActivity(this)
    }

    /**
     * A back press plays the reverse slide and updates the activity timer started in onCreate.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        API.updateTimeForActivity()
    }

    /**
     * Init
     */
    private fun init() {
       actionButton = findViewById(R.id.passbase_prepare_verification_action)
        // Clicks are ignored unless the box is checked. This backs up the disabled state set
        // below.
        actionButton.setOnClickListener {
            if (checkBox.isChecked) {
                CVibtation(this).vibrate()
                goToNextView()
            }
        }
        actionButton.setEnable(false)

        // The change listener is attached before the checkbox is restored from the extras. A
        // restored true value is a real change from the default false, so it fires the listener
        // and enables the button.
        checkBox = findViewById(R.id.passbase_prepare_verification_check)
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            actionButton.setEnable(isChecked)
        }
        checkBox.isChecked = intent.getBooleanExtra("checkBox", false)

        val checkText = findViewById<TextView>(R.id.passbase_prepare_verification_check_text)
        checkText.setText(R.string.passbase_yes_please_start_by_verifying_my_identity_i_have_read_the_privacy_policy_and_terms_and_conditions_and_agree_to_them)
        checkText.movementMethod = LinkMovementMethod.getInstance()


        // Tapping the consent text toggles the box, and the button follows through the change
        // listener. LinkMovementMethod keeps the links in the text clickable.
        checkText.setOnClick(0L) {
            checkBox.isChecked = !checkBox.isChecked
        }

        findViewById<View>(R.id.passbase_prepare_verification_back).setOnClickListener {
            finish()
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
        // Back closes only this screen, while this control hands closing over to API.finish.
        findViewById<View>(R.id.passbase_prepare_verification_finish).setOnClickListener {
            API.finish(this)
            overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        }
        // A tap on the screen background calls initLanguageList(true). That collapses the picker
        // if it has any height, and otherwise rebuilds it.
        findViewById<View>(R.id.passbase_prepare_verification_parent).setOnClickListener {
            initLanguageList(true)
        }

        // On first entry the bar starts at 10 and animates to 20 over 600 ms after a 1000 ms
        // delay. On a refresh it is set straight to 20, so the animation does not replay after a
        // language change.
        val progress: ProgressBar = findViewById(R.id.passbase_prepare_verification_progress)
        if (isRefresh)
            progress.progress = 20
        else{
            progress.progress = 10
            val progressAnimator = ObjectAnimator.ofInt(progress, "progress", 20)
            progressAnimator.duration = 600
            progressAnimator.repeatCount = 0
            progressAnimator.startDelay = 1000
            progressAnimator.start()
        }
        initLanguageList()
    }

    /**
     * Builds the language picker, or collapses it when closeDialog is set and the list has height.
     * isLangListOpen is local to each call and captured by that call's closures. Each call starts
     * it at false and rebinds the header click listener.
     */
    private fun initLanguageList(closeDialog: Boolean = false) {
        var isLangListOpen = false
        val onShowDialog: (isOpen: Boolean) -> Unit = { isOpen ->
            isLangListOpen = isOpen
            val animationTime = 300L


            //Arrow
            findViewById<View>(R.id.passbase_item_select_lang_open_arrow).animate().setDuration(animationTime).alpha(if(isOpen) 0F else 1f).start()

            val scroll = findViewById<View>(R.id.passbase_item_select_lang_scroll)
            // Animates the list height between collapsed and expanded
            if (isOpen) {
                // Each frame writes the animated pixel height into the layout params and requests
                // a layout. The list grows from 0 to 320 dp in 300 ms, and the branch below
                // reverses this.
                val va = ValueAnimator.ofInt(0, dpToPx(this,320))
                va.duration = animationTime
                val listener = ValueAnimator.AnimatorUpdateListener { animator ->
                    scroll.layoutParams.height = animator.animatedValue as Int
                    scroll.requestLayout()
                }
                va.addUpdateListener(listener)
                va.start()
            } else {
                val va = ValueAnimator.ofInt(dpToPx(this,320), 0)
                va.duration = animationTime
                val listener = ValueAnimator.AnimatorUpdateListener { animator ->
                    scroll.layoutParams.height = animator.animatedValue as Int
                    scroll.requestLayout()
                }
                va.addUpdateListener(listener)
                va.start()
            }

            //Icon view
            findViewById<View>(R.id.passbase_item_select_lang_icon).animate().setDuration(animationTime).alpha(if(isOpen) 0F else 1f).start()

            //Text view
            findViewById<View>(R.id.passbase_item_select_lang_txt).animate().setDuration(animationTime).alpha(if(isOpen) 0F else 1f).start()

        }
        findViewById<View>(R.id.passbase_item_select_lang_parent).setOnClickListener { onShowDialog(!isLangListOpen) }
        // A nonzero height means the list is open or mid-animation. It is then collapsed and the
        // method returns without rebuilding. At height 0 the call falls through and rebuilds the
        // rows.
        if (closeDialog && findViewById<View>(R.id.passbase_item_select_lang_scroll).layoutParams.height != 0){
            onShowDialog(false)
            return
        }

        val languages = API.availableLanguages
        val currentLocale = API.language
        var currentLanguageIndex = 0
        // Each entry is a Triple of display name, image resource and locale codes. If the current
        // locale matches any code of an entry, that entry's index is kept and API.language is set
        // to its first code. With no match the index stays 0.
        languages.forEachIndexed { index, item ->
            item.third.forEach { lang ->
                if (currentLocale == lang) {
                    currentLanguageIndex = index
                    API.language = item.third[0]
                }
            }
        }
        val item = languages[currentLanguageIndex]
        // Reorders the returned list in place so the current language is first. For example, a
        // match at index 3 moves that entry to index 0 and shifts entries 0 to 2 down by one.
        languages.removeAt(currentLanguageIndex)
        languages.add(0, item)
        currentLanguageIndex = 0

        val langIconView = findViewById<ImageView>(R.id.passbase_item_select_lang_icon)
        val langTxtView = findViewById<TextView>(R.id.passbase_item_select_lang_txt)
        // Indexes refer to the reordered list. A valid index updates the header and API.language,
        // then relaunches this activity with zero-length transitions. The isRefresh and checkBox
        // extras carry state into the new instance. Any exception is logged and the current screen
        // stays.
        val onSetLang: (index: Int) -> Unit = {
            currentLanguageIndex = it
            if (currentLanguageIndex >= 0) {
                try {
                    langIconView.setImageResource(languages[currentLanguageIndex].second)
                    langTxtView.text = languages[currentLanguageIndex].first
                    API.language = languages[currentLanguageIndex].third[0]
                    StartScreenActivity.tryChangeLang()
                    overridePendingTransition(0, 0)
                    intent.putExtra("isRefresh", true)
                    intent.putExtra("checkBox", checkBox.isChecked)
                    finish()
                    overridePendingTransition(0, 0)
                    startActivity(intent)
                } catch (e: Exception) {
                    API.logError(localClassName + " initLanguageList() Message: " + e.message, API.LogErrorType.ERROR)
                }
            }
        }
        findViewById<View>(R.id.passbase_item_select_lang_parent)
            .setOnClickListener { onShowDialog(!isLangListOpen) }

        val scroll = findViewById<ScrollView>(R.id.passbase_item_select_lang_scroll)
        val parentLay = findViewById<LinearLayout>(R.id.passbase_item_select_lang_parent_list)
        // Clears rows from an earlier call so repeated calls do not duplicate entries.
        parentLay.removeAllViews()
        val inflater =
            baseContext.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        try {
            for (i in 0 until languages.size) {
                val itemLay = inflater.inflate(R.layout.country_item_passbase, null)
                parentLay.addView(itemLay)

                val cImg: ImageView =
                    itemLay.findViewById<View>(R.id.passbase_country_item_icon) as ImageView
                val cName: TextView =
                    itemLay.findViewById<View>(R.id.passbase_country_item_text) as TextView
                // In themeMode 0 the text colour comes from API.getColorByView. In any other mode
                // it uses the passbase_header colour resource.
                cName.setTextColor(if(API.themeMode == 0) API.getColorByView(9) else ContextCompat.getColor(this, R.color.passbase_header))
                cImg.setImageResource(languages[i].second)
                cName.text = languages[i].first
                // Selecting a row relaunches the screen through onSetLang. It then collapses the
                // list and scrolls back to its top.
                itemLay.setOnClickListener {
                    onSetLang(i)
                    onShowDialog(false)
                    scroll.scrollTo(0, parentLay.top)
                }
            }
        } catch (e: Exception) {
            API.logError(localClassName + " initLanguageList() Message: " + e.message, API.LogErrorType.ERROR)
        }
        // After the reordering, index 0 is the current language, so the header shows it.
        langIconView.setImageResource(languages[currentLanguageIndex].second)
        langTxtView.text = languages[currentLanguageIndex].first
    }

    /**
     * Method ot go to next view correctly with check for email prefill
     */
    private fun goToNextView() {
        // A missing extra becomes an empty string before it reaches checkIsNeedSelfieVideo.
        val step = intent.getStringExtra(isNeedSelfieVideoIntent) ?: ""
        runOnUiThread {
            // Without a prefilled email the next screen is email entry. With one, the selfie-video
            // check chooses between the selfie video screen and country selection.
            val intent =
                if (Passbase.PREFILLUSEREMAIL.isEmpty()) Intent(
                    this,
                    EnterEmailActivity::class.java
                ) else if (API.build.checkIsNeedSelfieVideo(step))
                    Intent(this, TakeSelfieVideoActivity::class.java)
                else if (!API.build.checkIsNeedSelfieVideo(step))
                    Intent(this, ChooseCountryActivity::class.java)
                else Intent(
                    this,
                    EnterEmailActivity::class.java
                )
            startActivity(intent)
            // Stops this screen's timer after the next activity has been started.
            API.endTimeForActivity(this)
        }
    }

    companion object {

        /**
         * Extra key whose value is read in goToNextView as the step passed to the selfie-video
         * check.
         */
        const val isNeedSelfieVideoIntent = "INTENT_IS_NEED_SELFIE_VIDEO"
        internal var tryFinish: () -> Unit = {}
    }
}
