/*
 * Runs a camera screen that captures one additional document, picked from addDocuments by the
 * "documentIndex" extra. For most documents a BlinkIdCombinedRecognizer scans automatically, but
 * PROOF_OF_ADDRESS and the help button switch to manual capture through the scan button. The
 * lifecycle callbacks drive the RecognizerRunnerView through create, start, resume, pause, stop
 * and destroy, and mActivityState and mCurrentCombinedSide record where the flow stands. Both
 * paths fill resultHighResImagesAddDocs and end in finishWithResult, which converts and saves the
 * images. When both save reports are in, a record is written to apiData, the activity finishes and
 * router.nextStep runs.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.microblink.MicroblinkSDK
import com.microblink.entities.recognizers.RecognizerBundle
import com.microblink.entities.recognizers.blinkid.CombinedRecognizer
import com.microblink.entities.recognizers.blinkid.CombinedResult
import com.microblink.entities.recognizers.blinkid.DataMatchResult
import com.microblink.entities.recognizers.blinkid.generic.BlinkIdCombinedRecognizer
import com.microblink.geometry.Rectangle
import com.microblink.hardware.camera.AutoFocusRequiredButNotSupportedException
import com.microblink.hardware.camera.CameraResolutionTooSmallException
import com.microblink.hardware.camera.CameraType
import com.microblink.hardware.orientation.Orientation
import com.microblink.image.highres.HighResImageWrapper
import com.microblink.metadata.MetadataCallbacks
import com.microblink.metadata.detection.FailedDetectionCallback
import com.microblink.metadata.detection.points.DisplayablePointsDetection
import com.microblink.metadata.detection.points.PointsDetectionCallback
import com.microblink.recognition.FeatureNotSupportedException
import com.microblink.recognition.RecognitionSuccessType
import com.microblink.recognition.RecognizerError
import com.microblink.util.CameraPermissionManager
import com.microblink.view.CameraAspectMode
import com.microblink.view.CameraEventsListener
import com.microblink.view.OnActivityFlipListener
import com.microblink.view.ocrResult.OcrResultDotsView
import com.microblink.view.recognition.RecognizerRunnerView
import com.microblink.view.recognition.ScanResultListener
import com.microblink.view.viewfinder.points.PointSetView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.addDocuments
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.microblink.result.extract.BaseResultExtractor
import com.velvefen.passbase_sdk.microblink.result.extract.ResultExtractorFactoryProvider
import com.velvefen.passbase_sdk.microblink.result.extract.blinkidcustom.BlinkIdCustomResultExtractorFactory
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.APIImageData
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.ui.save
import com.velvefen.passbase_sdk.ui.setOnClick
import java.util.Timer
import org.json.JSONObject

/**
 * The activity registers itself as the camera-events and scan-result listener of the recognizer
 * view, so the overridden callbacks below are driven by that view.
 */
class MicroblAddDoc : AppCompatActivity(), CameraEventsListener,
    OnActivityFlipListener, ScanResultListener {


    /**
     * Bound to the main looper, so the delayed resumeScanning posts always run on the UI thread
     * whichever thread queued them.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Holds a single BlinkIdCombinedRecognizer. onScanDoneWithSuccess reads recognizers[0] from it
     * and serializes it into the result Intent.
     */
    private var mRecognizerBundle: RecognizerBundle? = null

    // MB
    internal var mTorchOn = false
    /**
     * Reassigned each time createCombinedStepCameraOverlay inflates a new overlay. It is hidden in
     * onCameraPreviewStarted when the camera has no torch.
     */
    private lateinit var mIbTorch: ImageView
    internal var mRecognizerView: RecognizerRunnerView? = null
    /**
     * Full-size container whose only child is the current overlay. initStep empties it and adds a
     * fresh overlay.
     */
    private var mCameraOverlayRoot: FrameLayout? = null


    /**
     * These lateinit views are bound by initCustomView from the overlay. Reading them before
     * initRecognizerView has built the overlay throws.
     */
    internal lateinit var helpText: View
    internal lateinit var centerAnimImg: ImageView
    internal lateinit var centerAnimImgAdd: ImageView
    private lateinit var centerBgAnimImg: ImageView

    private lateinit var hintTxt: TextView
    private lateinit var scanFrameView: View
    private lateinit var bottomPanel: View

    /**
     * Created in onCreate after initRecognizerView. The permission callbacks dereference it with
     * !!, so they rely on onCreate having run.
     */
    private var mCameraPermissionManager: CameraPermissionManager? = null

    /**
     * Shows OCR dots from points detection. Both this view and mMrzPointsView are cleared by
     * clearScanIndicatorViews.
     */
    private var mOcrView: OcrResultDotsView? = null
    private var mMrzPointsView: PointSetView? = null

    /**
     * Nullable, yet only ever assigned non-null sides here. reportStepStart does nothing for null,
     * and restartVerification keeps a null side null.
     */
    internal var mCurrentCombinedSide: CombinedSide? = CombinedSide.FIRST_SIDE
    /**
     * Mirrors the lifecycle callbacks. Only the RESUMED check in onCameraPreviewStarted reads it.
     */
    private var mActivityState = ActivityState.DESTROYED
    /**
     * Slot 0 holds the front capture and slot 1 the back. A null slot means that side is not
     * captured yet, and finishWithResult turns a null slot into a null bitmap.
     */
    internal val resultHighResImagesAddDocs = arrayOfNulls<HighResImageWrapper>(2)
    /**
     * Milliseconds before ScheduleTask first runs; after that the timer fires every 1000 ms.
     */
    private val delayForHelpBtn: Long = 10000
    /**
     * Created only when null, so rebuilding the overlay never stacks timers. It is cancelled and
     * nulled when the bottom panel is shown, in finishWithResult and in onDestroy.
     */
    internal var timerBottomPanel: Timer? = null
    /**
     * Kept so the next showScanAnimation call or onDestroy can cancel the repeating ring
     * animation.
     */
    private var scanAnimator: ValueAnimator? = null

    /**
     * Null when no entry in addDocuments matches. The id checks then fail, so scanning stays
     * automatic, and isNeedBackSide counts as false.
     */
    private var doc: Document? = null


    /**
     * Tracks which side of the document the combined flow is on. It decides the resumeScanning
     * flag and which step handler reportStepStart calls.
     */
    internal enum class CombinedSide {
        FIRST_SIDE,
        SECOND_SIDE
    }

    /**
     * Values follow the lifecycle: onStart gives STARTED, onResume RESUMED, onPause back to
     * STARTED, onStop CREATED and onDestroy DESTROYED.
     */
    private enum class ActivityState {
        DESTROYED,
        CREATED,
        STARTED,
        RESUMED
    }

    /**
     * The license is set before initRecognizerView creates the recognizer view, and setContentView
     * must come before it so that findViewById can find R.id.recognizerView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both overridePendingTransition(0, 0) calls turn off the enter animation for this screen.
        overridePendingTransition(0, 0)

        mTorchOn = false

        val key = "YOUR_MICROBLINK_LICENSE_KEY"
        MicroblinkSDK.setShowTimeLimitedLicenseWarning(false)
        MicroblinkSDK.setLicenseKey(key, "YOUR_LICENSEE", this)

        // Without the extra, the lookup falls back to the HEALTH_INSURANCE_CARD id.
        val docId = intent.getStringExtra("documentIndex") ?: "HEALTH_INSURANCE_CARD"

        // find returns the first document with a matching id, or null if there is none.
        doc = addDocuments.find {
            it.id == docId
        }
        setContentView(R.layout.activity_microbl)
        overridePendingTransition(0, 0)

        initRecognizerView()
        val vgRoot: ViewGroup = findViewById(R.id.rootRecognizerView)

        // The permission overlay is added on top of the root only when the manager supplies one.
        mCameraPermissionManager = CameraPermissionManager(this)
        val permissionOverlay = mCameraPermissionManager!!.getAskPermissionOverlay()
        if (permissionOverlay != null) {
            vgRoot.addView(permissionOverlay)
        }
        APILog().sendMessage(
            "screen_scan", APILog.APILogType.INFO,
            JSONObject().put("screen", "add_doc")
        )

    }

    /**
     * super.onBackPressed finishes the activity. The slide-back transition and the close log
     * follow it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        APILog().sendMessage(
            "microblink_closed", APILog.APILogType.INFO,
            JSONObject().put("screen", "add_doc")
        )
    }

    /**
     * Every setter runs before create(). The dot, point and overlay child views are added only
     * after create() has returned.
     */
    private fun initRecognizerView() {
        mRecognizerBundle = RecognizerBundle()
        mRecognizerBundle = RecognizerBundle(BlinkIdCombinedRecognizer())

        mRecognizerView = findViewById(R.id.recognizerView)
        mRecognizerView?.setForceUseLegacyCamera(true)
        mRecognizerView?.setRecognizerBundle(mRecognizerBundle)
        mRecognizerView?.setCameraType(CameraType.CAMERA_BACKFACE)
        mRecognizerView?.setAspectMode(CameraAspectMode.ASPECT_FILL)
        mRecognizerView?.setScanResultListener(this)
        mRecognizerView?.setCameraEventsListener(this)
        mRecognizerView?.initialOrientation = Orientation.ORIENTATION_PORTRAIT
        mRecognizerView?.setPinchToZoomAllowed(false)
        // High-resolution frame capture is enabled here because getHighResImage and the manual
        // path request full-resolution frames through captureHighResImage.
        mRecognizerView?.setHighResFrameCaptureEnabled(true)
        mRecognizerView?.setOrientationAllowedListener(OrientationListener(this))
        // A 30000 ms recognition timeout on the bundle.
        mRecognizerBundle?.setNumMsBeforeTimeout(30000)

        mRecognizerView?.create()

        // The screen orientation falls back to 0 when the recognizer view is null.
        mMrzPointsView = PointSetView(
            this, null,
            mRecognizerView?.hostScreenOrientation ?: 0,
            7, ContextCompat.getColor(this, R.color.mb_mrz_point_color)
        )
        mRecognizerView?.addChildView(mMrzPointsView!!, false)
        mOcrView = OcrResultDotsView(
            this,
            mRecognizerView?.hostScreenOrientation ?: 0,
            mRecognizerView?.initialOrientation
        )
        mRecognizerView?.addChildView(mOcrView!!.view, false)

        // The root fills its parent, so the inflated overlay can take up the whole camera area.
        mCameraOverlayRoot = FrameLayout(this)
        mCameraOverlayRoot!!.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mCameraOverlayRoot!!.addView(createCombinedStepCameraOverlay())
        mRecognizerView?.addChildView(mCameraOverlayRoot!!, true)

        setupMetadataCallbacks()
    }

    /**
     * Failed detection clears both indicator views. Each points detection adds dots to the OCR
     * view and clears the point set view, and first-side recognition is handed to
     * AddDocFirstSideRecognitionListener with this activity.
     */
    private fun setupMetadataCallbacks() {
        val metadataCallbacks = MetadataCallbacks()
        metadataCallbacks.setFailedDetectionCallback(FailedDetectionCallback { clearScanIndicatorViews() })
        metadataCallbacks.setGlareCallback(GlareListener)
        metadataCallbacks.setPointsDetectionCallback(PointsDetectionCallback { displayablePointsDetection: DisplayablePointsDetection ->
            mOcrView!!.addDisplayablePointsDetection(displayablePointsDetection)
            mMrzPointsView?.clearDisplayedContent()
        })
        metadataCallbacks.setFirstSideRecognitionCallback(
            AddDocFirstSideRecognitionListener(
                this
            )
        )

        mRecognizerView?.setMetadataCallbacks(metadataCallbacks)
    }

    override fun onStart() {
        super.onStart()
        mActivityState = ActivityState.STARTED
        // Starting the recognizer view is tied to onStart, and onStop stops it, so start and stop
        // stay paired.
        mRecognizerView?.start()
    }

    override fun onResume() {
        super.onResume()
        mActivityState = ActivityState.RESUMED

        // Dots left over from before the pause are cleared before the camera resumes.
        clearScanIndicatorViews()

        // When the activity comes back while on the second side, the flow restarts from the first
        // side, the front already captured is dropped and the overlay is rebuilt. The argument
        // false skips the pause-and-delayed-resume, because onCameraPreviewStarted handles that.
        if (mCurrentCombinedSide == CombinedSide.SECOND_SIDE) {
            mCurrentCombinedSide = CombinedSide.FIRST_SIDE
            resultHighResImagesAddDocs[0] = null
            initStep(false)
        } else {
            // With false, the first-side step handler does nothing: it neither pauses nor posts a
            // resume. onCameraPreviewStarted does the pausing instead.
            reportStepStart(false)
        }
        // Resuming comes after the side and overlay have been reset, so the camera returns with
        // the current step already set up.
        mRecognizerView?.resume()
    }

    override fun onPause() {
        super.onPause()
        mActivityState = ActivityState.STARTED
        mRecognizerView?.pause()
    }

    override fun onStop() {
        super.onStop()
        mActivityState = ActivityState.CREATED
        mRecognizerView?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mActivityState = ActivityState.DESTROYED
        // After the view is destroyed, the timer and the animator are cancelled so neither keeps
        // updating overlay views.
        mRecognizerView?.destroy()
        timerBottomPanel?.cancel()
        timerBottomPanel = null
        scanAnimator?.cancel()
    }

    /**
     * Forwards the change to the recognizer view, then updates both indicator views with the new
     * screen orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (mRecognizerView == null) {
            return
        }
        mRecognizerView?.changeConfiguration(newConfig)
        mOcrView?.setHostActivityOrientation(mRecognizerView?.hostScreenOrientation!!)
        mMrzPointsView?.setHostActivityOrientation(mRecognizerView?.hostScreenOrientation!!)
    }

    /**
     * Scanning is paused while the preview settles, then resumed after 500 ms, except for
     * PROOF_OF_ADDRESS, which is captured in manual mode only. Metering targets
     * the central third of the frame (x, y, width and height of 0.33 each), but only while
     * resumed.
     */
    override fun onCameraPreviewStarted() {

        pauseScanning()

        // The torch button stays hidden for the rest of this overlay's life. A rebuilt overlay
        // shows it again until the next preview start.
        if (!mRecognizerView!!.isCameraTorchSupported) {
            mIbTorch.visibility = View.INVISIBLE
        }

        if (mActivityState == ActivityState.RESUMED) {
            mRecognizerView?.setMeteringAreas(
                arrayOf(Rectangle(0.33f, 0.33f, 0.33f, 0.33f).toRectF()),
                true
            )
        }

        // A null doc also leads to the delayed resume, because null differs from
        // "PROOF_OF_ADDRESS".
        if (doc?.id != "PROOF_OF_ADDRESS") mHandler.postDelayed(
            { resumeScanning() },
            500
        )
    }

    override fun onCameraPreviewStopped() {}

    /**
     * Maps the error type to a message and only logs it as a WARNING; the screen stays open.
     * FeatureNotSupportedException sends an empty add_msg, and any other type is reported as
     * "Camera not ready".
     */
    override fun onError(error: Throwable) {
        var add_msg = ""
        if (error is CameraResolutionTooSmallException) {
            add_msg = "Camera resolution too low"
        } else if (error is RecognizerError) {
            add_msg = "There was an error starting a native recognizer"
        } else if (error is UnsatisfiedLinkError) {
            add_msg = "Native library not loaded"
        } else if (error is AutoFocusRequiredButNotSupportedException) {
            add_msg = "Autofocus required, but not supported"
        } else if (error is FeatureNotSupportedException) {
        } else if (error is SecurityException) {
            add_msg = "Camera permission not given"
        } else {
            add_msg = "Camera not ready"
        }

        APILog().sendMessage(
            "microblink_image_error", APILog.APILogType.WARNING,
            JSONObject().put("add_msg", add_msg)
        )
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onCameraPermissionDenied() {
        // Hands the denial to CameraPermissionManager, which requests the permission again.
        mCameraPermissionManager!!.askForCameraPermission()
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Forwards the permission result to CameraPermissionManager so it can go on with its
        // request.
        mCameraPermissionManager!!.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
    }

    /**
     * A failed autofocus clears the indicators, so stale dots do not stay over a blurred frame.
     */
    override fun onAutofocusFailed() {
        clearScanIndicatorViews()
    }

    override fun onAutofocusStarted(focusAreas: Array<Rect>?) {

    }

    override fun onAutofocusStopped(focusAreas: Array<Rect>?) {

    }

    /**
     * Called on resume, on failed detection, on autofocus failure, from initStep and from
     * restartVerification.
     */
    internal fun clearScanIndicatorViews() {
        mOcrView?.clearDisplayedContent()
        mMrzPointsView?.clearDisplayedContent()
    }

    /**
     * Updates both indicator views with the new screen orientation when the activity flips, and
     * does nothing before the recognizer view exists.
     */
    override fun onActivityFlip() {
        if (mRecognizerView != null) {
            mOcrView?.setHostActivityOrientation(mRecognizerView?.hostScreenOrientation!!)
            mMrzPointsView?.setHostActivityOrientation(mRecognizerView?.hostScreenOrientation!!)
        }
    }

    /**
     * UNSUCCESSFUL results are dropped and scanning goes on. Every other success type is handled
     * on the UI thread through runOnUiThread.
     */
    override fun onScanningDone(recognitionSuccessType: RecognitionSuccessType) {
        if (recognitionSuccessType == RecognitionSuccessType.UNSUCCESSFUL) {
            return
        }
        runOnUiThread { onScanDoneWithSuccess() }
    }


    /**
     * Goes on only when documentDataMatch is not Failed. For example, a front and back whose data
     * disagree give Failed, and the method returns with scanning still running. When it goes on,
     * it pauses scanning, extracts JSON from each recognizer, checks the document type, captures a
     * high-resolution frame and finishes.
     */
    private fun onScanDoneWithSuccess() {
        val recognizers = mRecognizerBundle?.recognizers
        if (recognizers == null || recognizers.size <= 0) {
            return
        }

        val singleRecognizer = mRecognizerBundle!!.recognizers[0]

        if (singleRecognizer is CombinedRecognizer) {
            val result: CombinedResult = singleRecognizer.combinedResult
            if (result.documentDataMatch != DataMatchResult.Failed) {
                val resultIntent = Intent()
                // setResult keeps the same Intent object, so the bundle written into it by
                // saveToIntent on the next line is part of the result.
                setResult(RESULT_OK, resultIntent)
                mRecognizerBundle!!.saveToIntent(resultIntent)

                // Pausing here stops further results from arriving while extraction and capture
                // run. If checkIsNeededDocument rejects the scan, or an exception is caught,
                // scanning stays paused.
                mRecognizerView?.pauseScanning()
                // The factory is set before ResultExtractorFactoryProvider.get() is called inside
                // the loop.
                ResultExtractorFactoryProvider.set(BlinkIdCustomResultExtractorFactory())
                val recognizers = mRecognizerBundle?.recognizers
                var resultJson = JSONObject()
                try {
                    recognizers?.forEach {
                        val blinkIdResultExtractor: BaseResultExtractor =
                            ResultExtractorFactoryProvider.get().createExtractor(it)
                        val resultData =
                            blinkIdResultExtractor.extractData(this, it)
                        resultData.forEach {
                            // Only the "total_result" entry is used, and the last one found wins.
                            // If none exists, resultJson stays empty and checkIsNeededDocument accepts
                            // it.
                            if (it.key == "total_result") {
                                resultJson = JSONObject(it.value)
                            }
                        }
                    }
                    APILog().sendMessage(
                        "microblink_auto_capture", APILog.APILogType.INFO,
                        JSONObject().put("screen", "main_doc")
                    )
                    // On a mismatch, checkIsNeededDocument has already invoked the error action,
                    // and no image is captured.
                    if (checkIsNeededDocument(resultJson)) {
                        getHighResImage {
                            finishWithResult(resultJson.toString())
                        }
                    }

                } catch (e: Exception) {
                    APILog().sendMessage(
                        "microblink_front_image_error", APILog.APILogType.INFO,
                        JSONObject().put("screen", "main_doc").put("error", e.message)
                    )
                }
            }
        }
    }

    /**
     * Rebuilding the overlay rebinds every view field and the torch button, and may start a new
     * help timer if none is running.
     */
    private fun initStep(isCameraPreviewStarted: Boolean) {
        clearScanIndicatorViews()
        mCameraOverlayRoot!!.removeAllViews()
        mCameraOverlayRoot!!.addView(createCombinedStepCameraOverlay())
        reportStepStart(isCameraPreviewStarted)
    }

    /**
     * With true, each step handler pauses scanning and schedules a resume after 1000 ms. With
     * false, neither step handler does anything.
     */
    internal fun reportStepStart(isCameraPreviewStarted: Boolean) {
        when (mCurrentCombinedSide) {
            CombinedSide.FIRST_SIDE -> onStartCombinedFirstSide(isCameraPreviewStarted)
            CombinedSide.SECOND_SIDE -> onStartCombinedSecondSide(isCameraPreviewStarted)
            null -> {}
        }
    }

    /**
     * Passes true unless the second side is active, and a null side also gives true.
     */
    private fun resumeScanning() {
        mRecognizerView?.resumeScanning(mCurrentCombinedSide != CombinedSide.SECOND_SIDE)
    }

    private fun pauseScanning() {
        mRecognizerView?.pauseScanning()
    }

    /**
     * The overlay is inflated without being attached (attachToRoot false) and is added to
     * mCameraOverlayRoot by the callers. The torch icon is restored from mTorchOn, so a rebuilt
     * overlay keeps the current torch state.
     */
    private fun createCombinedStepCameraOverlay(): View {
        val documentOverlay =
            layoutInflater.inflate(R.layout.activity_microbl_custom, mRecognizerView, false)

        documentOverlay.findViewById<View?>(R.id.viewfinderMarginTop)?.visibility = View.GONE
        mIbTorch = documentOverlay.findViewById(
            R.id.passbase_microbl_flash
        )
        setTorchButtonIcon(mTorchOn)
        mIbTorch.setOnClickListener(AddDocTorchClickListener(this))
        initCustomView(documentOverlay as ViewGroup)

        return documentOverlay
    }

    /**
     * Can be called from any thread, because the icon change itself is run on the UI thread.
     */
    internal fun setTorchButtonIcon(torchOn: Boolean) {
        runOnUiThread {
            if (torchOn) {
                mIbTorch.setImageResource(R.drawable.aic_micribl_flash_on)
            } else {
                mIbTorch.setImageResource(R.drawable.aic_micribl_flash_off)
            }
        }
    }

    /**
     * With true: scanning pauses at once, then resumeScanning runs 1000 ms later on the main
     * handler.
     */
    private fun onStartCombinedFirstSide(isCameraPreviewStarted: Boolean) {
        if (isCameraPreviewStarted) {
            pauseScanning()
        }

        if (isCameraPreviewStarted) {
            mHandler.postDelayed(
                { resumeScanning() },
                1000
            )
        }
    }

    /**
     * Same sequence as the first side, and resumeScanning passes false here because
     * mCurrentCombinedSide is SECOND_SIDE.
     */
    private fun onStartCombinedSecondSide(isCameraPreviewStarted: Boolean) {
        if (isCameraPreviewStarted) {
            pauseScanning()
        }

        if (isCameraPreviewStarted) {
            mHandler.postDelayed(
                { resumeScanning() },
                1000
            )
        }
    }

    /**
     * Clears both captures and moves back to the first side. reportStepStart(true) pauses and
     * posts a resume for 1000 ms later, and the direct resumeScanning call then restarts scanning
     * at once, so resumeScanning runs twice.
     */
    internal fun restartVerification() {
        resultHighResImagesAddDocs[0] = null
        resultHighResImagesAddDocs[1] = null
        if (mCurrentCombinedSide != null) {
            mCurrentCombinedSide = CombinedSide.FIRST_SIDE
        }

        clearScanIndicatorViews()
        reportStepStart(true)
        resumeScanning()
    }

    /**
     * Binds the view fields from the new overlay, wires the help, scan and back buttons, starts
     * the help timer, and then sets up either manual mode or the automatic scan animation.
     */
    private fun initCustomView(documentOverlay: ViewGroup) {
        centerAnimImg = documentOverlay.findViewById(R.id.passbase_microbl_anim)
        centerAnimImgAdd = documentOverlay.findViewById(R.id.passbase_microbl_anim_add)
        centerBgAnimImg = documentOverlay.findViewById<ImageView>(R.id.passbase_microbl_bg_img)
        // The background image starts fully transparent.
        centerBgAnimImg.setAlpha(0.0f)
        bottomPanel = documentOverlay.findViewById(R.id.passbase_microbl_scan_layout)
        helpText = documentOverlay.findViewById(R.id.passbase_microbl_help)
        hintTxt = documentOverlay.findViewById(R.id.passbase_microbl_hint)
        scanFrameView = documentOverlay.findViewById(R.id.fragment_scan_corners)

        // The scan frame stays hidden until manual capture is entered, through the help button or
        // PROOF_OF_ADDRESS.
        scanFrameView.setVisibility(View.GONE)

        // Switches to manual capture. Over 300 ms the bottom panel slides up from 1000 px below,
        // the help text slides off the top and the scan frame fades in. Captures are cleared,
        // automatic scanning pauses and the help timer stops.
        helpText.setOnClick {
            APILog().sendMessage(
                "microblink_help", APILog.APILogType.INFO,
                JSONObject().put("screen", "add_doc")
            )

            //scan_layout
            bottomPanel.translationY = 1000.0f
            bottomPanel.setVisibility(View.VISIBLE)
            bottomPanel.animate().setDuration(300).translationY(0.0f).start()
            //centerImage
            centerAnimImg.setAlpha(0.0f)
            //helpText
            helpText.animate().setDuration(300).translationY(-1000.0f).start()
            //camera Scan Layout
            scanFrameView.setAlpha(0.0f)
            scanFrameView.visibility = View.VISIBLE
            scanFrameView.animate().setDuration(300).alpha(1.0f).start()
            showHint(false)
            centerAnimImgAdd.visibility = View.GONE

            resultHighResImagesAddDocs[0] = null
            resultHighResImagesAddDocs[1] = null
            mRecognizerView?.pauseScanning()

            timerBottomPanel?.cancel()
            timerBottomPanel = null
        }

        val scanBtn = documentOverlay.findViewById<View>(R.id.passbase_microbl_scan_btn)
        // The scan button's behaviour lives in ScanButtonAction, which receives this activity.
        scanBtn.setOnClick(action = ScanButtonAction(this))
        val backBtn = documentOverlay.findViewById<View>(R.id.passbase_microbl_back)
        backBtn.setOnClick {
            onBackPressed()
        }

        // Only one timer is created: it first fires after delayForHelpBtn (10000 ms) and then
        // every 1000 ms.
        if (timerBottomPanel == null) {
            timerBottomPanel = Timer()
            timerBottomPanel!!.schedule(
                ScheduleTask(this),
                delayForHelpBtn,
                1000
            )

        }


        // A null doc gives false, so only PROOF_OF_ADDRESS starts in manual mode.
        val isScanOnManualMode = doc?.id == "PROOF_OF_ADDRESS"

        if (isScanOnManualMode) {

            // Enters manual mode the same way the help button does, except that the scan frame
            // appears at full opacity without fading in.
            bottomPanel.translationY = 1000.0f
            bottomPanel.visibility = View.VISIBLE
            bottomPanel.animate().setDuration(300).translationY(0.0f).start()

            showHint(false)
            resultHighResImagesAddDocs[0] = null
            resultHighResImagesAddDocs[1] = null
            mRecognizerView?.pauseScanning()
            timerBottomPanel?.cancel()
            timerBottomPanel = null
            centerAnimImg.setAlpha(0.0f)
            centerAnimImgAdd.setAlpha(0.0f)
            scanFrameView.visibility = View.VISIBLE
            scanFrameView.setAlpha(1.0f)
        } else {
            // In automatic mode the hint names the front side and the reticle and ring animations
            // start.
            showHint(false)
            showScanAnimation()
        }
    }

    /**
     * The format string gets the side first and the document name second. For example, isBackSide
     * true fills the first placeholder with R.string.back.
     */
    internal fun showHint(isBackSide: Boolean) {
        runOnUiThread {
            val side = if (isBackSide) getString(R.string.back) else getString(R.string.front)
            val docName = doc?.name(this)
            val title = getString(R.string.passportVerificationExplanationTitle)
            hintTxt.setText(String.format(title, side, docName))
        }
    }

    /**
     * The reticle is reset to no rotation and full transparency, then fades in over 100 ms on the
     * UI thread.
     */
    internal fun showScanAnimation() {
        runOnUiThread {
            centerAnimImg.setRotationY(0.0f)
            centerAnimImg.setAlpha(0.0f)
            centerAnimImg.setImageResource(R.drawable.mb_reticle_default)
            centerAnimImg.animate().setDuration(100).alpha(1.0f).start()
        }
        centerAnimImgAdd.visibility = View.VISIBLE
        // Each 1 s cycle scales the ring from 0.45 to 1.0 while its alpha falls from 0.55 to 0. At
        // 9999 repeats it runs for about 2.8 hours, unless the next call or onDestroy cancels it.
        scanAnimator?.cancel()
        // Worked example: at an animated value of 0.7 the ring is drawn at 70% scale with an alpha
        // of 0.3.
        val animator = ValueAnimator.ofFloat(0.45f, 1.0f)
        animator.duration = 1000
        animator.repeatMode = ValueAnimator.RESTART
        animator.repeatCount = 9999
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            centerAnimImgAdd.scaleX = value
            centerAnimImgAdd.scaleY = value
            centerAnimImgAdd.alpha = 1.0f - value
        }
        animator.start()
        scanAnimator = animator

    }

    /**
     * The UI work happens in FrontBackAnimationTask, which runs on the UI thread and receives
     * onAnimationEnd.
     */
    internal fun showFrontBackAnimation(onAnimationEnd: () -> Unit) {
        runOnUiThread(FrontBackAnimationTask(this, onAnimationEnd))
    }


    /**
     * Fills the first empty slot. First call: the front goes into slot 0; a document that needs a
     * back side gets the flip animation and back hint, any other finishes. Second call: the back
     * goes into slot 1 and the flow finishes. Any later call finishes without storing the image.
     */
    internal fun onGetHighResImageInManualMode(highResImageWrapper: HighResImageWrapper) {

        APILog().sendMessage(
            "microblink_manual_capture", APILog.APILogType.INFO,
            JSONObject().put("screen", "add_doc")
        )
        runOnUiThread {
            if (resultHighResImagesAddDocs[0] == null) {
                resultHighResImagesAddDocs[0] = highResImageWrapper
                if (doc != null && doc!!.isNeedBackSide) {
                    showFrontBackAnimation(AnimationEndAction)
                    showHint(true)
                } else {
                    finishWithResult()
                }

            } else if (resultHighResImagesAddDocs[1] == null) {
                resultHighResImagesAddDocs[1] = highResImageWrapper
                finishWithResult()
            } else {
                finishWithResult()
            }
        }
    }

    /**
     * The captured frame and onDone both go to HighResImageCallback with this activity.
     */
    internal fun getHighResImage(onDone: () -> Unit) {
        mRecognizerView?.captureHighResImage(HighResImageCallback(this, onDone))
    }

    /**
     * Reads data.result.mrzData.documentType, and any missing level gives "". For example,
     * TYPE_PASSPORT when PASSPORT is needed passes, TYPE_PASSPORT for DRIVERS_LICENSE fails, and
     * any non-passport type, including "", passes.
     */
    private fun checkIsNeededDocument(jsonMain: JSONObject): Boolean {
        val neededDoc = doc?.id
        val scanDoc = try {
            jsonMain.getJSONObject("data")
                .getJSONObject("result")
                .getJSONObject("mrzData")
                .getString("documentType")
        } catch (e: Exception) {
            ""
        }

        // The action is built every time but invoked only on a mismatch.
        val showError = AddDocShowErrorAction(this)

        if (scanDoc == "TYPE_PASSPORT" && neededDoc == "DRIVERS_LICENSE") {
            showError.invoke()
            return false
        } else if (scanDoc == "TYPE_PASSPORT" && neededDoc != "PASSPORT") {
            showError.invoke()
            return false
        }
        return true
    }

    /**
     * In manual mode no JSON is passed, so the record's extracted data is "".
     */
    private fun finishWithResult(
        resultJsonAddDocs: String? = null,
    ) {
        // The scan frame fades out over 300 ms while the images are saved.
        scanFrameView.animate().setDuration(300).alpha(0.0f).start()

        // Stopping the timer here means ScheduleTask does not run after the flow has finished.
        timerBottomPanel?.cancel()
        timerBottomPanel = null

        // Each slot is converted only when it holds a wrapper with an image. An empty slot gives a
        // null bitmap, and goToNextView sends an immediate report for it.
        val frontImg: Bitmap? = resultHighResImagesAddDocs[0]?.image?.convertToBitmap()
        val backImg: Bitmap? = resultHighResImagesAddDocs[1]?.image?.convertToBitmap()

        goToNextView(frontImg, backImg, resultJsonAddDocs)

    }

    /**
     * Exactly two reports always reach the handler, one per side, either from a save callback or
     * from sendEmptyMessage. The count therefore reaches 2 once, after both sides are done.
     */
    private fun goToNextView(frontImg: Bitmap?, backImg: Bitmap?, json: String?) {

        showUploadAnimation()

        // Counts finished image saves; moves on once both sides are done
        var processCount = 0
        val images = mutableListOf<APIImageData>()
        // Handler(Callback) binds to the calling thread's Looper. Each image-save callback reports
        // through it with its APIImageData, and a side with no bitmap reports at once with none.
        // The second report replaces the additional document's record in apiData.apiDocData (the
        // front first), finishes the activity and advances the router.
        val handler =
            Handler { msg ->
                processCount++
                (msg.obj as? APIImageData)?.let { images.add(it) }
                // Sorting by isBackSide puts false before true.
                if (processCount >= 2) {
                    images.sortBy { it.isBackSide }
                    apiData.removeAddDocs()
                    // A null json, which is what manual captures pass, is stored as "". The record
                    // is added only when doc is non-null.
                    doc?.let { apiData.apiDocData.add(APICompleteVerificationData(it.id, images, json ?: "", it.isMainDoc)) }
                    // finish() comes before router.nextStep(), so this activity is already
                    // finishing when the next step starts.
                    finish()
                    router.nextStep()
                }
                true
            }
        // The front image is saved as photo_add_front.png, and FrontSaveCallback reports to the
        // handler when the save is done.
        if (frontImg != null) {
            frontImg.save(this, "photo_add_front.png", FrontSaveCallback(handler))
        } else {
            handler.sendEmptyMessage(0)
        }
        if (backImg != null) {
            backImg.save(this, "photo_add_back.png", BackSaveCallback(handler))
        } else {
            handler.sendEmptyMessage(0)
        }
    }


    /**
     * The upload screen is handed to router.showUploadScreen with this activity while the images
     * are being saved.
     */
    private fun showUploadAnimation() {
        router.showUploadScreen(this)
    }

}
