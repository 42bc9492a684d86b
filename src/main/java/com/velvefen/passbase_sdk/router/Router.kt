/*
 * Runs the verification flow as an ordered list of step tags built from the API's step map, and
 * opens one activity for each tag. initSteps, updateSteps and updateStepsByReAuth fill steps
 * through buildFlow, which appends the map's keys, an uploading step when a document step is
 * present, and a closing finish step. nextStep then advances currentStepIndex and opens the
 * matching screen through startScreen. Screens open only after setContext has stored a context,
 * and finish closes every activity passed to addActivity. start and finish clear the shared
 * apiData and cached images and report the session outcome to globalListener, while helpers derive
 * progress, back-button visibility and an upload overlay from the same index.
 */
package com.velvefen.passbase_sdk.router

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvefen.passbase_sdk.PassbaseSDKErrorCode
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.LocalDB
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalListener
import com.velvefen.passbase_sdk.data.passbaseExceptionHandler
import com.velvefen.passbase_sdk.extension.isEmail
import com.velvefen.passbase_sdk.extension.sendApiLog
import com.velvefen.passbase_sdk.extension.show
import com.velvefen.passbase_sdk.model.LoadingProgress
import com.velvefen.passbase_sdk.ui.additional_document_verification.AdditionalDocumentVerificationScreen
import com.velvefen.passbase_sdk.ui.animation_screen.AnimationScreen
import com.velvefen.passbase_sdk.ui.close_confirmation.CloseConfirmationScreen
import com.velvefen.passbase_sdk.ui.consent_screen.ConsentScreen
import com.velvefen.passbase_sdk.ui.country.CountryScreen
import com.velvefen.passbase_sdk.ui.email_screen.EmailScreen
import com.velvefen.passbase_sdk.ui.error.ErrorScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.identity_document_check.IdentityDocumentScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_email_error.ReAuthPreEmailErrorScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_error.ReAuthErrorScreen
import com.velvefen.passbase_sdk.ui.start_screen.StartScreen
import com.velvefen.passbase_sdk.ui.uploading.UploadingScreen
import java.io.File

class Router {

    fun isStepsEmpty(): Boolean {
        return steps.isEmpty()
    }

    /**
     * Activities registered through addActivity. Only finish replaces this list, so
     * closeAllScreens leaves finished activities in it.
     */
    private var activities: MutableList<AppCompatActivity> = mutableListOf()
    /**
     * Set by setContext and used to open screens, read the stored log and locate cached images.
     * While it is null, startScreen logs a warning and opens nothing.
     */
    private var context: Context? = null
    /**
     * -1 means no step is shown yet. nextStep increments before reading, so its first call opens
     * steps[0].
     */
    var currentStepIndex = -1
    /**
     * The map last passed to buildFlow, from step tag to that step's document types.
     * getDocTypeArray reads the entry for the current tag.
     */
    var apiSteps = MappedSteps()
    var steps: MutableList<String> = mutableListOf()
    /**
     * Set by setZoomStatusSuccess, read by getTryOnBackPressed and reset by finish.
     */
    var isZoomStepSuccess = false
    /**
     * Set by updateStepsByReAuth. When true, errorLiveness routes liveness failures to the re-auth
     * error screens.
     */
    var canBeAuthenticated = false

    /**
     * A null map is ignored. An "error" key only appends "error" to the existing list without
     * clearing it, so the next nextStep call opens the error screen instead of a step.
     */
    fun initSteps(raw: MappedSteps?) {
        if (raw == null) return
        APILog().addToFileLog("Router initSteps ${raw.apiStep}")
        if (raw.apiStep["error"] != null) {
            steps.add("error")
            return
        }

        steps = mutableListOf()
        buildFlow(raw)
        APILog().addToFileLog("Router end initSteps steps: $steps")
    }

    /**
     * A null or empty map resets all flow state and opens the finish screen, passing
     * authenticatedType as its isClear flag. Otherwise steps up to and including the current index
     * are kept, and the new steps are appended after them.
     */
    fun updateSteps(raw: MappedSteps, authenticatedType: Boolean, currentStep: String) {
        APILog().addToFileLog("Router updateSteps raw: ${raw.apiStep}, currentStep: $currentStep")

        if (raw.apiStep.isNullOrEmpty()) {
            this.apiSteps = MappedSteps()
            steps = mutableListOf()
            apiSteps.apiStep = mutableMapOf()
            currentStepIndex = -1
            startScreen("finish", authenticatedType)
            return
        }

        // Example: steps [terms, liveness_check, identity_document_check, uploading, finish] at
        // index 1 are cut to [terms, liveness_check]. buildFlow then appends the new keys, and
        // distinct drops any repeats of the kept steps.
        steps = steps.subList(0, currentStepIndex + 1)

        buildFlow(raw)

        // The index is located again by tag, because the rebuilt list can shift positions. A
        // missing tag gives -1, which becomes 0, so the nextStep below opens steps[1], not
        // steps[0].
        currentStepIndex = steps.indexOf(currentStep)
        if (currentStepIndex == -1) {
            currentStepIndex += 1
        }
        // Open liveness screens are closed before the next step opens.
        activities.forEach {
            if (it is LivenessScreen) {
                it.finish()
            }
        }
        nextStep()
        APILog().addToFileLog("Router end updateSteps steps: $steps, currentStepIndex: $currentStepIndex")
    }

    /**
     * In authenticated mode the flow is a single liveness_check_reauth step with index -1, so the
     * next nextStep opens it. Otherwise the steps are cleared and rebuilt only from a non-empty
     * map, and currentStepIndex is left as it was.
     */
    fun updateStepsByReAuth(raw: MappedSteps?, authenticatedType: Boolean) {
        APILog().addToFileLog("Router updateStepsByReAuth raw: ${raw?.apiStep}")
        this.canBeAuthenticated = authenticatedType
        steps = mutableListOf()
        if (this.canBeAuthenticated) {
            currentStepIndex = -1
            steps.add("liveness_check_reauth")
            return
        }
        if (raw != null && raw.apiStep.isNotEmpty()) {
            buildFlow(raw)
        }
    }

    /**
     * Appends keys in the map's iteration order, then uploading when any identity, address or
     * insurance document step is present, then finish. Example: keys {terms, email,
     * identity_document_check} with a valid apiData.email give [terms, identity_document_check,
     * uploading, finish].
     */
    private fun buildFlow(apiSteps: MappedSteps) {
        val isNeedAddUploadScreen =
            (apiSteps.apiStep["identity_document_check"] != null) ||
                    (apiSteps.apiStep["address_verification"] != null) ||
                    (apiSteps.apiStep["insurance_card_scan"] != null)

        // The field is replaced before the loop, so getDocTypeArray reads the new document types
        // from here on.
        this.apiSteps = apiSteps
        apiSteps.apiStep.forEach {
            steps.add(it.key)
        }
        if (isNeedAddUploadScreen) steps.add("uploading")

        steps.add("finish")

        if (apiData.email.isEmail()) {
            // remove drops only the first "email" entry.
            steps.remove("email")
        }

        // distinct keeps the first occurrence of each tag. In updateSteps this means tags already
        // in the kept prefix stay where they were.
        steps = steps.distinct().toMutableList()
    }

    /**
     * Resets the screen timer, cached images and apiData, and sets the index to -1 before the
     * listener is notified. The steps list itself is not cleared here.
     */
    fun start() {
        APILog.startScreenTime = 0
        APILog.startScreenName = ""
        APILog().addToFileLog("Router start")
        clearPhotoCache()
        clearApiData()
        APILog().logSessionStart()
        currentStepIndex = -1
        globalListener?.onStart()
        startScreen("animation")
    }

    /**
     * Checks run in order: an empty list reopens the animation screen without moving the index,
     * and an "error" tag anywhere opens the error screen. Otherwise the index advances by one.
     * Past the end, the index is left equal to steps.size and nothing opens.
     */
    fun nextStep() {
        if (currentStepIndex in 0 until steps.size) {
            APILog().addToFileLog("Router nextStep currentStepIndex: $currentStepIndex, tag: ${steps[currentStepIndex]}")
        }
        if (isStepsEmpty()) {
            startScreen("animation")
            return
        }
        if (steps.indexOf("error") >= 0) {
            error(true, null)
            return
        }
        currentStepIndex++
        if (currentStepIndex >= steps.size) {
            APILog().sendMessage(
                "Router can't go to currentStepIndex $currentStepIndex. Step size ${steps.size}",
                APILog.APILogType.DEBUG
            )
            return
        }

        // Additional-document steps with no document types are dropped. The index is unchanged,
        // so it now points at the following step.
        if (steps[currentStepIndex] == "insurance_card_scan" || steps[currentStepIndex] == "address_verification") {
            if (getDocTypeArray.isEmpty()) {
                APILog().addToFileLog("Router nextStep: doc for AdditionalDocumentVerificationScreen is empty: $getDocTypeArray")
                steps.removeAll { (it == "insurance_card_scan" || it == "address_verification") && apiSteps.apiStep[it].isNullOrEmpty() }
            }
        }

        // May remove the current "email" tag, in which case the following tag is opened below
        // without the additional-document check above.
        checkEmailAndSkipEmailScreen()

        startScreen(steps[currentStepIndex])
    }

    /**
     * The prefilled email is skipped only when it also passes isEmail. It is removed from both
     * steps and apiSteps, so later rebuilds from apiSteps leave it out too.
     */
    private fun checkEmailAndSkipEmailScreen() {
        if (steps[currentStepIndex] == "email" && apiData.email.isEmail() && apiData.isPrefillEmail) {
            APILog().addToFileLog("Router checkEmailAndSkipEmailScreen SKIP emailScreen")
            steps.remove("email")
            apiSteps.apiStep.remove("email")
        }
    }

    /**
     * Records the start time for the tag, opens the screen for it and sends a screen log. Unknown
     * tags such as "error" only record the time and open nothing. isClear is used only by the
     * finish screen.
     */
    private fun startScreen(tag: String, isClear: Boolean = false) {
        val context = context ?: run {
            APILog().sendMessage("Router startScreen context == null", APILog.APILogType.WARNING)
            return
        }
        APILog().apply {
            addToFileLog("Router startScreen tag: $tag")
            startTimeForActivity(tag)
        }
        when (tag) {
            "animation" -> {
                AnimationScreen.start(context)
                "screen_animation".sendApiLog()
            }
            "terms" -> {
                ConsentScreen.start(context)
                "screen_consent".sendApiLog()
            }
            "liveness_check" -> {
                LivenessScreen.start(context)
                "screen_selfie".sendApiLog()
            }
            "liveness_check_reauth" -> {
                LivenessScreen.start(context, true)
                "screen_selfie".sendApiLog()
            }
            "identity_document_check" -> {
                IdentityDocumentScreen.start(context, getDocTypeArray)
                "screen_document".sendApiLog()
            }
            "address_verification", "insurance_card_scan" -> {
                AdditionalDocumentVerificationScreen.start(context, getDocTypeArray)
                "screen_document".sendApiLog()
            }
            "email" -> {
                EmailScreen.start(context)
                "screen_email".sendApiLog()
            }
            "uploading" -> {
                UploadingScreen.start(context)
                "screen_uploading".sendApiLog()
            }
            "finish" -> {
                FinishScreen.start(context, isClear)
                "screen_finish isExtraFinish:$isClear".sendApiLog()
                "screen_finish".sendApiLog()
            }
            "country" -> {
                CountryScreen.start(context, getDocTypeArray)
                "screen_country".sendApiLog()
            }
            "start" -> {
                StartScreen.start(context)
                "screen_start".sendApiLog()
            }
            "close_confirmation" -> {

                CloseConfirmationScreen.start(context)
                "screen_close_confirm".sendApiLog()
            }
        }
    }

    /**
     * Uses the stored context, which may be null.
     */
    fun error(finishFlag: Boolean?, msg: String?) {
        APILog().sendMessage("screen_error", APILog.APILogType.DEBUG)
        ErrorScreen.showDefaultError(this.context, finishFlag, msg)
    }

    /**
     * In re-auth mode, showReAuthErrorScreen picks the screen from its failure counter. Otherwise
     * the liveness error opens on the stored context, not the given activity.
     */
    fun errorLiveness(activity: Activity, finishFlag: Boolean?) {
        APILog().sendMessage("screen_error", APILog.APILogType.DEBUG)
        if (canBeAuthenticated) {
            showReAuthErrorScreen(activity)
        } else {
            ErrorScreen.showLivenessError(context, finishFlag)
        }
    }

    /**
     * Only moves the index back, stopping at -1, and logs the tag stepped back to. No screen is
     * opened here.
     */
    fun backStep(screen: String) {
        if (currentStepIndex <= -1) {
            return
        }
        currentStepIndex--
        if (currentStepIndex in 0 until steps.size) APILog().sendMessage(
            "back_to_${steps[currentStepIndex]}",
            APILog.APILogType.DEBUG
        )
    }

    fun closeAllScreens() {
        activities.forEach {
            it.finish()
        }
    }

    /**
     * true reports a user cancel, false a failed re-authentication, and null a completed session.
     * In every case the flow state, apiData and re-auth counter are reset, and all registered
     * activities are closed.
     */
    fun finish(byUser: Boolean? = true) {
        sendLocalLog()
        APILog().addToFileLog("Router finish")
        clearPhotoCache()
        if (byUser == true) {
            APILog().logSessionCancelled()
            globalListener?.onError(PassbaseSDKErrorCode().CANCELLED_BY_USER)
        } else if (byUser == false) {
            APILog().sendMessage(
                "finish_sdk_reauthentication_failed",
                APILog.APILogType.WARNING
            )
            globalListener?.onError(PassbaseSDKErrorCode().BIOMETRIC_AUTHENTICATION_FAILED)
        } else if (byUser == null) {
            if (apiData.identityAccessKey.isNullOrEmpty()) {
                APILog().sendMessage("identityAccessKey is empty before onFinish", APILog.APILogType.ERROR)
                error(true, null)
            } else {
                // onFinish must run before clearApiData below, which blanks identityAccessKey.
                globalListener?.onFinish(apiData.identityAccessKey)
            }

            APILog().logSessionCompleted()
        }
        this.steps = mutableListOf()
        currentStepIndex = -1
        isZoomStepSuccess = false
        reAuthLivenessErrorCounter = 0
        clearApiData()
        passbaseExceptionHandler.release()

        activities.forEach {
            // Each activity is closed in its own try block, so one exception does not stop the
            // rest from closing.
            try {
                it.finish()
                if (it is CloseConfirmationScreen || it is FinishScreen) {
                    it.overridePendingTransition(0, R.anim.slide_down);
                }
            } catch (t: Exception) {
                APILog().addToFileLog("Router finish all screens ${t.message}")
            }
        }
        activities = mutableListOf()
    }

    /**
     * Opens through the stored context with a log entry, whereas startCloseConfirmationScreen
     * opens from a given activity with an optional request code.
     */
    fun closeConfirmation() {
        APILog().addToFileLog("Router start CloseConfirmation screen")
        startScreen("close_confirmation")
    }

    private fun clearApiData() {
        APILog().addToFileLog("Router clearApiData")
        apiData.email = ""
        apiData.identityAccessKey = ""
        apiData.identityAccessToken = ""
        apiData.country = ""
        apiData.apiDocData = mutableListOf()
    }

    /**
     * Holds at most one overlay, because showUploadScreen always calls hideUploadScreen first.
     */
    private var uploadLayout: View? = null

    /**
     * Adds the overlay to the window's top view above the content. With showText, LoadingProgress
     * callbacks set the label on the UI thread, for example 40 gives "40% " followed by the
     * uploaded string.
     */
    fun showUploadScreen(context: AppCompatActivity, showText: Boolean = false) {
        APILog().addToFileLog("Router showUploadScreen")

        hideUploadScreen()

        val rootView: ViewGroup = context.findViewById<ViewGroup>(android.R.id.content)
        rootView.rootView?.let{
            uploadLayout =
                LayoutInflater.from(context).inflate(R.layout.include_upload_animation, null)

            uploadLayout?.apply {
                show(true)
            }

            val uploadText = (uploadLayout as ViewGroup).findViewById<TextView>(R.id.passbase_fragment_upload_text)
            uploadText.show(showText)
            if (showText) {
                LoadingProgress().init { progress ->
                    context.runOnUiThread {
                        val textProgress = (progress.toString() + "% " + context.getString(R.string.uploaded))
                        uploadText.text = textProgress
                    }
                }
            }
            (it as ViewGroup).addView(uploadLayout)
        }

    }

    /**
     * Clearing the reference makes a second call do nothing.
     */
    fun hideUploadScreen() {
        APILog().addToFileLog("Router hideUploadScreen")

        uploadLayout?.apply {
            show(false)
        }

        uploadLayout?.apply {
            show(false)
            (this.parent as ViewGroup).removeView(this)
        }
        uploadLayout = null
    }

    /**
     * Integer division comes first. With 6 steps, 100/6 = 16, so index 2 gives 16 * 3 = 48. With 3
     * steps the last step gives 99, and with more than 100 steps the result is 0. -1 gives 0 and
     * an empty list gives null.
     */
    fun getCurrentProgress(): Int? {
        return try {
            if (currentStepIndex <= -1) {
                0
            } else {
                if (steps.isEmpty()) {
                    null
                } else {
                    val progress = 100 / steps.size * (currentStepIndex + 1)
                    if (progress >= 100) 100 else progress
                }
            }
        } catch (t: Exception) {
            APILog().sendMessage("Router method getCurrentProgress ${t.message}", APILog.APILogType.ERROR)
            null
        }
    }

    /**
     * Same as getCurrentProgress but one step behind: with 6 steps, index 2 gives 16 * 2 = 32, and
     * index 0 gives 0.
     */
    fun getPreviousProgress(): Int? {
        return try {
            if (currentStepIndex <= -1) {
                0
            } else {
                if (steps.isEmpty()) {
                    null
                } else {
                    val progress = 100 / steps.size * (currentStepIndex)
                    if (progress >= 100) 100 else progress
                }
            }
        } catch (t: Exception) {
            APILog().sendMessage("Router method getPreviousProgress ${t.message}", APILog.APILogType.ERROR)
            null
        }
    }

    fun setZoomStatusSuccess() {
        isZoomStepSuccess = true
    }

    /**
     * Returns false only after a successful Zoom step when the previous tag is liveness_check. At
     * index 0 or -1, steps[currentStepIndex - 1] throws, which is caught, so the result is true.
     */
    fun getTryOnBackPressed(): Boolean {
        return try {
            !(isZoomStepSuccess && steps[currentStepIndex - 1] == "liveness_check")
        } catch (e: Exception) {
            APILog().sendMessage("Router method tryOnBackPressed ${e.message}", APILog.APILogType.WARNING)
            true
        }
    }

    /**
     * Hides the view before the second step and never makes it visible again.
     */
    fun showBackBtnOnScreen(activity: AppCompatActivity, res: Int) {
        val isShow = currentStepIndex >= 1
        if (!isShow) {
            activity.findViewById<View>(res).visibility = View.GONE
        }
    }

    /**
     * On the first step or before it, the usual transition is turned off and a full-size view with
     * the container's background is laid over it, then passed to show(false, 1000L, 0L). Any error
     * is only written to the file log.
     */
    fun showAnimationAfterStartAnimation(activity: AppCompatActivity, res: Int) {
        if (currentStepIndex <= 0) {
            try {
                activity.overridePendingTransition(0, 0);
                val rootView = activity.findViewById<ViewGroup>(res)

                val view = View(activity)
                val lp = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.MATCH_PARENT
                )
                view.layoutParams = lp
                view.background = rootView.background
                rootView.addView(view)
                view.show(false, 1000L, 0L)
            } catch (e: Exception) {
                APILog().addToFileLog("Router showAnimationAfterStartAnimation error ${e.message}")
            }
        }
    }

    /**
     * Storing a context also triggers sending the stored log with it.
     */
    fun setContext(context: Context) {
        this.context = context
        sendLocalLog()
    }

    val getContext: Context?
        get() = context

    fun checkVideoSelfieForUploadScreen(): Boolean {
        return steps.contains("liveness_check") || steps.contains("liveness_check_reauth")
    }

    fun checkMainDocumentForUploadScreen(): Boolean = steps.contains("identity_document_check")
    fun checkCurrentLocationForUploadScreen(): Boolean = steps.contains("country")
    fun checkAddDocumentForUploadScreen(): Boolean =
        (steps.contains("address_verification") || steps.contains("insurance_card_scan"))

    /**
     * Document types for the current tag. A missing key gives an empty array, and an index outside
     * the list throws, which is logged and also gives an empty array.
     */
    private val getDocTypeArray: Array<String>
        get() = try {
            apiSteps.apiStep[steps[currentStepIndex]]?.toTypedArray() ?: arrayOf()
        } catch (t: Exception) {
            APILog().sendMessage(
                "Router method getDocTypeArray ${t.message}",
                APILog.APILogType.ERROR
            )
            arrayOf()
        }

    /**
     * Deletes image_0.png through image_20.png, 21 names in all, from the files directory. A
     * failure on one file is logged and the loop continues.
     */
    private fun clearPhotoCache() {
        APILog().addToFileLog("Router clearPhotoCache")
        val delete = { path: String? ->
            if (path != null) {
                try {
                    val fdelete = File(path)
                    if (fdelete.exists()) {
                        fdelete.delete()
                    }
                } catch (t: Exception) {
                    APILog().sendMessage(
                        "Router method clearPhotoCache ${t.message}",
                        APILog.APILogType.ERROR
                    )
                }
            }
        }

        // The path is built from context?.filesDir, so a null context changes which file is looked
        // up.
        for (i in 0..20) {
            val name = "image_$i.png"
            val path = File(context?.filesDir, name)
            delete(path.path)
        }
    }

    fun startCloseConfirmationScreen(activity: Activity, requestCode: Int? = null) {
        CloseConfirmationScreen.start(activity, requestCode)
    }

    /**
     * Reads the log stored by LocalDB through the current context and, if there is one, sends it
     * as a debug message.
     */
    private fun sendLocalLog() {

        LocalDB(context).apply {
            readOldLog {
                if (it != null) {
                    // The stored log is deleted once it has been sent
                    APILog().sendMessage(
                        it,
                        APILog.APILogType.DEBUG,
                        { deleteFileLog() },
                        false
                    )
                }
            }
        }
    }


    /**
     * Nothing prevents duplicates, so an activity added twice is finished twice.
     */
    fun addActivity(activity: AppCompatActivity) {
        activities.add(activity)
    }


    /**
     * Counts re-auth liveness failures across calls. finish resets it to 0.
     */
    private var reAuthLivenessErrorCounter = 0
    /**
     * First failure: ReAuthErrorScreen. Second: ReAuthPreEmailErrorScreen. Third: the
     * authentication error, after which the counter returns to 0, so a fourth failure starts the
     * cycle again.
     */
    fun showReAuthErrorScreen(activity: Activity) {
        when (reAuthLivenessErrorCounter) {
            0 -> {
                ReAuthErrorScreen.start(activity)
                reAuthLivenessErrorCounter += 1
            }
            1 -> {
                ReAuthPreEmailErrorScreen.start(activity)
                reAuthLivenessErrorCounter += 1
            }
            2 -> {
                ErrorScreen.showAuthenticationError(activity, true)
                reAuthLivenessErrorCounter = 0
            }
            else -> {
                ReAuthErrorScreen.start(activity)
                reAuthLivenessErrorCounter = 0
            }
        }
    }

}
