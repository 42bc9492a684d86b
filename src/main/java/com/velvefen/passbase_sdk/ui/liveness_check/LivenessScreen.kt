/*
 * Runs the selfie liveness step as an Android activity. A LivenessPresenter drives the flow, and
 * this activity implements LivenessView so the presenter can drive the action button, progress
 * bar, upload overlay and navigation. A tap on the action button starts loading and calls
 * presenter.startZoom. The view's startZoom then either opens the manual liveness activity or
 * creates a ZoomSDK enrollment processor, and onActivityResult passes returned data to
 * presenter.handleZoomResult. Two fields are shared state: flagForUploadLayout decides whether the
 * delayed upload overlay appears, and isBackBlocked, tied to that overlay, suppresses back
 * navigation.
 */
package com.velvefen.passbase_sdk.ui.liveness_check

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.facetec.zoom.sdk.ZoomSDK
import com.facetec.zoom.sdk.ZoomSDKStatus
import com.facetec.zoom.sdk.ZoomSessionStatus
import com.velvefen.passbase_sdk.PassbaseSDK
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.openPassbaseLink
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.setNewProgress
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.model.Connection
import com.velvefen.passbase_sdk.model.Translate
import com.velvefen.passbase_sdk.model.Vibtation
import com.velvefen.passbase_sdk.ui.ActionButton
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualActivity
import com.velvefen.passbase_sdk.zoom.PreInitZoom
import com.velvefen.passbase_sdk.zoom_processors.EnrollmentProcessor
import com.velvefen.passbase_sdk.zoom_processors.Processor

internal class LivenessScreen : AppCompatActivity(), LivenessView {

    private lateinit var presenter: LivenessPresenter
    /**
     * Request code for the camera permission request; onRequestPermissionsResult reacts only to
     * this value.
     */
    private val cameraPermissionCode = 100
    /**
     * Assigned only in initScreen, so any use before initScreen has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var actionBtn: ActionButton
    private var isBackBlocked = false
    /**
     * Holds the most recently created enrollment processor; it is only assigned here.
     */
    private var latestProcessor: Processor? = null
    /**
     * Set to the completed-session status name when a session starts, cleared to "" when the
     * network check fails, and overwritten by a non-null handleZoomResult value; the 3000 ms check
     * in startZoom compares against it.
     */
    private var flagForUploadLayout = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val canBeAuthenticated = intent.getBooleanExtra(TAG_REAUTH, false)
        // The reauth flag comes from the launching intent and defaults to false when the extra is
        // absent.
        presenter = LivenessPresenter(this, canBeAuthenticated)
        presenter.lifecycle = lifecycle

        presenter.init()

        setContentView(R.layout.activity_take_selfie_video_passbase)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        PreInitZoom(this).setZoomCustomizationBasedOnDevice()
        addActivityToFinishFlow()
    }

    override fun onStart() {
        super.onStart()
        logStartScreen()
    }

    private fun logStartScreen() {
        APILog().logStartScreen(TAG, "selfie")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Loading is stopped for every returned result before the request code is inspected.
        actionBtn.stopLoading()

        // REQUEST_CODE is the code goToCloseScreen passes to the close confirmation screen, so
        // this branch handles an accepted confirmation.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            initScreen()
            uploadAnimation(true, showUploadText = false)
            // This runs after uploadAnimation, which has just set the flag to true, so back stays
            // usable while the overlay shows.
            isBackBlocked = false
            presenter.checkReAuth()
            return
        }

        // Only when this feature flag is off does startZoom take the ZoomSDK path, so only then is
        // the result treated as a Zoom result.
        if (!apiData.features.liveness ) {
            presenter.handleZoomResult(data)?.let {
                flagForUploadLayout = it
            }
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only CAMERA is requested, so only the first grant result is checked; a denial or empty
        // result just stops the loading spinner.
        if (requestCode == cameraPermissionCode && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            presenter.startZoom()
        } else
            actionBtn.stopLoading()
    }


    /**
     * Override methods from LivenessView
     */

    override fun initScreen() {
        // Must run before any method that touches actionBtn.
        actionBtn = findViewById(R.id.passbase_take_selfie_video_action)
        actionBtn.setOnClick {
            APILog().addToFileLog("LivenessScreen click on take selfie video action")
            Vibtation(this).vibrate()
            actionBtn.startLoading()
            // Loading is started before the presenter call, so every path that does not start a
            // session has to call stopLoading.
            presenter.startZoom()
        }
        findViewById<View>(R.id.passbase_take_selfie_video_finish).setOnClick {
            APILog().addToFileLog("LivenessScreen click on finish")
            presenter.finish()
        }
        findViewById<View>(R.id.passbase_take_selfie_video_back).setOnClick {
            APILog().addToFileLog("LivenessScreen click on back")
            onBackPressed()
        }

        openPassbaseLink(R.id.passbase_take_selfie_video_title)
        router.showBackBtnOnScreen(this, R.id.passbase_take_selfie_video_back)
    }

    override fun setProgressValue(fromProgress: Int?, toProgress: Int?) {
        APILog().addToFileLog("LivenessScreen setProgressValue from $fromProgress to $toProgress")

        findViewById<ProgressBar>(R.id.passbase_take_selfie_video_progress)
            .setNewProgress(fromProgress, toProgress)
    }

    override fun setCustomization() {
        APILog().addToFileLog("LivenessScreen setCustomization")
        Customizer.setCustomize(this)
        router.showAnimationAfterStartAnimation(this, R.id.passbase_take_selfie_video_parent)
    }

    override fun setGlobalLanguage() {
        Translate.setLocale(this, globalLanguage)
    }

    override fun onBackPressed() {
        APILog().addToFileLog("LivenessScreen onBackPressed called")
        when {
            // Order matters: in reauth mode the close confirmation is shown even while the upload
            // overlay blocks back. If no branch matches, back does nothing.
            presenter.canBeAuthenticated -> {
                router.closeConfirmation()
            }
            isBackBlocked -> {
                return
            }
            router.getTryOnBackPressed() -> {
                router.backStep(TAG)
                super.onBackPressed()
                overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
            }
        }
    }

    override fun addActivityToFinishFlow() {
        router.addActivity(this)
    }

    private fun startManualLiveness() {
        APILog().addToFileLog("LivenessScreen startManualLiveness")
        // Called with false here, unlike the no-argument calls elsewhere.
        actionBtn.stopLoading(false)
        LivenessManualActivity.start(this)
    }

    override fun startZoom() {
        // When this flag is true, the manual liveness activity replaces the ZoomSDK session.
        if (apiData.features.liveness) {
            actionBtn.stopLoading()
            startManualLiveness()
            return
        }

        APILog().addToFileLog("LivenessScreen startZoom")
        // Marked as completed up front; isInetExist or handleZoomResult may replace it before the
        // 3000 ms check below.
        flagForUploadLayout = ZoomSessionStatus.SESSION_COMPLETED_SUCCESSFULLY.name
        if (ZoomSDK.getStatus(this) == ZoomSDKStatus.INITIALIZED) {
            // Set on the processor's companion before it is constructed.
            EnrollmentProcessor.AUTH_KEY = apiData.identityAccessToken
            EnrollmentProcessor.BUNDLE_NAME = PassbaseSDK.bundleName

            latestProcessor =
                EnrollmentProcessor(this, Processor.SessionTokenErrorCallback { }).also {
                    // runOnUiThread makes stopLoading run on the main thread whichever thread
                    // invokes the callback.
                    EnrollmentProcessor.error400Callback = Runnable {
                        runOnUiThread {
                            actionBtn.stopLoading()
                        }
                    }
                }
            // Example: if the network check fails within these 3000 ms, the flag is "" and no
            // overlay appears.
            delay(3000) {
                if (flagForUploadLayout == ZoomSessionStatus.SESSION_COMPLETED_SUCCESSFULLY.name) {
                    uploadAnimation(true, showUploadText = false)
                }
            }
        } else {
            // When the SDK is not initialized, no session starts here; the spinner stops and
            // initialization is requested.
            actionBtn.stopLoading()
            PreInitZoom(this).initZoom()
        }
    }

    override fun uploadAnimation(show: Boolean, showUploadText: Boolean) {
        // isBackBlocked follows the upload overlay's visibility. While it is true, onBackPressed
        // returns without navigating.
        isBackBlocked = show
        if (show) router.showUploadScreen(this, showUploadText) else router.hideUploadScreen()
    }

    override fun showReAuthOverlay() {
        findViewById<View>(R.id.passbase_take_selfie_video_reauth_overlay).visibility =
            View.VISIBLE
    }

    /**
     * A false return means a request was sent; the answer arrives in onRequestPermissionsResult,
     * which calls presenter.startZoom on a grant.
     */
    override fun isAllPermissionGranted(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            APILog().addToFileLog("LivenessScreen takeZoomVideo CAMERA PERMISSION NOT GRANTED")

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA), cameraPermissionCode
            )
            return false
        }
        return true
    }


    /**
     * apply returns the connectivity result unchanged. On false, clearing the flag cancels the
     * pending overlay from startZoom.
     */
    override fun isInetExist() = Connection(this).isNetworkConnected().apply {
        if (!this) {
            flagForUploadLayout = ""
            uploadAnimation(false)
            delay { actionBtn.stopLoading(true) }
        }
    }

    override fun goToCloseScreen() {
        router.startCloseConfirmationScreen(this, REQUEST_CODE)
    }

    override fun showReAuthError() {
        router.showReAuthErrorScreen(this)
    }

    override fun uploadFinishedAction() {
        // Hiding the overlay also clears isBackBlocked.
        uploadAnimation(false)
        actionBtn.stopLoading()
    }

    companion object {
        fun start(context: Context?, canBeAuthenticated: Boolean = false) {
            // A null context returns without starting anything.
            Intent(context ?: return, LivenessScreen::class.java).apply {
                putExtra(TAG_REAUTH, canBeAuthenticated)
            }.run {
                context?.startActivity(this)
            }
        }

        const val TAG = "liveness_check"
        /**
         * Evaluates to "liveness_check_reauth".
         */
        const val TAG_REAUTH = "${TAG}_reauth"
        const val REQUEST_CODE = 1010
    }

}
