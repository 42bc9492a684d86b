/*
 * Runs a camera screen that reads one identity document with the BlinkID combined recognizer,
 * either automatically or from photos the user takes, and passes the captured frames and extracted
 * data on to the verification flow. onCreate finds the requested Document by the id in the intent
 * and then builds the recognizer view, two dot overlays and a custom overlay, and the lifecycle
 * callbacks drive the recognizer view step by step. In automatic mode, the first-side callback
 * captures a high-resolution front frame and switches to the second side. A successful scan then
 * extracts JSON, checks the document type and captures one more frame. In manual mode, the scan
 * button captures frames directly. Every captured frame goes into resultHighResImagesDocs, which
 * goToNextView saves as PNG files before it adds an APICompleteVerificationData record, finishes
 * and calls router.nextStep(); the current side, the frame list and the help timer are shared
 * state that resume, restart and manual mode reset.
 */
package com.velvefen.passbase_sdk.ui.microblink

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
import com.microblink.view.ocrResult.OcrResultDotsView
import com.microblink.view.recognition.RecognizerRunnerView
import com.microblink.view.recognition.ScanResultListener
import com.microblink.view.viewfinder.points.PointSetView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.extension.dpToPx
import com.velvefen.passbase_sdk.extension.save
import com.velvefen.passbase_sdk.extension.setOnClick
import com.velvefen.passbase_sdk.microblink.result.extract.ResultExtractorFactoryProvider
import com.velvefen.passbase_sdk.microblink.result.extract.blinkidcustom.BlinkIdCustomResultExtractorFactory
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.APIImageData
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.Translate

import java.util.Timer

import kotlin.concurrent.schedule

import org.json.JSONObject

/**
 * The activity implements the camera, flip and scan-result listeners itself, so the recognizer
 * view calls back into it; initRecognizerView registers it as the camera events and scan result
 * listener.
 */
class Microbl : AppCompatActivity(), CameraEventsListener, OnActivityFlipListener,
        ScanResultListener {

    /**
     * Main-thread handler that posts the delayed resumeScanning calls after the preview starts and
     * after a step starts.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the recognizers given to the recognizer view; onScanDoneWithSuccess reads their
     * results back from it after a successful scan.
     */
    private var mRecognizerBundle: RecognizerBundle? = null
    /**
     * Torch state as last confirmed by setTorchState; it flips only when the view reports success,
     * and a rebuilt overlay takes its icon from it.
     */
    internal var mTorchOn = false

    internal var mRecognizerView: RecognizerRunnerView? = null
    private var mCameraPermissionManager: CameraPermissionManager? = null
    private var mOcrView: OcrResultDotsView? = null
    private var mMrzPointsView: PointSetView? = null
    /**
     * The first-side recognition callback sets this to SECOND_SIDE, and onResume and restartScan
     * set it back to FIRST_SIDE; resumeScanning and reportStepStart choose their behaviour from
     * it.
     */
    internal var mCurrentCombinedSide = CombinedSide.FIRST_SIDE
    /**
     * Follows the lifecycle: STARTED on start and again on pause, RESUMED on resume, CREATED on
     * stop. Only onCameraPreviewStarted reads it, to set metering areas while the screen is
     * resumed.
     */
    private var mActivityState =
            ActivityState.DESTROYED

    private lateinit var doc: Document
    private lateinit var mIbTorch: ImageView
    private lateinit var mCameraOverlayRoot: FrameLayout
    lateinit var microblinkFocusHandler: MicroblinkFocusHandler
    /**
     * Captured frames in the order they were taken, front first. getHighResImage and
     * onGetHighResPhoto append to it, every restart of capture replaces it with an empty list, and
     * goToNextView reads it.
     */
    internal var resultHighResImagesDocs: MutableList<HighResImageWrapper> = mutableListOf()
    /**
     * Only showUploadAnimation changes this, to false, and nothing sets it back, so back presses
     * are ignored for the rest of this activity once the upload starts.
     */
    private var canGoBack = true //disable activity going back when upload
    /**
     * Screen label for log messages, chosen by whether the document is the main one; it reads doc,
     * so it must not run before onCreate assigns doc.
     */
    internal fun getScreenStr(): String {
        return if (doc.isMainDoc) "main_doc" else "add_doc"
    }

    /**
     * Order matters here: doc must be found before any overlay code reads it, and the license is
     * set before setContentView and initRecognizerView create the recognizer and its view. If the
     * id is missing or matches no entry in documents, the activity leaves through onBackPressed
     * before anything else is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns off the window transition animation when this screen opens.
        overridePendingTransition(0, 0)
        mTorchOn = false
        // Created first: onDestroy reads it, also after the early finish below.
        microblinkFocusHandler =
                MicroblinkFocusHandler(this)
        val docId = intent.getStringExtra(INTENT_KEY_DOC_ID) ?: ""
        if (docId.isEmpty()) return onBackPressed()
        documents.find { it.id == docId }?.also {
            doc = it
        } ?: return onBackPressed()

        // The time-limited license warning is turned off so that no such warning shows over the
        // camera.
        MicroblinkSDK.setShowTimeLimitedLicenseWarning(false)
        MicroblinkSDK.setLicenseKey(
                "YOUR_MICROBLINK_LICENSE_KEY",
                "YOUR_LICENSEE", this
        )

        // inflate recognition view & initialize recognition components
        setContentView(R.layout.activity_microbl)
        // initialize recognizer view
        initRecognizerView()
        // initialize permission manager for camera permission
        val vgRoot = findViewById<ViewGroup>(R.id.rootRecognizerView)
        // The permission manager may return no overlay; only a returned overlay is added to the
        // root view.
        mCameraPermissionManager = CameraPermissionManager(this)
        val cameraPermView =
                mCameraPermissionManager!!.askPermissionOverlay
        if (cameraPermView != null) {
            vgRoot.addView(cameraPermView)
        }
        // Registered with the router only after the screen is fully built; the early returns above
        // skip this step.
        router.addActivity(this)
    }

    /**
     * Always logs. After the upload has started it ignores the press; otherwise it finishes with a
     * slide-back transition. onCreate also calls it to leave when no document matches.
     */
    override fun onBackPressed() {
        APILog().addToFileLog("Microblink onBackPressed called")
        if (!canGoBack) return
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
    }

    /**
     * Sets up the recognizer view with a single BlinkIdCombinedRecognizer, the back camera and
     * portrait orientation. High-resolution frame capture is on, so getHighResImage and the scan
     * button can grab full frames. create() runs only after all settings are applied. After that,
     * the MRZ point set, the OCR dots view and the custom overlay are layered on top, and the
     * metadata callbacks are attached.
     */
    private fun initRecognizerView() {
        mRecognizerBundle = RecognizerBundle(
                *arrayOfNulls<Recognizer<*>>(
                        0
                )
        )
        mRecognizerBundle = RecognizerBundle(BlinkIdCombinedRecognizer())
        mRecognizerView =
                findViewById(R.id.recognizerView)
        mRecognizerView?.setForceUseLegacyCamera(true)
        mRecognizerView?.setRecognizerBundle(
                mRecognizerBundle)
        mRecognizerView?.setCameraType(
                CameraType.CAMERA_BACKFACE)
        mRecognizerView?.setAspectMode(
                CameraAspectMode.ASPECT_FILL)
        mRecognizerView?.setScanResultListener(this)
        mRecognizerView?.setCameraEventsListener(this)
        mRecognizerView?.initialOrientation =
                Orientation.ORIENTATION_PORTRAIT
        mRecognizerView?.setPinchToZoomAllowed(false)
        mRecognizerView?.setHighResFrameCaptureEnabled(true)

        // Every orientation is allowed, so the view never refuses a rotation.
        mRecognizerView?.setOrientationAllowedListener { true }
        // Recognition times out after 30000 ms, that is, 30 seconds.
        mRecognizerBundle?.setNumMsBeforeTimeout(30000)
        mRecognizerView?.create()

        // initialise OCR view
        mMrzPointsView = PointSetView(
                this,
                null,
                mRecognizerView?.hostScreenOrientation ?: 0,
                7,
                ContextCompat.getColor(
                        this,
                        R.color.mb_mrz_point_color
                )
        )
        mRecognizerView?.addChildView(
                mMrzPointsView!!,
                false
        )
        mOcrView =
                OcrResultDotsView(
                        this,
                        mRecognizerView?.hostScreenOrientation ?: 0,
                        mRecognizerView?.initialOrientation
                )
        mRecognizerView?.addChildView(mOcrView!!.view, false)

        // first create views for parts
        mCameraOverlayRoot = FrameLayout(this)
        mCameraOverlayRoot.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        mCameraOverlayRoot.addView(
                createCombinedStepCameraOverlay()
        )
        mRecognizerView?.addChildView(
                mCameraOverlayRoot,
                true
        )

        // initialize metadata callbacks
        setupMetadataCallbacks()
    }

    /**
     * Connects recognizer metadata to the UI. A failed detection clears the dots. Detected points
     * are drawn on the OCR dots view while the MRZ point set is cleared. Glare reports are
     * received and ignored.
     */
    private fun setupMetadataCallbacks() {
        val metadataCallbacks = MetadataCallbacks()
        metadataCallbacks.setFailedDetectionCallback(FailedDetectionCallback {
            clearScanIndicatorViews()
        })
        metadataCallbacks.setGlareCallback(GlareCallback { })

        metadataCallbacks.setPointsDetectionCallback(object : PointsDetectionCallback {
            override fun onPointsDetection(displayablePointsDetection: DisplayablePointsDetection) {
                mOcrView!!.addDisplayablePointsDetection(displayablePointsDetection)
                if (mMrzPointsView != null) {
                    mMrzPointsView!!.clearDisplayedContent()
                }
            }
        })

        // When the front is read, the side changes to SECOND_SIDE first and then a high-resolution
        // front frame is captured; the card flips and the hint switches to the back only after
        // that frame is stored.
        metadataCallbacks.setFirstSideRecognitionCallback(FirstSideRecognitionCallback {
            mCurrentCombinedSide = CombinedSide.SECOND_SIDE
            getHighResImage {
                showFrontBackAnimation {}
                showHint(true)
            }
        })

        // set callbacks to recognizer view
        mRecognizerView?.setMetadataCallbacks(metadataCallbacks)
    }

    /**
     * Logs the screen with the document id from the intent, then starts the recognizer view; the
     * view's start, resume, pause, stop and destroy calls follow the activity lifecycle one for
     * one.
     */
    override fun onStart() {
        super.onStart()
        logStartScreen()
        mActivityState = ActivityState.STARTED
        mRecognizerView?.start()
    }

    private fun logStartScreen() {
        APILog().logStartScreen(TAG, intent.getStringExtra(INTENT_KEY_DOC_ID))
    }

    override fun onResume() {
        super.onResume()
        mActivityState = ActivityState.RESUMED
        clearScanIndicatorViews()
        // A resume while the second side was pending starts over from the first side, drops the
        // front already captured and rebuilds the overlay. Otherwise only the current step start
        // is reported, with preview treated as not yet started.
        if (mCurrentCombinedSide == CombinedSide.SECOND_SIDE) {
            mCurrentCombinedSide = CombinedSide.FIRST_SIDE
            resultHighResImagesDocs = mutableListOf()
            initStep(false)
        } else {
            reportStepStart(false)
        }
        // The view is resumed after the step state is reset, so scanning goes on from FIRST_SIDE
        // if the second side was pending.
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

    /**
     * Releases the recognizer view and the focus handler, and cancels the help timer thread and
     * the pulse animator so that neither touches the views after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mActivityState = ActivityState.DESTROYED
        mRecognizerView?.destroy()
        timerBottomPanel?.cancel()
        timerBottomPanel = null
        scanAnimator?.cancel()
        microblinkFocusHandler.destroy()
    }

    /**
     * Returns early if the view was never created. Otherwise the recognizer view takes the new
     * configuration first, so the dot views then read its updated host orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (mRecognizerView == null) {
            return
        }

        // notify all views that orientation changed
        mRecognizerView?.changeConfiguration(newConfig)
        mOcrView?.setHostActivityOrientation(mRecognizerView!!.hostScreenOrientation)
        mMrzPointsView?.setHostActivityOrientation(mRecognizerView!!.hostScreenOrientation)
    }

    // CameraEventsListener methods
    override fun onCameraPreviewStarted() {
        // Scanning is held while focus metering is set up, then resumed 500 ms later on the main
        // thread, except for PROOF_OF_ADDRESS, which is captured in manual mode only.
        pauseScanning()

        // mIbTorch belongs to the current overlay, which createCombinedStepCameraOverlay has
        // already assigned by the time the preview starts.
        if (!mRecognizerView!!.isCameraTorchSupported) {
            mIbTorch.visibility = View.INVISIBLE
        }

        if (mActivityState == ActivityState.RESUMED) {
            // now we know that camera preview is running so focus can be set
            // we only allow focus metering on areas given by
            // center rectangle (with size 0.33x0.33 from original frame size)
            mRecognizerView?.setMeteringAreas(
                    arrayOf(
                            Rectangle(
                                    0.33f,
                                    0.33f,
                                    0.33f,
                                    0.33f
                            ).toRectF()
                    ),
                    true
            )
        }

        if (doc.id != "PROOF_OF_ADDRESS") mHandler.postDelayed(
                Runnable { resumeScanning() },
                500
        )
    }


    override fun onCameraPreviewStopped() {
        // Do nothing
    }

    /**
     * The checks run from top to bottom, the first matching type sets the message, and any other
     * error becomes "Camera not ready". The error is only logged as a warning with the screen
     * label: the activity stays open and shows nothing to the user.
     */
    override fun onError(ex: Throwable) {
        var message: String = ""
        if (ex is CameraResolutionTooSmallException) {
            message = "Camera resolution too low"
        } else if (ex is RecognizerError) {
            message = "There was an error starting a native recognizer"
        } else if (ex is UnsatisfiedLinkError) {
            message = "Native library not loaded"

        } else if (ex is AutoFocusRequiredButNotSupportedException) {
            message = "Autofocus required, but not supported"

        } else if (ex is FeatureNotSupportedException) {
            message = ""

        } else if (ex is SecurityException) {
            message = "Camera permission not given"
        } else {
            message = "Camera not ready"
        }

        APILog().sendMessage("microblink_front_image_error", APILog.APILogType.WARNING, JSONObject().apply { put("screen", getScreenStr());put("error", message) })
    }

    /**
     * When the view reports the permission denied, the manager asks for it again; the answer comes
     * back through onRequestPermissionsResult below.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onCameraPermissionDenied() {
        mCameraPermissionManager!!.askForCameraPermission()
    }

    /**
     * Passes the permission result to the manager that made the request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        mCameraPermissionManager!!.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        )
    }


    /**
     * Autofocus start and failure both call the same focus-handler method, and a failure also
     * clears the drawn dots; a stop calls onAutofocusStopped.
     */
    override fun onAutofocusFailed() {
        clearScanIndicatorViews()
        microblinkFocusHandler.onAutofocusStartedOrFailed()
    }

    override fun onAutofocusStarted(rects: Array<Rect>?) {
        microblinkFocusHandler.onAutofocusStartedOrFailed()
    }


    override fun onAutofocusStopped(rects: Array<Rect>?) {
        microblinkFocusHandler.onAutofocusStopped()
    }

    /**
     * Empties both dot overlays. It is called on resume, on failed detection, on autofocus
     * failure, when a step is rebuilt and on restart, so old points are not left on screen.
     */
    internal fun clearScanIndicatorViews() {
        mOcrView?.clearDisplayedContent()
        mMrzPointsView?.clearDisplayedContent()
    }

    // OnActivityFlipListener method
    override fun onActivityFlip() {
        if (mRecognizerView != null) {
            mOcrView?.setHostActivityOrientation(mRecognizerView!!.hostScreenOrientation)
            mMrzPointsView?.setHostActivityOrientation(mRecognizerView!!.hostScreenOrientation)
        }
    }

    /**
     * Only logs the throwable's message; the activity is not closed.
     */
    override fun onUnrecoverableError(throwable: Throwable) {
        APILog().sendMessage("microblink  onUnrecoverableError " + throwable.message, APILog.APILogType.WARNING)
    }

    // ScanResultListener method
    override fun onScanningDone(result: RecognitionSuccessType) {
        if (result == RecognitionSuccessType.UNSUCCESSFUL) {
            return
        }
        runOnUiThread(Runnable {
            onScanDoneWithSuccess()
        })
    }

    // helper methods
    internal fun onScanDoneWithSuccess() {
        if (mRecognizerBundle?.recognizers?.size ?: 0 == 0) {
            return
        }
        val recognizer = mRecognizerBundle!!.recognizers[0]
        if (recognizer is CombinedRecognizer) {
            val combinedResult = recognizer.combinedResult

            if (combinedResult.documentDataMatch == DataMatchResult.Failed) {
                APILog().sendMessage( "combinedRecognizer.combinedResult.documentDataMatch != DataMatchResult.Failed for add docs in Microblinc", APILog.APILogType.WARNING)
                return
            }

            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            // Saving RecognizerBundle to Intent will allow later
            // deserialization of contained recognizers with results
            // into another RecognizerBundle instance which can
            // be used to retrieve results from recognizers
            mRecognizerBundle!!.saveToIntent(intent)
            mRecognizerView?.pauseScanning()
            // use custom result extractor
            ResultExtractorFactoryProvider.set(BlinkIdCustomResultExtractorFactory())
            var jsonMain = JSONObject()

            val recognizers = mRecognizerBundle?.recognizers
            try {

                if (recognizers != null) {
                    for (recognizer1 in recognizers) {
                        val resultExtractor = ResultExtractorFactoryProvider.get().createExtractor(recognizer1)
                        val extractedData = resultExtractor.extractData(this, recognizer1)
                        for (entry in extractedData) {
                            if (entry.key == "total_result") {
                                jsonMain = JSONObject(entry.value)
                            }
                        }
                    }
                }
                APILog().sendMessage("auto photo", APILog.APILogType.DEBUG,
                        JSONObject().apply { put("screen", getScreenStr());put("doc", doc.id) })

                // For example, if ID_CARD was requested and the MRZ type is TYPE_PASSPORT, the
                // check returns false after restartScan has already reset the scan, so no frame is
                // captured and nothing finishes.
                if (checkScanedDoc(jsonMain)) {
                    getHighResImage {
                        finishWithResult(jsonMain.toString())
                    }
                }
            } catch (e: Exception) {
                // Any extraction or JSON error is logged as DEBUG with its message, and the
                // activity does not finish on this path.
                APILog().sendMessage("microblink_front_image_error", APILog.APILogType.DEBUG, JSONObject().apply { put("screen", getScreenStr());put("error", e.message) })
            }

        }
    }

    /**
     * Rebuilds the overlay from scratch, which reassigns the torch button and every overlay view
     * field through initCustomView, then reports the step start for the current side.
     */
    private fun initStep(isCameraPreviewStarted: Boolean) {
        clearScanIndicatorViews()
        mCameraOverlayRoot.removeAllViews()
        mCameraOverlayRoot.addView(
                createCombinedStepCameraOverlay()
        )
        reportStepStart(isCameraPreviewStarted)
    }

    /**
     * Sends the call to the handler for the current side; when isCameraPreviewStarted is false,
     * neither handler does anything.
     */
    internal fun reportStepStart(isCameraPreviewStarted: Boolean) {
        when (mCurrentCombinedSide) {
            CombinedSide.FIRST_SIDE -> onStartCombinedFirstSide(
                    isCameraPreviewStarted
            )
            CombinedSide.SECOND_SIDE -> onStartCombinedSecondSide(
                    isCameraPreviewStarted
            )
        }
    }

    /**
     * On SECOND_SIDE scanning resumes with false, otherwise with true. This flag tells the view
     * whether to reset recognizer state, so the front already read is kept while the scan waits
     * for the back.
     */
    private fun resumeScanning() {
        if (mRecognizerView == null) {
            return
        }
        if (mCurrentCombinedSide == CombinedSide.SECOND_SIDE) {
            mRecognizerView!!.resumeScanning(false)
        } else {
            mRecognizerView!!.resumeScanning(true)
        }
    }

    internal fun pauseScanning() {
        mRecognizerView?.pauseScanning()
    }

    /**
     * Each call inflates a new overlay without attaching it (mRecognizerView only supplies the
     * layout parameters), hides the top viewfinder margin if the layout has one, and sets up the
     * torch button; the caller adds the returned view.
     */
    private fun createCombinedStepCameraOverlay(): View {
        val documentOverlay =
                layoutInflater.inflate(
                        R.layout.activity_microbl_custom,
                        mRecognizerView, false
                )

        val viewfinderMargin =
                documentOverlay.findViewById<View>(R.id.viewfinderMarginTop)
        if (viewfinderMargin != null) {
            viewfinderMargin.visibility = View.GONE
        }

        // The icon comes from mTorchOn, so a rebuilt overlay shows the current torch state; a
        // click asks for the opposite state.
        mIbTorch = documentOverlay.findViewById(R.id.passbase_microbl_flash)
        setTorchButtonIcon(mTorchOn)
        mIbTorch.setOnClickListener {
            mRecognizerView?.setTorchState(!mTorchOn) { success ->
                if (success) {
                    mTorchOn = !mTorchOn
                    setTorchButtonIcon(mTorchOn)
                }
            }
        }

        initCustomView(documentOverlay as ViewGroup)

        return documentOverlay
    }

    /**
     * Posts to the UI thread because it is called both from the torch-state callback and from
     * overlay creation.
     */
    internal fun setTorchButtonIcon(checked: Boolean) {
        runOnUiThread(Runnable {
            if (checked) {
                mIbTorch.setImageResource(R.drawable.aic_micribl_flash_on)
            } else {
                mIbTorch.setImageResource(R.drawable.aic_micribl_flash_off)
            }
        })
    }

    /**
     * While the preview runs, scanning pauses and resumes 1000 ms later on the main thread. Before
     * the preview starts it does nothing, since onCameraPreviewStarted does its own pause and 500
     * ms resume.
     */
    private fun onStartCombinedFirstSide(isCameraPreviewStarted: Boolean) {
        if (isCameraPreviewStarted) {
            pauseScanning()
        }
        if (isCameraPreviewStarted) {
            mHandler.postDelayed(
                    Runnable { resumeScanning() },
                    1000
            )
        }
    }


    /**
     * Same pause and 1000 ms delayed resume as for the first side; resumeScanning picks the
     * SECOND_SIDE flag when it runs.
     */
    private fun onStartCombinedSecondSide(isCameraPreviewStarted: Boolean) {
        if (isCameraPreviewStarted) {
            pauseScanning()
        }
        if (isCameraPreviewStarted) {
            mHandler.postDelayed(
                    Runnable { resumeScanning() },
                    1000
            )
        }
    }

    /**
     * Starts the document over from the front. It drops captured frames, returns to FIRST_SIDE and
     * clears the dots. The step start pauses and posts a resume for 1000 ms later, and then
     * scanning resumes at once with a state reset.
     */
    internal fun restartScan() {
        resultHighResImagesDocs = mutableListOf()
        mCurrentCombinedSide = CombinedSide.FIRST_SIDE
        clearScanIndicatorViews()
        reportStepStart(true)

        resumeScanning()
    }

    //region ---- custom views -----
    private fun initCustomView(documentOverlay: ViewGroup) {
        val isModeBigCorners = doc.isBigCornerMode //if true then draw center image larger
        // For example, in big-corner mode the center image becomes 300 x 218 dp, converted to
        // pixels by dpToPx.
        if (isModeBigCorners) {
            documentOverlay.findViewById<View>(R.id.passbase_detect_center_image).also { v ->
                v.layoutParams = v.layoutParams.apply {
                    width = this@Microbl.dpToPx(300)
                    height = this@Microbl.dpToPx(218)
                }

            }
        }

        centerAnimImg = documentOverlay.findViewById(R.id.passbase_microbl_anim)
        centerAnimImgAdd = documentOverlay.findViewById(R.id.passbase_microbl_anim_add)
        centerBgAnimImg =
                documentOverlay.findViewById<ImageView>(R.id.passbase_microbl_bg_img).apply { alpha = 0f }
        bottomPanel = documentOverlay.findViewById(R.id.passbase_microbl_scan_layout)
        helpText = documentOverlay.findViewById(R.id.passbase_microbl_help)
        hintTxt = documentOverlay.findViewById(R.id.passbase_microbl_hint)
        scanFrameView = documentOverlay.findViewById(R.id.fragment_scan_corners)


        // Switches to manual capture. The bottom panel slides up from 1000 px below over 300 ms,
        // the help text slides 1000 px up out of view, and the scan frame fades in. The hint goes
        // back to the front, earlier frames are dropped, automatic scanning pauses and the help
        // timer stops.
        helpText.setOnClick {
            APILog().addToFileLog("MicroblinkScreen click on microblink hint")
            APILog().sendMessage("microblink_help", APILog.APILogType.DEBUG, JSONObject().put("screen", getScreenStr()))
            bottomPanel.apply {
                translationY = 1000f
                visibility = View.VISIBLE
                animate().setDuration(300).translationY(0f).start()
            }
            centerAnimImg.alpha = 0f
            helpText.animate().setDuration(300).translationY(-1000f).start() //Y - translation
            scanFrameView.apply {
                alpha = 0f
                visibility = View.VISIBLE
                animate().setDuration(300).alpha(1f).start()
            }
            showHint(false)

            centerAnimImgAdd.visibility = View.GONE

            resultHighResImagesDocs = mutableListOf()
            mRecognizerView?.pauseScanning()

            timerBottomPanel?.cancel()
            timerBottomPanel = null
        }


        val scanButton =
                documentOverlay.findViewById<View>(R.id.passbase_microbl_scan_btn)
        // Each press captures one high-resolution frame and passes it to onGetHighResPhoto, which
        // either asks for the back side or finishes.
        scanButton.setOnClick {
            mRecognizerView?.captureHighResImage { highResImageWrapper ->
                onGetHighResPhoto(highResImageWrapper)
            }
        }

        val backBtn =
                documentOverlay.findViewById<View>(R.id.passbase_microbl_back)
        backBtn.setOnClick {
            APILog().addToFileLog("MicroblinkScreen click on microblink back button")
            onBackPressed()
        }

        // A timer is created only when none exists, so rebuilding the overlay through initStep
        // does not restart the delay; every place that cancels it also sets it to null.
        val isTimeToShowHelp = timerBottomPanel == null
        if (isTimeToShowHelp) {
            timerBottomPanel = Timer()
            // show the help text once the delay has passed
            timerBottomPanel?.schedule(delayForHelpBtn, 1000) {
                // The task runs on the Timer's own thread, first after delayForHelpBtn and then
                // every 1000 ms until it is cancelled, so the visibility change is posted to the
                // UI thread.
                runOnUiThread {
                    helpText.visibility = View.VISIBLE
                }
            }
        }
        // Manual mode for PROOF_OF_ADDRESS uses the same panel slide-in as the help button, but
        // the reticle, the pulse and the scan frame are hidden and no scan animation starts.
        val isScanOnManualMode = doc.id == "PROOF_OF_ADDRESS"
        if (isScanOnManualMode) {
            bottomPanel.apply {
                translationY = 1000f
                visibility = View.VISIBLE
                animate().setDuration(300).translationY(0f).start()
            }
            showHint(false)

            resultHighResImagesDocs = mutableListOf()
            mRecognizerView?.pauseScanning()
            timerBottomPanel?.cancel()
            timerBottomPanel = null

            centerAnimImg.alpha = 0f
            centerAnimImgAdd.alpha = 0f
            scanFrameView.visibility = View.GONE
            scanFrameView.alpha = 0f
        } else {
            showHint(false)
            showScanAnimation()
        }
    }

    /**
     * isActiveBack selects the back-side title. When Translate has no title for this document and
     * side, the current hint text stays as it is.
     */
    internal fun showHint(isActiveBack: Boolean) {
        runOnUiThread(Runnable {
            val isFront = !isActiveBack
            Translate.getDocTitleString(doc.id, isFront)?.also {
                getString(it).also {
                    hintTxt.text = it
                }
            }
        })
    }

    /**
     * Views of the current overlay, set by initCustomView; they are reassigned each time initStep
     * rebuilds the overlay.
     */
    lateinit var centerAnimImg: ImageView
    lateinit var centerAnimImgAdd: ImageView
    private lateinit var centerBgAnimImg: ImageView
    internal lateinit var helpText: View
    private lateinit var bottomPanel: View
    private lateinit var hintTxt: TextView
    private lateinit var scanFrameView: View
    private var uploadLayout: View? = null

    /**
     * Resets the reticle's flip and fades it in over 100 ms, then shows the pulse image and
     * replaces its animator, so only one animator drives the pulse at a time.
     */
    internal fun showScanAnimation() {
        runOnUiThread {
            centerAnimImg.apply {
                rotationY = 0f
                alpha = 0f
                setImageResource(R.drawable.mb_reticle_default)
                animate().setDuration(100).alpha(1f).start()
            }

        }
        centerAnimImgAdd.visibility = View.VISIBLE
        // Pulse animation: scale grows from 0.45 to 1 while alpha falls from 0.55 to 0 over each
        // 1000 ms cycle. 9999 restarts give about 10000 s, roughly 2.8 hours, unless the next call
        // or onDestroy cancels it.
        scanAnimator?.cancel()
        scanAnimator = ValueAnimator.ofFloat(.45f, 1f).apply { //.45 = min
            duration = 1000L
            repeatMode = ValueAnimator.RESTART
            repeatCount = 9999
            addUpdateListener {
                val scale = it.animatedValue as Float
                centerAnimImgAdd.apply {
                    scaleX = scale
                    scaleY = scale
                    alpha = 1 - scale
                }
            }
        }
        scanAnimator?.start()
    }

    /**
     * Turns the reticle 180 degrees around Y over 300 ms, then sets its rotation back to 0 so the
     * next flip starts from the same place, and only then calls onAnimationEnd.
     */
    internal fun showFrontBackAnimation(onAnimationEnd: () -> Unit) {
        runOnUiThread {
            centerAnimImg.animate().setDuration(300).rotationY(180f).withEndAction {
                centerAnimImg.rotationY = 0f
                onAnimationEnd()
            }.start()
        }
    }

    /**
     * Help-text timer; null means none is running, which initCustomView checks before it starts
     * one.
     */
    var timerBottomPanel: Timer? = null
    /**
     * Pulse animator from showScanAnimation, kept so the next call and onDestroy can cancel it.
     */
    private var scanAnimator: ValueAnimator? = null

    //endregion
    internal fun onGetHighResPhoto(highResImageWrapper: HighResImageWrapper) {
        APILog().sendMessage("microblink_manual_capture", APILog.APILogType.DEBUG, JSONObject().apply { put("screen", getScreenStr());put("doc", doc.id) })

        runOnUiThread {
            resultHighResImagesDocs.add(highResImageWrapper)
            if (doc.isNeedBackSide && resultHighResImagesDocs.size <= 1) {
                showFrontBackAnimation {}
                showHint(true)
            } else {
                finishWithResult()
            }
        }
    }


    /**
     * Asks the view, on the UI thread, for one high-resolution frame, appends it to the list and
     * then runs onDone from the capture callback. The first-side callback uses it for the front
     * frame, and the success path uses it for the last frame.
     */
    internal fun getHighResImage(onDone: () -> Unit) {
        runOnUiThread {
            mRecognizerView?.captureHighResImage { highResImageWrapper ->
                resultHighResImagesDocs.add(highResImageWrapper)
                onDone()
            }
        }
    }

    /**
     * Reads data.result.mrzData.documentType from the extracted JSON, or an empty string if any
     * level is missing. A PASSPORT request accepts any result. For any other request, a
     * TYPE_PASSPORT scan restarts the scan and returns false. Every other case returns true,
     * including when there is no MRZ data.
     */
    private fun checkScanedDoc(jsonMain: JSONObject): Boolean {
        val neededDoc = doc.id
        val scanDoc = try {
            ((((jsonMain.getJSONObject("data")).getJSONObject("result")).getJSONObject("mrzData")).getString(
                    "documentType"
            ))
        } catch (e: Exception) {
            ""
        }

        if (neededDoc == "PASSPORT") {
            return true
        }
        // a passport was scanned while another document was requested
        if ((neededDoc != "PASSPORT") && (scanDoc == "TYPE_PASSPORT")) {
            restartScan()
            return false
        }
        return true
    }

    /**
     * Fades out the scan frame and stops the help timer before the upload; jsonByMicrobl is null
     * on the manual path.
     */
    private fun finishWithResult(jsonByMicrobl: String? = null) {
        scanFrameView.animate().setDuration(300).alpha(0f).start()

        timerBottomPanel?.cancel()
        timerBottomPanel = null
        goToNextView(jsonByMicrobl)
    }

    /**
     * Shows the upload screen and blocks back presses, then saves each frame. Two handlers, bound
     * to the calling thread's looper, run the final steps in order: onSavedImageData adds the
     * record to apiData.apiDocData and only then messages handlerGoToNextView, which finishes this
     * activity and calls router.nextStep().
     */
    private fun goToNextView(jsonByMicrobl: String?) {
        showUploadAnimation()
        val handlerGoToNextView = Handler(Handler.Callback {
            finish()
            router.nextStep()
            true
        })

        val imageList = mutableListOf<APIImageData>()
        val onSavedImageData = Handler(Handler.Callback {
            // Saves finish in any order; the front (not a back side) goes first.
            imageList.sortBy { it.isBackSide }
            val apiCompleteVerificationData = APICompleteVerificationData(
                    doc.id,
                    imageList,
                    jsonByMicrobl ?: "",
                    doc.isMainDoc
            )
            apiData.apiDocData.add(apiCompleteVerificationData)
            handlerGoToNextView.sendEmptyMessage(0)
            true
        })

        // Image files are named with an offset of 10 when apiData.isDocsExists, so two images
        // become image_10.png and image_11.png instead of image_0.png and image_1.png.
        // A frame without a bitmap is skipped and not waited for; with none, the record is added
        // at once.
        val bitmaps = resultHighResImagesDocs.map { it.image.convertToBitmap() }
        // For example, if there are two frames and the first yields no bitmap, resSize is 1; the
        // second frame keeps its list index in its name, so it is saved as image_1.png, or as
        // image_11.png with the offset.
        val resSize = bitmaps.count { it != null }
        if (resSize == 0) onSavedImageData.sendEmptyMessage(0)
        val indexOffset = if (apiData.isDocsExists()) 10 else 0
        bitmaps.forEachIndexed { index, image ->
            val name = "image_${index + indexOffset}.png"
            if (image != null) {
                // The verification record is added only after every one of the resSize saves has
                // called back, so imageList is complete at that point.
                image.save(
                        this,
                        name,
                        SavedImageCallback(index, name, this, indexOffset, imageList, resSize, onSavedImageData)
                )
            }
        }
    }


    /**
     * disable activity going back on upload screen
     */
    private fun showUploadAnimation() {
        canGoBack = false
        // Hands this activity to the router to show the upload screen while the images are saved.
        router.showUploadScreen(this@Microbl)
    }

    /**
     * Which side of the document automatic scanning is waiting for.
     */
    enum class CombinedSide {
        FIRST_SIDE, SECOND_SIDE
    }

    /**
     * Lifecycle stage recorded by the callbacks; only RESUMED is ever tested.
     */
    private enum class ActivityState {
        DESTROYED, CREATED, STARTED, RESUMED
    }

    companion object {
        /**
         * Screen name passed to logStartScreen.
         */
        const val TAG = "Microbl"
        /**
         * Intent extra key for the Document id; onCreate and logStartScreen read it.
         */
        const val INTENT_KEY_DOC_ID = "INTENT_KEY_DOC_ID"
    }

    /**
     * Delay in ms before the help text first appears: 10000 ms is 10 seconds.
     */
    private val delayForHelpBtn: Long = 10000
}
