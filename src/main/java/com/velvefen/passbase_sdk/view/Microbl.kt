/*
 * Runs a camera screen that reads an identity document with a combined front-and-back recognizer,
 * captures a high-resolution frame of each side, and passes the images and the extracted JSON to
 * apiData before opening the next screen. onCreate builds the recognizer view and its overlay, and
 * the lifecycle methods forward start, resume, pause, stop and destroy to that view. When the
 * front side is read, a metadata callback stores the front frame and plays a flip animation.
 * onScanningDone then extracts the JSON, checks the document type, captures one more frame and
 * calls finishWithResult. A manual button takes the same path through
 * onGetHighResImageInManualMode. These paths share the two-slot image array, mCurrentCombinedSide,
 * the help timer and the pulse animator. The lateinit view fields are only set once initCustomView
 * has run, so the overlay must be built before anything touches them.
 */
package com.velvefen.passbase_sdk.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.microblink.MicroblinkSDK
import com.microblink.entities.recognizers.Recognizer
import com.microblink.entities.recognizers.RecognizerBundle
import com.microblink.entities.recognizers.blinkid.CombinedRecognizer
import com.microblink.entities.recognizers.blinkid.DataMatchResult
import com.microblink.entities.recognizers.blinkid.generic.BlinkIdCombinedRecognizer
import com.microblink.geometry.Rectangle
import com.microblink.hardware.SuccessCallback
import com.microblink.hardware.camera.AutoFocusRequiredButNotSupportedException
import com.microblink.hardware.camera.CameraResolutionTooSmallException
import com.microblink.hardware.camera.CameraType
import com.microblink.hardware.orientation.Orientation
import com.microblink.image.highres.HighResImageWrapper
import com.microblink.metadata.MetadataCallbacks
import com.microblink.metadata.detection.FailedDetectionCallback
import com.microblink.metadata.detection.points.DisplayablePointsDetection
import com.microblink.metadata.detection.points.PointsDetectionCallback
import com.microblink.metadata.glare.GlareCallback
import com.microblink.metadata.recognition.FirstSideRecognitionCallback
import com.microblink.recognition.FeatureNotSupportedException
import com.microblink.recognition.RecognitionSuccessType
import com.microblink.recognition.RecognizerError
import com.microblink.util.CameraPermissionManager
import com.microblink.view.CameraAspectMode
import com.microblink.view.CameraEventsListener
import com.microblink.view.OnActivityFlipListener
import com.microblink.view.OrientationAllowedListener
import com.microblink.view.ocrResult.OcrResultDotsView
import com.microblink.view.recognition.HighResImageListener
import com.microblink.view.recognition.RecognizerRunnerView
import com.microblink.view.recognition.ScanResultListener
import com.microblink.view.viewfinder.points.PointSetView
import com.velvefen.passbase_sdk.API
import com.velvefen.passbase_sdk.API.LogErrorType
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.dpToPx
import com.velvefen.passbase_sdk.setOnClick
import com.velvefen.passbase_sdk.microblink.result.extract.ResultExtractorFactoryProvider
import com.velvefen.passbase_sdk.microblink.result.extract.blinkidcustom.BlinkIdCustomResultExtractorFactory
import com.velvefen.passbase_sdk.view.upload_screen.apiData
import com.velvefen.passbase_sdk.view.upload_screen.UploadingScreen

import java.util.Timer
import kotlin.concurrent.schedule

import org.json.JSONObject

/**
 * The recognizer view calls back into the activity through all three listener interfaces. Camera
 * events, scan results and orientation flips all arrive here.
 */
class Microbl : AppCompatActivity(),
    CameraEventsListener, OnActivityFlipListener, ScanResultListener {

    /**
     * The side the scan step expects. resumeScanning and reportStepStart both branch on it.
     */
    enum class CombinedSide {
        FIRST_SIDE, SECOND_SIDE
    }

    /**
     * Bound to the main looper, so the delayed resumeScanning posts run on the UI thread.
     * onDestroy drops every pending post.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the single recognizer that onScanDoneWithSuccess reads results from.
     */
    private var mRecognizerBundle: RecognizerBundle? = null

    /**
     * Changes only after setTorchState reports success, so the torch icon follows the real torch
     * state rather than the taps.
     */
    internal var mTorchOn = false

    /**
     * Set again each time an overlay is inflated, so it always points at the torch button of the
     * current overlay.
     */
    private lateinit var mIbTorch: ImageView
    private var mCameraOverlayRoot: FrameLayout? = null
    internal var mRecognizerView: RecognizerRunnerView? = null

    private lateinit var bottomPanel: View
    internal lateinit var helpText: View
    internal lateinit var centerAnimImg: ImageView
    internal lateinit var centerAnimImgAdd: ImageView
    private lateinit var centerBgAnimImg: ImageView

    private lateinit var hintTxt: TextView
    private lateinit var scanFrameView: View

    private var mCameraPermissionManager: CameraPermissionManager? = null
    private var mOcrView: OcrResultDotsView? = null
    private var mMrzPointsView: PointSetView? = null

    /**
     * Nullable on purpose: reportStepStart does nothing when it is null, and restartVerification
     * leaves a null value as null.
     */
    internal var mCurrentCombinedSide: CombinedSide? = CombinedSide.FIRST_SIDE

    /**
     * Follows the lifecycle callbacks. onCameraPreviewStarted sets metering areas only while this
     * is RESUMED.
     */
    private var mActivityState = ActivityState.DESTROYED

    /**
     * Milliseconds before the help text first appears, so 15 seconds after the overlay is built.
     */
    private val delayForHelpBtn = 15000L

    /**
     * Slot 0 holds the front image and slot 1 the back. Null means that side has not been captured
     * yet. Both are emptied once finishWithResult has handed them to apiData.
     */
    internal val resultHighResImagesMainDocs = arrayOfNulls<HighResImageWrapper>(2)

    // The running pulse on centerAnimImgAdd; a new pulse replaces it.
    private var pulseAnimator: ValueAnimator? = null

    /**
     * Created only when null in initCustomView. It is cancelled and set to null when help is
     * tapped, in finishWithResult and in onDestroy, so the next overlay build can start a new one.
     */
    internal var timerBottomPanel: Timer? = null
    /**
     * The license is registered before setContentView and initRecognizerView create the recognizer
     * view. The permission overlay is added only if the manager provides one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing 0 for both animations opens the screen with no transition.
        overridePendingTransition(0, 0)
        mTorchOn = false
        // Selects the entry in docList that drives the overlay size, the hint text, the back-side
        // rule and the document check. It defaults to 0 when the extra is absent.
        documentIndex = intent.getIntExtra("documentIndex", 0)
        MicroblinkSDK.setShowTimeLimitedLicenseWarning(false)
        MicroblinkSDK.setLicenseKey(
            "YOUR_MICROBLINK_LICENSE_KEY",
            "YOUR_MICROBLINK_LICENSEE", this@Microbl
        )
        setContentView(R.layout.activity_microbl)
        API.setCustomizeUI(this)
        initRecognizerView()
        val vgRoot = findViewById<ViewGroup>(R.id.rootRecognizerView)
        mCameraPermissionManager = CameraPermissionManager(this)
        // Can be null. The overlay is attached to the root view only when one is returned.
        val permissionOverlay = mCameraPermissionManager!!.askPermissionOverlay
        if (permissionOverlay != null) {
            vgRoot.addView(permissionOverlay)
        }
        API.logError("screen_scan", LogErrorType.INFO, JSONObject().apply {
            put("screen", "main_doc")
        }.toString())

        // Paired with updateTimeForActivity in onBackPressed and endTimeForActivity in
        // goToNextView.
        API.startTimeForActivity(this)
    }

    /**
     * super closes the activity first. Then the slide-back transition replaces the default one and
     * the close is logged.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        API.logError("microblink_closed", LogErrorType.INFO, JSONObject().put("screen", "main_doc").toString())
        API.updateTimeForActivity()
    }

    private fun initRecognizerView() {
        mRecognizerBundle = RecognizerBundle(*mutableListOf<Recognizer<*>>().toTypedArray())
        // The bundle holds exactly one BlinkIdCombinedRecognizer, so index 0 in
        // onScanDoneWithSuccess is always that recognizer.
        mRecognizerBundle = RecognizerBundle(
            *mutableListOf<Recognizer<*>>(
                BlinkIdCombinedRecognizer()
            ).toTypedArray()
        )

        mRecognizerView = findViewById(R.id.recognizerView)
        mRecognizerView?.setForceUseLegacyCamera(true)
        mRecognizerView?.setRecognizerBundle(mRecognizerBundle)
        mRecognizerView?.setCameraType(CameraType.CAMERA_BACKFACE)
        mRecognizerView?.setAspectMode(CameraAspectMode.ASPECT_FILL)
        mRecognizerView?.setScanResultListener(this)
        mRecognizerView?.setCameraEventsListener(this)
        mRecognizerView?.setInitialOrientation(Orientation.ORIENTATION_PORTRAIT)
        mRecognizerView?.setPinchToZoomAllowed(false)
        // Required for the captureHighResImage calls made by getHighResImage and by the manual
        // button.
        mRecognizerView?.setHighResFrameCaptureEnabled(true)
        // The listener returns true, so every device orientation is accepted.
        mRecognizerView?.setOrientationAllowedListener(OrientationAllowedListener { true })
        // Sets the recognizer timeout to 30000 ms (30 seconds).
        mRecognizerBundle?.setNumMsBeforeTimeout(30000)
        // create() runs after all the setters above, so the view starts with this configuration.
        // The child views are added afterwards.
        mRecognizerView?.create()

        // PointSetView shows points of interest on top of the camera frame
        mMrzPointsView = PointSetView(
            this, null,
            mRecognizerView?.getHostScreenOrientation() ?: 0,
            7, ContextCompat.getColor(this, R.color.mb_mrz_point_color)
        )
        mRecognizerView?.addChildView(mMrzPointsView!!, false)

        mOcrView = OcrResultDotsView(
            this,
            mRecognizerView?.getHostScreenOrientation() ?: 0,
            mRecognizerView?.getInitialOrientation()
        )
        mRecognizerView?.addChildView(mOcrView!!.getView(), false)
        mCameraOverlayRoot = FrameLayout(this)
        mCameraOverlayRoot!!.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The overlay root always holds one overlay. initStep clears it and inflates a new one.
        mCameraOverlayRoot!!.addView(createCombinedStepCameraOverlay())
        mRecognizerView?.addChildView(mCameraOverlayRoot!!, true)
        setupMetadataCallbacks()
    }

    /**
     * Failed detections and autofocus failures both clear the dot views. Glare reports are
     * ignored. Point detections are drawn on the OCR dots view while the MRZ point set is cleared.
     */
    private fun setupMetadataCallbacks() {

        val metadataCallbacks = MetadataCallbacks()
        metadataCallbacks.setFailedDetectionCallback(FailedDetectionCallback {
            clearScanIndicatorViews()
        })
        metadataCallbacks.setGlareCallback(GlareCallback { })
        metadataCallbacks.setPointsDetectionCallback(PointsDetectionCallback { displayablePointsDetection: DisplayablePointsDetection ->
            API.log("displayablePointsDetection " + displayablePointsDetection.getDetectionStatus().name)
            mOcrView!!.addDisplayablePointsDetection(displayablePointsDetection)
            mMrzPointsView?.clearDisplayedContent()
        })
        // This fires when the combined recognizer has read the front side. While the step is still
        // FIRST_SIDE, the front frame is captured into slot 0 and the flip animation and back-side
        // hint are shown.
        metadataCallbacks.setFirstSideRecognitionCallback(FirstSideRecognitionCallback {
            if (mCurrentCombinedSide == CombinedSide.FIRST_SIDE) {
                // Slot 0 is empty at this stage, so getHighResImage stores the front frame there.
                // The empty callback means nothing else happens.
                getHighResImage {}
                showFrontBackAnimation {}
                showHint(true)
            }
        })

        // set listener that will be notified with metadata events
        mRecognizerView?.setMetadataCallbacks(metadataCallbacks)
    }

    /**
     * Starts the recognizer view. Frame processing begins only in onResume.
     */
    override fun onStart() {
        super.onStart()
        mActivityState = ActivityState.STARTED
        mRecognizerView?.start()
    }

    /**
     * If the screen comes back on SECOND_SIDE, it falls back to FIRST_SIDE and initStep rebuilds
     * the overlay. Otherwise reportStepStart(false) runs, and both side handlers only act when
     * their flag is true.
     */
    override fun onResume() {
        super.onResume()
        mActivityState = ActivityState.RESUMED
        clearScanIndicatorViews()
        if (mCurrentCombinedSide == CombinedSide.SECOND_SIDE) {
            mCurrentCombinedSide = CombinedSide.FIRST_SIDE
            initStep(false)
        } else {
            reportStepStart(false)
        }

        // start processing of camera frames
        mRecognizerView?.resume()
    }

    /**
     * Moves the state back to STARTED so onCameraPreviewStarted will not set metering areas while
     * paused.
     */
    override fun onPause() {
        super.onPause()
        mActivityState = ActivityState.STARTED

        // stop processing of camera frames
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

        // free all resources used by this Views
        mRecognizerView?.destroy()
        // The timer, the pulse and the pending delayed resumes are cancelled so their callbacks
        // stop posting view updates after destroy.
        timerBottomPanel?.cancel()
        timerBottomPanel = null
        pulseAnimator?.cancel()
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Nothing is forwarded if the recognizer view was never created. Both overlay views are then
     * given the new host orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (mRecognizerView == null) {
            return
        }

        // forward the configuration change to the recognizer view and the overlay views
        mRecognizerView?.changeConfiguration(newConfig)
        mOcrView?.setHostActivityOrientation(mRecognizerView!!.getHostScreenOrientation())
        mMrzPointsView?.setHostActivityOrientation(mRecognizerView!!.getHostScreenOrientation())
    }

    /**
     * This method is from CameraEventsListener interface and gets called when camera preview starts.
     */
    override fun onCameraPreviewStarted() {
        // Scanning stays paused until the handler resumes it 500 ms later. The torch button must
        // already exist, which holds because onCreate inflated the overlay before the preview
        // could start.
        pauseScanning()
        if (!mRecognizerView!!.isCameraTorchSupported()) {
            mIbTorch.setVisibility(View.INVISIBLE)
        }
        if (mActivityState == ActivityState.RESUMED) {
            // The metering rectangle is given as relative values, all 0.33, and is applied only
            // while the activity is RESUMED.
            mRecognizerView?.setMeteringAreas(
                arrayOf(
                    Rectangle(
                        0.33f,
                        0.33f,
                        0.33f,
                        0.33f
                    ).toRectF()
                ), true
            )
        }
        mHandler.postDelayed({ resumeScanning() }, 500L)
    }

    override fun onCameraPreviewStopped() {}

    /**
     * This method is from CameraEventsListener interface and it will get called if there was some
     * error during camera setup. The error is logged.
     *
     * @param throwable throwable that has caused error
     */
    override fun onError(throwable: Throwable) {
        // The specific camera and recognizer types are checked first. A SecurityException gives
        // "Camera permission not given", and any other type except FeatureNotSupportedException
        // gives "Camera not ready". A FeatureNotSupportedException keeps the empty message but is
        // still logged.
        var message = ""
        if (throwable is CameraResolutionTooSmallException) {
            // camera could not be opened in resolution that is high enough for ideal scanning
            message = "Camera resolution too low"
        } else if (throwable is RecognizerError) {
            // recognizer could not be setup
            message = "There was an error starting a native recognizer"
        } else if (throwable is UnsatisfiedLinkError) {
            // native library could not be loaded
            message = "Native library not loaded"
        } else if (throwable is AutoFocusRequiredButNotSupportedException) {
            // this device doesn't support autofocus, but it is required
            message = "Autofocus required, but not supported"
        } else if (throwable !is FeatureNotSupportedException) {
            message = if (throwable is SecurityException) {
                // camera permission not given
                "Camera permission not given"
            } else {
                // camera not ready
                "Camera not ready"
            }
        }
        API.logError(
            "microblink_front_image_error",
            LogErrorType.WARNING,
            JSONObject().apply {
                put("screen", "main_doc")
                put("error", message)
            }.toString()
        )
    }

    /**
     * This method gets called if this activity is running on Android 6.0+ and some permission
     * couldn't be automatically granted to the application.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onCameraPermissionDenied() {
        // Ask for camera permission. This will show a dialog to user.
        mCameraPermissionManager!!.askForCameraPermission()
    }

    /**
     * This method gets called if this activity is running on Android 6.0+ if some permission
     * was granted or denied. The result is passed on to the camera permission manager.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Forwards the permission result to the camera permission manager.
        mCameraPermissionManager!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onAutofocusStarted(focusAreas: Array<Rect>?) {
    }

    override fun onAutofocusStopped(focusAreas: Array<Rect>?) {
    }

    override fun onAutofocusFailed() {
        clearScanIndicatorViews()
    }

    /**
     * Called on failed detection, autofocus failure, resume, step start and restart so stale dots
     * and points do not stay on screen.
     */
    internal fun clearScanIndicatorViews() {
        mOcrView?.clearDisplayedContent()
        mMrzPointsView?.clearDisplayedContent()
    }

    /**
     * Passes the new host orientation to both overlay views, but only once the recognizer view
     * exists.
     */
    override fun onActivityFlip() {
        if (mRecognizerView != null) {
            mOcrView?.setHostActivityOrientation(mRecognizerView!!.getHostScreenOrientation())
            mMrzPointsView?.setHostActivityOrientation(mRecognizerView!!.getHostScreenOrientation())
        }
    }

    /**
     * This method is part of ScanResultListener interface that gets called when scanning
     * finishes with some result.
     *
     * @param recognitionSuccessType result state.
     */
    override fun onScanningDone(recognitionSuccessType: RecognitionSuccessType) {
        // UNSUCCESSFUL results are ignored. Any other result is handled by onScanDoneWithSuccess
        // on the UI thread.
        API.log("onScanningDone recognitionSuccessType " + recognitionSuccessType.name)
        if (recognitionSuccessType == RecognitionSuccessType.UNSUCCESSFUL) {
            return
        }
        runOnUiThread { onScanDoneWithSuccess() }
    }

    /**
     * Reads the combined result, saves the bundle into the activity result, extracts the JSON,
     * checks the document type, then captures one more frame and finishes.
     */
    private fun onScanDoneWithSuccess() {
        // A null or empty bundle counts as size 0, so the method returns before the index below.
        if ((mRecognizerBundle?.getRecognizers()?.size ?: 0) == 0) {
            API.log("onScanDoneWithSuccess mRecognizerBundle.recognizers.size == 0")
            return
        }
        val recognizer: Recognizer<*> = mRecognizerBundle!!.getRecognizers()!![0]
        API.log("onScanDoneWithSuccess " + (recognizer is CombinedRecognizer))
        if (recognizer is CombinedRecognizer) {
            val combinedResult = recognizer.getCombinedResult()
            // Failed returns before pauseScanning runs, so a document-data mismatch leaves
            // scanning active. Success and NotPerformed both continue.
            when (combinedResult.getDocumentDataMatch()) {
                DataMatchResult.Failed -> return
                DataMatchResult.Success, DataMatchResult.NotPerformed ->
                    // put scanning result in the activity result intent
                    {
                        val intent = Intent()
                        setResult(Activity.RESULT_OK, intent)
                        // saveToIntent fills the same Intent object that setResult already
                        // received.
                        mRecognizerBundle!!.saveToIntent(intent)
                    }
            }
            mRecognizerView?.pauseScanning()

            // set result extractor used to process mRecognizerBundle results
            ResultExtractorFactoryProvider.set(BlinkIdCustomResultExtractorFactory())
            val recognizers: Array<Recognizer<*>?>? = mRecognizerBundle?.getRecognizers()
            try {
                var jsonMain = JSONObject()
                if (recognizers != null) {
                    for (r in recognizers) {
                        val resultExtractor = ResultExtractorFactoryProvider.get()
                            .createExtractor(r)
                        val extractedData = resultExtractor.extractData(this, r)
                        for (entry in extractedData) {
                            // Only the "total_result" entry is parsed. If several recognizers
                            // returned one, the last one parsed is kept.
                            if (entry.key == "total_result") {
                                jsonMain = JSONObject(entry.value)
                            }
                        }
                    }
                }
                API.logError(
                    "microblink_auto_capture",
                    LogErrorType.INFO,
                    JSONObject().put("screen", "main_doc").toString()
                )

                // If the check passes, the next free slot receives a second frame: slot 1 when the
                // front is already stored, slot 0 otherwise. If it fails, checkIsNeededDocument
                // has already scheduled a restart and nothing finishes.
                if (checkIsNeededDocument(jsonMain)) {
                    getHighResImage {
                        finishWithResult(jsonMain.toString())
                    }
                }
            } catch (e: java.lang.Exception) {
                API.log("getResult " + e.message)
                API.logError(
                    "microblink_front_image_error",
                    LogErrorType.INFO,
                    JSONObject().apply {
                        put("screen", "main_doc")
                        put("error", e.message)
                    }.toString()
                )
            }
        }
    }

    /**
     * Rebuilds the overlay from scratch. This sets every lateinit view field again and restarts
     * the hint and the pulse before the step start is reported.
     */
    private fun initStep(isCameraPreviewStarted: Boolean) {
        clearScanIndicatorViews()
        mCameraOverlayRoot!!.removeAllViews()
        mCameraOverlayRoot!!.addView(createCombinedStepCameraOverlay())
        reportStepStart(isCameraPreviewStarted)
    }

    /**
     * Sends the current side to its start handler. A null side does nothing.
     */
    internal fun reportStepStart(isCameraPreviewStarted: Boolean) {
        if (mCurrentCombinedSide != null) {
            when (mCurrentCombinedSide) {
                CombinedSide.FIRST_SIDE -> onStartCombinedFirstSide(isCameraPreviewStarted)
                CombinedSide.SECOND_SIDE -> onStartCombinedSecondSide(isCameraPreviewStarted)
                else -> {}
            }
        }
    }

    private fun resumeScanning() {
        if (mRecognizerView == null) {
            return
        }
        // Passes false while on SECOND_SIDE and true on FIRST_SIDE.
        if (mCurrentCombinedSide == CombinedSide.SECOND_SIDE) {
            mRecognizerView!!.resumeScanning(false)
        } else {
            mRecognizerView!!.resumeScanning(true)
        }
    }

    private fun pauseScanning() {
        mRecognizerView?.pauseScanning()
    }

    /**
     * The overlay is inflated with the recognizer view as parent for its layout params but is not
     * attached. The caller attaches it to mCameraOverlayRoot.
     */
    private fun createCombinedStepCameraOverlay(): View {
        val vgCameraOverlay = layoutInflater.inflate(
            R.layout.activity_microbl_custom, mRecognizerView, false
        )

        val viewfinderMarginTop = vgCameraOverlay.findViewById<View>(R.id.viewfinderMarginTop)
        // the top margin spacer is not used in this overlay
        viewfinderMarginTop?.visibility = View.GONE
        mIbTorch = vgCameraOverlay.findViewById(R.id.passbase_microbl_flash)
        setTorchButtonIcon(mTorchOn)
        mIbTorch.setOnClickListener {
            // Requests the opposite of mTorchOn. The flag and the icon change only when the
            // callback reports success.
            mRecognizerView?.setTorchState(!mTorchOn, SuccessCallback { success ->
                if (success) {
                    mTorchOn = !mTorchOn
                    setTorchButtonIcon(mTorchOn)
                }
            })
        }

        initCustomView(vgCameraOverlay as ViewGroup)
        return vgCameraOverlay
    }

    internal fun setTorchButtonIcon(on: Boolean) {
        // Uses runOnUiThread so the method can be called from the torch callback as well as from
        // the UI thread.
        runOnUiThread {
            if (on) {
                mIbTorch.setImageResource(R.drawable.aic_micribl_flash_on)
            } else {
                mIbTorch.setImageResource(R.drawable.aic_micribl_flash_off)
            }
        }
    }

    /**
     * Acts only when the preview has started. Scanning is paused and resumed after 1000 ms.
     */
    private fun onStartCombinedFirstSide(isCameraPreviewStarted: Boolean) {
        if (isCameraPreviewStarted) {
            pauseScanning()
        }
        if (isCameraPreviewStarted) {
            mHandler.postDelayed({ resumeScanning() }, 1000L)
        }
    }

    /**
     * Same as the first side, but with a 5000 ms pause before scanning resumes.
     */
    private fun onStartCombinedSecondSide(isCameraPreviewStarted: Boolean) {
        if (isCameraPreviewStarted) {
            pauseScanning()
        }
        if (isCameraPreviewStarted) {
            mHandler.postDelayed({ resumeScanning() }, 5000L)
        }
    }

    protected enum class ActivityState {
        DESTROYED, CREATED, STARTED, RESUMED
    }

    /**
     * Clears both image slots, goes back to FIRST_SIDE unless the side is null, and clears the
     * dots. reportStepStart(true) pauses scanning and posts a resume for 1000 ms later. The direct
     * resumeScanning call then resumes it at once.
     */
    internal fun restartVerification() {
        resultHighResImagesMainDocs[0] = null
        resultHighResImagesMainDocs[1] = null
        if (mCurrentCombinedSide != null) {
            mCurrentCombinedSide = CombinedSide.FIRST_SIDE
        }
        clearScanIndicatorViews()
        reportStepStart(true)
        resumeScanning()
    }

    /**
     * Binds the overlay views to fields and sets up the help, manual-capture and close buttons. It
     * also starts the help timer, shows the front hint and the pulse, and applies the API colors.
     */
    private fun initCustomView(vgCameraOverlay: ViewGroup) {
        val modeBigCorners = docList[documentIndex].isBigCornerMode
        // In big-corner mode the center frame is resized to 300 by 218 dp.
        if (modeBigCorners) {
            val centerBg = vgCameraOverlay.findViewById<View>(R.id.passbase_detect_center_image)
            val lp = centerBg.layoutParams
            lp.width = dpToPx(300)
            lp.height = dpToPx(218)
            centerBg.layoutParams = lp
        }

        centerAnimImg = vgCameraOverlay.findViewById(R.id.passbase_microbl_anim)
        centerAnimImgAdd = vgCameraOverlay.findViewById(R.id.passbase_microbl_anim_add)
        // Starts fully transparent.
        centerBgAnimImg = vgCameraOverlay.findViewById<ImageView>(R.id.passbase_microbl_bg_img).apply {
            alpha = 0f
        }
        bottomPanel = vgCameraOverlay.findViewById(R.id.passbase_microbl_scan_layout)

        helpText = vgCameraOverlay.findViewById(R.id.passbase_microbl_help)
        hintTxt = vgCameraOverlay.findViewById(R.id.passbase_microbl_hint)
        scanFrameView = vgCameraOverlay.findViewById(R.id.fragment_scan_corners)

        // Switches to manual mode. The bottom panel slides up from 1000 px below and the reticle
        // is hidden. The scan frame fades in and the hint resets to the front side. Both slots are
        // cleared, so the first manual shot becomes the front. Automatic scanning is paused and
        // the help timer stops.
        helpText.setOnClick {
            API.logError("microblink_help", LogErrorType.INFO, JSONObject().put("screen", "main_doc").toString())
            bottomPanel.translationY = 1000f
            bottomPanel.visibility = View.VISIBLE
            bottomPanel.animate().setDuration(300).translationY(0f).start()

            centerAnimImg.alpha = 0f
            helpText.animate().setDuration(300).translationY(-1000f).start()
            scanFrameView.alpha = 0f
            scanFrameView.visibility = View.VISIBLE
            scanFrameView.animate().setDuration(300).alpha(1f).start()
            showHint(false)
            centerAnimImgAdd.visibility = View.GONE
            resultHighResImagesMainDocs[0] = null
            resultHighResImagesMainDocs[1] = null

            mRecognizerView?.pauseScanning()
            timerBottomPanel?.cancel()
            timerBottomPanel = null
        }

        val btnManual = vgCameraOverlay.findViewById<View>(R.id.passbase_microbl_scan_btn)
        btnManual.setOnClick {
            // Each tap captures one frame. onGetHighResImageInManualMode decides which slot it
            // fills.
            mRecognizerView?.captureHighResImage(HighResImageListener { highResImageWrapper ->
                onGetHighResImageInManualMode(highResImageWrapper)
            })
        }

        val closeBtn = vgCameraOverlay.findViewById<View>(R.id.passbase_microbl_back)
        closeBtn.setOnClick {
            onBackPressed()
        }

        // A timer is created only when none exists, so rebuilding the overlay does not stack
        // timers.
        if (timerBottomPanel == null) {
            timerBottomPanel = Timer()
            // First runs after 15000 ms, then every 1000 ms. Each run makes the help text visible.
            timerBottomPanel?.schedule(delayForHelpBtn, 1000) {
                runOnUiThread {
                    helpText.visibility = View.VISIBLE
                }
            }
        }

        showHint(false)
        showScanAnimation()

        (vgCameraOverlay.findViewById<View>(R.id.passbase_fragment_upload_animation) as LinearLayout).setBackgroundColor(
            API.getColorByView(0)
        )
        (vgCameraOverlay.findViewById<View>(R.id.passbase_fragment_upload_progress) as ActionButton).setColor(
            API.getColorByView(2),
            API.getColorByView(3),
            API.getColorByView(4),
            API.getColorByView(0)
        )
        (vgCameraOverlay.findViewById<View>(R.id.passbase_fragment_upload_text) as TextView).setTextColor(
            API.getColorByView(7)
        )
    }

    /**
     * Fills the hint with the side word (front or back) and the name of the current document.
     */
    internal fun showHint(isBackSide: Boolean) {
        runOnUiThread {
            val side: String =
                if (isBackSide) getString(R.string.passbase_side_back) else getString(R.string.passbase_side_front)
            val doc = docList[documentIndex].nameType(this)
            hintTxt.text = String.format(
                getString(R.string.passbase_scan_the_side_of_your_doc), side, doc
            )
        }
    }

    /**
     * Resets the reticle to the front image with no rotation and fades it in over 100 ms. It then
     * replaces any running pulse.
     */
    internal fun showScanAnimation() {
        runOnUiThread {
            centerAnimImg.rotationY = 0f
            centerAnimImg.alpha = 0f
            centerAnimImg.setImageResource(R.drawable.mb_reticle_default)
            centerAnimImg.animate().setDuration(100).alpha(1f).start()
        }

        centerAnimImgAdd.visibility = View.VISIBLE
        pulseAnimator?.cancel()
        // Each 1000 ms cycle scales the extra image from 0.45 to 1.0 while alpha = 1 - value. For
        // example, scale 0.45 gives alpha 0.55 and scale 1.0 gives alpha 0, so the ring grows and
        // fades out.
        val pulse = ValueAnimator.ofFloat(0.45f, 1.0f)
        pulse.duration = 1000
        pulse.repeatMode = ValueAnimator.RESTART
        pulse.repeatCount = 9999
        pulse.addUpdateListener { animation: ValueAnimator ->
            val value = animation.animatedValue as Float
            centerAnimImgAdd.scaleX = value
            centerAnimImgAdd.scaleY = value
            centerAnimImgAdd.alpha = 1f - value
        }
        pulse.start()
        pulseAnimator = pulse
    }

    private var documentIndex = 0
    /**
     * Evaluated when the activity object is constructed, before onCreate. In DEBUG it always uses
     * API.documents. Otherwise it uses API.dynamicDocument unless that is empty.
     */
    private val docList =
        if (API.DEBUG) API.documents else if ((API.dynamicDocument).isEmpty()) API.documents else API.dynamicDocument

    /**
     * Fades the reticle to 0.2 over 200 ms, then flips it 180 degrees over 1500 ms and calls
     * onAnimationEnd when the flip ends. The pulse is restarted as in showScanAnimation.
     */
    internal fun showFrontBackAnimation(onAnimationEnd: () -> Unit) {
        runOnUiThread {
            centerAnimImg.animate().withEndAction {
                val flip = ValueAnimator.ofFloat(0.0f, 180f)
                flip.duration = 1500
                flip.addUpdateListener { animation: ValueAnimator ->
                    val value = animation.animatedValue as Float
                    centerAnimImg.rotationY = value
                    // Below 90 degrees the front image stays at alpha 0.2. Between 90 and 130
                    // alpha = 1 - (value - 80) / 50; for example, 100 gives 0.6. From 130 the back
                    // image fades in as (value - 130) / 50; for example, 155 gives 0.5 and 180
                    // gives 1.0.
                    if (value < 90) {
                        centerAnimImg.alpha = 0.2f
                        centerAnimImg.setImageResource(R.drawable.mb_reticle_default)
                    } else if (value > 90 && value < 130) {
                        centerAnimImg.alpha = 1f - (value - 80) / 50f
                    } else {
                        centerAnimImg.alpha = (value - 130) / 50f
                        centerAnimImg.setImageResource(R.drawable.mb_reticle_default_back)
                    }
                }
                flip.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        onAnimationEnd.invoke()
                    }
                })
                flip.start()
            }.setDuration(200).alpha(0.2f).start()

            centerAnimImgAdd.visibility = View.VISIBLE
            pulseAnimator?.cancel()
            val pulse = ValueAnimator.ofFloat(0.45f, 1.0f)
            pulse.duration = 1000
            pulse.repeatMode = ValueAnimator.RESTART
            pulse.repeatCount = 9999
            pulse.addUpdateListener { animation: ValueAnimator ->
                val value = animation.animatedValue as Float
                centerAnimImgAdd.scaleX = value
                centerAnimImgAdd.scaleY = value
                centerAnimImgAdd.alpha = 1f - value
            }
            pulse.start()
            pulseAnimator = pulse
        }

    }

    /**
     * On the first shot the frame goes into slot 0. If the document needs a back side, the flip
     * and the back hint are shown; otherwise the screen finishes. The second shot fills slot 1 and
     * finishes. When both slots are already full, it finishes without storing the new frame. The
     * JSON is always null here.
     */
    internal fun onGetHighResImageInManualMode(highResImageWrapper: HighResImageWrapper?) {
        API.logError("microblink_manual_capture", LogErrorType.INFO, JSONObject().put("screen", "main_doc").toString())
        API.log("onGetHighResImage")
        API.log((resultHighResImagesMainDocs[0] == null).toString())
        API.log((resultHighResImagesMainDocs[1] == null).toString())
        runOnUiThread {
            if (resultHighResImagesMainDocs[0] == null) {
                resultHighResImagesMainDocs[0] = highResImageWrapper
                if (docList[documentIndex].isNeedBackSide) {
                    showFrontBackAnimation {}
                    showHint(true)
                } else {
                    finishWithResult()
                }
            } else if (resultHighResImagesMainDocs[1] == null) {
                resultHighResImagesMainDocs[1] = highResImageWrapper
                finishWithResult()
            } else {
                finishWithResult()
            }
        }
    }

    /**
     * The frame goes into slot 0 if that slot is empty, otherwise into slot 1, which overwrites
     * any earlier back frame. onDone runs on the UI thread after the frame is stored.
     */
    internal fun getHighResImage(onDone: () -> Unit) {
        API.log("getHighResImage ${resultHighResImagesMainDocs[0] != null} ${resultHighResImagesMainDocs[1] != null}")
        mRecognizerView?.captureHighResImage(HighResImageListener { highResImageWrapper ->
            runOnUiThread {
                if (resultHighResImagesMainDocs[0] == null) {
                    resultHighResImagesMainDocs[0] = highResImageWrapper
                } else {
                    resultHighResImagesMainDocs[1] = highResImageWrapper
                }
                onDone()
            }
        })
    }

    /**
     * Reads data.result.mrzData.documentType. If any part of that path is missing, the type
     * becomes "" and the scan is accepted.
     */
    private fun checkIsNeededDocument(jsonMain: JSONObject): Boolean {
        API.log("finishWithResult CHECK")
        val neededDoc = docList[documentIndex].id
        val scanDoc = try {
            jsonMain.getJSONObject("data").getJSONObject("result").getJSONObject("mrzData").getString("documentType")
        } catch (e: Exception) {
            ""
        }
        API.log("RESTART $scanDoc")
        val restartScan = {
            runOnUiThread { restartVerification() }
        }
        // A "TYPE_PASSPORT" scan is rejected whenever the needed id is not "PASSPORT". For
        // example, needed "DRIVERS_LICENSE" with a passport scan schedules restartVerification and
        // returns false. Any other scanned type returns true.
        return if (scanDoc == "TYPE_PASSPORT" && neededDoc == "DRIVERS_LICENSE") {
            restartScan()
            false
        } else if (scanDoc == "TYPE_PASSPORT" && neededDoc != "PASSPORT") {
            restartScan()
            false
        } else {
            true

        }
    }

    /**
     * Fades out the scan frame and stops the help timer. Empty slots become null bitmaps. apiData
     * receives the images, the document id and the JSON. Both slots are then cleared, so a later
     * capture starts again from the front.
     */
    private fun finishWithResult(jsonByMicrobl: String? = null) {
        scanFrameView.animate().setDuration(300).alpha(0f).start()
        timerBottomPanel?.cancel()
        timerBottomPanel = null
        val frontImg = resultHighResImagesMainDocs[0]?.image?.convertToBitmap()
        val backImg = resultHighResImagesMainDocs[1]?.image?.convertToBitmap()

        apiData.mainFrontBtm = frontImg
        apiData.mainBackBtm = backImg
        apiData.mainId = docList[documentIndex].id
        apiData.mainMicroblinkJson = jsonByMicrobl
        resultHighResImagesMainDocs[0] = null
        resultHighResImagesMainDocs[1] = null

        goToNextView()
    }

    /**
     * Opens ScanFrontAddDocumentActivity when API.dynamicAddDocument is set and UploadingScreen
     * otherwise, passing the same documentIndex. This activity is not finished here.
     */
    private fun goToNextView() {
        runOnUiThread {
            bottomPanel.visibility = View.GONE
        }
        val intent = if (API.dynamicAddDocument != null)
            Intent(this, ScanFrontAddDocumentActivity::class.java) else Intent(
            this,
            UploadingScreen::class.java
        )
        intent.putExtra("documentIndex", documentIndex)
        startActivity(intent)
        API.endTimeForActivity(this)
    }
}
