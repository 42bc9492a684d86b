package com.velvefen.passbase_sdk.view

import android.animation.Animator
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
import com.microblink.view.OrientationAllowedListener
import com.microblink.view.ocrResult.OcrResultDotsView
import com.microblink.view.recognition.RecognizerRunnerView
import com.microblink.view.recognition.ScanResultListener
import com.microblink.view.viewfinder.points.PointSetView
import com.velvefen.passbase_sdk.API
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.setOnClick
import com.velvefen.passbase_sdk.microblink.result.extract.ResultExtractorFactoryProvider
import com.velvefen.passbase_sdk.microblink.result.extract.blinkidcustom.BlinkIdCustomResultExtractorFactory
import com.velvefen.passbase_sdk.view.upload_screen.UploadingScreen
import com.velvefen.passbase_sdk.view.upload_screen.apiData

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

/**
 * Activity that captures an additional document, either automatically with a single
 * BlinkIdCombinedRecognizer or manually with the scan button. It keeps the front and back
 * high-resolution images, checks the document type, copies images and JSON into apiData, then
 * starts UploadingScreen.
 */
internal class MicroblAddDoc : AppCompatActivity(),
    CameraEventsListener, OnActivityFlipListener, ScanResultListener {
    // posts delayed scanning resumption on the main thread
    private val mHandler = Handler(Looper.getMainLooper())

    // recognizer bundle that is passed to the RecognizerView
    private var mRecognizerBundle: RecognizerBundle? = null

    // UI fields
    internal var mTorchOn = false
    private lateinit var mIbTorch: ImageView
    // root of the overlay above the camera
    private var mCameraOverlayRoot: FrameLayout? = null
    internal var mRecognizerView: RecognizerRunnerView? = null

    /**
     * These views are reassigned each time the overlay is rebuilt.
     */
    private lateinit var bottomPanel: View
    internal lateinit var helpText: View
    internal lateinit var centerAnimImg: ImageView
    internal lateinit var centerAnimImgAdd: ImageView
    private lateinit var centerBgAnimImg: ImageView
    private lateinit var hintTxt: TextView

    private lateinit var scanFrameView: View

    // permission manager for Android 6.0+
    private var mCameraPermissionManager: CameraPermissionManager? = null
    // fields needed for and managed internally to show camera events
    private var mOcrView: OcrResultDotsView? = null
    private var mMrzPointsView: PointSetView? = null

    // these fields are used to keep state of combined recognizer recognition
    internal var mCurrentCombinedSide: CombinedSide? = CombinedSide.FIRST_SIDE

    // current lifecycle state of the activity
    private var mActivityState: ActivityState = ActivityState.DESTROYED

    /**
     * Index 0 holds the front image and index 1 the back image; null means that side is not
     * captured yet. Both are cleared on restart, when switching to manual capture and once
     * finishWithResult has handed them to apiData.
     */
    internal val resultHighResImagesAddDocs = arrayOfNulls<HighResImageWrapper>(2)

    // The running pulse on centerAnimImgAdd; a rebuilt overlay's pulse replaces it.
    private var pulseAnimator: ValueAnimator? = null

    /**
     * 15 s before the manual scan panel slides in.
     */
    private val delayForHelpBtn = 15000L
    internal var timerBottomPanel: Timer? = null

    /**
     * Resolved when the activity is constructed. If dynamicAddDocument is null, addDocuments must
     * be non-empty or construction throws.
     */
    private val doc = API.dynamicAddDocument ?: API.addDocuments[0]

    /**
     * Lifecycle stage tracked for onCameraPreviewStarted, which sets metering only while RESUMED.
     */
    protected enum class ActivityState {
        DESTROYED,
        CREATED,
        STARTED,
        RESUMED
    }

    enum class CombinedSide {
        FIRST_SIDE, SECOND_SIDE
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Disables the window transition animation for this activity.
        overridePendingTransition(0,0)

        mTorchOn = false
        setContentView(R.layout.activity_microbl)
        overridePendingTransition(0,0)


        API.setCustomizeUI(this)


        // The recognizer view is set up before the permission overlay is added, so the overlay
        // ends up as the last child of the root.
        initRecognizerView()

        val vgRoot = findViewById<ViewGroup>(R.id.rootRecognizerView)
        mCameraPermissionManager = CameraPermissionManager(this)
        val permissionOverlay = mCameraPermissionManager!!.askPermissionOverlay

        // Added only when the permission manager supplies an overlay.
        if (permissionOverlay != null) {
            vgRoot.addView(permissionOverlay)
        }

        val screenJson = JSONObject().apply {
            put("screen","add_doc")
        }
        API.logError("screen_scan", API.LogErrorType.INFO, screenJson.toString())


        API.startTimeForActivity(this)
    }

    /**
     * super.onBackPressed() finishes the activity first; the slide-back transition is set after
     * it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out)
        val screenJson = JSONObject().apply {
            put("screen","add_doc")
        }
        API.logError("microblink_closed", API.LogErrorType.INFO, screenJson.toString())

        API.updateTimeForActivity()
    }

    private fun initRecognizerView() {

        mRecognizerBundle = RecognizerBundle()




        // The bundle holds exactly one recognizer; onScanDoneWithSuccess reads only index 0.
        mRecognizerBundle = RecognizerBundle(

            BlinkIdCombinedRecognizer()
        )

        // find views by their ids


        mRecognizerView = findViewById(R.id.recognizerView)
        mRecognizerView?.setForceUseLegacyCamera(true)


        mRecognizerView?.setRecognizerBundle(mRecognizerBundle)

        mRecognizerView?.setCameraType(CameraType.CAMERA_BACKFACE)
        mRecognizerView?.setAspectMode(CameraAspectMode.ASPECT_FILL)

        // set listener that will react to important scanning events
        mRecognizerView?.setScanResultListener(this)

        // set listener that will react to camera events
        mRecognizerView?.setCameraEventsListener(this)
        mRecognizerView?.setInitialOrientation(Orientation.ORIENTATION_PORTRAIT)

        // disable pinch to zoom
        mRecognizerView?.isPinchToZoomAllowed = false

        // enable capturing of high resolution frames
        mRecognizerView?.isHighResFrameCaptureEnabled = true

        // allow every orientation
        mRecognizerView?.setOrientationAllowedListener(object : OrientationAllowedListener {
            override fun isOrientationAllowed(orientation: Orientation): Boolean {
                return true
            }
        })

        // set number of miliseconds after which onScanningDone callback will be called if nothing
        // is scanned by the scanning thread
        mRecognizerBundle?.numMsBeforeTimeout = 30000

        // create the recognition views
        mRecognizerView?.create()

        // Falls back to orientation 0 if the recognizer view is missing.
        mMrzPointsView = PointSetView(
            this,
            null,
            mRecognizerView?.hostScreenOrientation ?: 0,
            7,
            ContextCompat.getColor(this, R.color.mb_mrz_point_color)
        )
        mRecognizerView?.addChildView(mMrzPointsView!!, false)

        mOcrView = OcrResultDotsView(
            this,
            mRecognizerView?.hostScreenOrientation ?: 0,
            mRecognizerView?.initialOrientation
        )
        mRecognizerView?.addChildView(mOcrView!!.view, false)


        // initialize root of overlay view, that is above all other views in hierarchy
        mCameraOverlayRoot = FrameLayout(this)
        mCameraOverlayRoot!!.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Building the overlay here is what first assigns the lateinit view fields. Every later
        // use depends on this running in onCreate.
        mCameraOverlayRoot!!.addView(createCombinedStepCameraOverlay())
        mRecognizerView?.addChildView(mCameraOverlayRoot!!, true)

        // setup all metadata listeners needed, like success/failure listeners and
        // ocr view update listeners

        setupMetadataCallbacks()
    }


    /**
     * used to notify scanning activity of new frames from camera
     * that can be used for updating overlay
     */
    private fun setupMetadataCallbacks() {
        val metadataCallbacks = MetadataCallbacks()

        // failed detection callback can only be set through MetadataCallbacks
        metadataCallbacks.setFailedDetectionCallback(object : FailedDetectionCallback {
            override fun onDetectionFailed() {
                clearScanIndicatorViews()
            }
        })

        // glare callback can only be set through MetadataCallbacks
        metadataCallbacks.setGlareCallback(GlareCallback { })

        metadataCallbacks.setPointsDetectionCallback(object : PointsDetectionCallback {
            override fun onPointsDetection(displayablePointsDetection: DisplayablePointsDetection) {
                API.log("displayablePointsDetection ${displayablePointsDetection.detectionStatus.name}")
                // mOcrView is initialized when RecognizerView is created, so this callback
                // will be invoked only after RecognizerView has been initialized
                mOcrView!!.addDisplayablePointsDetection(displayablePointsDetection)

                // clear mrz reticle view
                mMrzPointsView?.clearDisplayedContent()
            }
        })

        // Fires once the front side is read. getHighResImage stores the front only if slot 0 is
        // empty and the document needs a back side; only then does the flip animation run.
        metadataCallbacks.setFirstSideRecognitionCallback(object : FirstSideRecognitionCallback {
            override fun onFirstSideRecognitionFinished() {
                // capture the front side before the back side is scanned
                if (mCurrentCombinedSide == CombinedSide.FIRST_SIDE) {
                    getHighResImage {
                        showFrontBackAnimation { }
                    }
                }
            }
        })

        // lastly, set all desired metadataCallbacks to recognizer view
        mRecognizerView?.setMetadataCallbacks(metadataCallbacks)
    }

    override fun onStart() {
        super.onStart()

        mActivityState = ActivityState.STARTED

        // call mRecognizerView.start() when view enters active lifecycle stage
        mRecognizerView?.start()
    }

    override fun onResume() {
        super.onResume()

        mActivityState = ActivityState.RESUMED


        // reset scanning to the initial step, so when user resumes scanning,
        // it is as if onResume was called for fresh activity
        clearScanIndicatorViews()

        // The overlay is rebuilt for the first side, but stored images are not cleared here.
        if (mCurrentCombinedSide == CombinedSide.SECOND_SIDE) {
            // resetting CombinedRecognizer onResume forces scanning back
            // to FirstSide, so we need to update our internal state of combined
            // recognition to reflect this change by setting mCurrentCombinedSide
            // to FIRST_SIDE
            mCurrentCombinedSide = CombinedSide.FIRST_SIDE
            // With false, neither side handler pauses or schedules a resume. The restart comes
            // from onCameraPreviewStarted.
            initStep(false)
        } else {
            reportStepStart(false)
        }

        mRecognizerView?.resume()

    }

    override fun onPause() {
        super.onPause()

        // onPause mirrors onResume, so RESUMED holds only between them.
        mActivityState = ActivityState.STARTED


        // notify RecognizerView's PauseListener
        mRecognizerView?.pause()
    }

    override fun onStop() {
        super.onStop()

        mActivityState = ActivityState.CREATED

        // call recognizerView.stop() when view no longer active
        mRecognizerView?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()

        mActivityState = ActivityState.DESTROYED

        // call recognizerView.destroy() when view is destroyed
        mRecognizerView?.destroy()

        // Cancelling stops timer tasks and the pulse from updating views of a destroyed activity.
        timerBottomPanel?.cancel()
        timerBottomPanel = null
        pulseAnimator?.cancel()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // notify RecognizerView of changed orientation. This will change orientations
        // that Camera accepts and will also rotate views in RecognizerView called
        // childs, like PointSetView.
        if (mRecognizerView == null) {
            return
        }

        mRecognizerView?.changeConfiguration(newConfig)
        // react to orientation change so that OCR results can be rotated properly
        mOcrView?.setHostActivityOrientation(mRecognizerView!!.hostScreenOrientation)

        mMrzPointsView?.setHostActivityOrientation(mRecognizerView!!.hostScreenOrientation)


    }

    override fun onCameraPreviewStarted() {
        // Recognition is paused while the preview starts and resumed 500 ms later. The first
        // frames are therefore never recognized.
        pauseScanning()
        // mIbTorch is already set here because the overlay was built in onCreate, before start()
        // opens the camera.
        if (!mRecognizerView!!.isCameraTorchSupported) {
            mIbTorch.visibility = View.INVISIBLE
        }
        // Metering is set only while resumed. mActivityState is updated by the lifecycle methods
        // below.
        if (mActivityState == ActivityState.RESUMED) {
            // meter the center of the camera frame
            val meteringRectangle = Rectangle(
                0.33f, 0.33f, 0.33f, 0.33f
            )
            mRecognizerView?.setMeteringAreas(arrayOf(meteringRectangle.toRectF()), true)
        }

        // post delayed so that preview is started
        mHandler.postDelayed({ resumeScanning() }, 500)
    }

    override fun onCameraPreviewStopped() {
    }

    override fun onError(ex: Throwable) {
        // check exception type and determine the error

        var message: String = ""

        when (ex) {
            is CameraResolutionTooSmallException -> {
                message = "Camera resolution too low"
            }

            is RecognizerError -> {
                message = "There was an error starting a native recognizer"
            }

            is UnsatisfiedLinkError -> {
                message = "Native library not loaded"
            }

            is AutoFocusRequiredButNotSupportedException -> {
                // this can be thrown only if autofocus would be required on some recognizer
                // and camera does not support autofocus
                message = "Autofocus required, but not supported"
            }

            is FeatureNotSupportedException -> {
                // logged with an empty message
            }

            is SecurityException -> {
                message = "Camera permission not given"
            }

            else -> {
                message = "Camera not ready"
            }
        }


        val jsonObject = JSONObject().apply {
            put("add_msg", message)
        }
        // Errors are only logged. The activity stays open, and FeatureNotSupportedException logs
        // an empty message.
        API.logError("microblink_image_error", API.LogErrorType.WARNING, jsonObject.toString())
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onCameraPermissionDenied() {
        // The manager is created in onCreate, before any camera callback can arrive.
        mCameraPermissionManager!!.askForCameraPermission()
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        mCameraPermissionManager!!.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
    }

    override fun onAutofocusStarted(focusAreas: Array<Rect>?) {
        // not interested in this callback
    }

    override fun onAutofocusStopped(focusAreas: Array<Rect>?) {
        // not interested in this callback
    }

    override fun onAutofocusFailed() {
        clearScanIndicatorViews()
    }

    /**
     * clears values in OcrResultDotsView and PointSetView so they can be ready
     * for new scanning
     */
    internal fun clearScanIndicatorViews() {
        mOcrView?.clearDisplayedContent()
        mMrzPointsView?.clearDisplayedContent()
    }

    override fun onActivityFlip() {
        if (mRecognizerView != null) {
            // react to orientation change so that OCR results can be rotated properly
            mOcrView?.setHostActivityOrientation(mRecognizerView!!.hostScreenOrientation)
            mMrzPointsView?.setHostActivityOrientation(mRecognizerView!!.hostScreenOrientation)
        }
    }

    override fun onScanningDone(recognitionSuccessType: RecognitionSuccessType) {
        API.log("onScanningDone recognitionSuccessType ${recognitionSuccessType.name}")
        // An UNSUCCESSFUL result, such as the 30 s timeout, is ignored without logging or UI
        // change.
        if (recognitionSuccessType == RecognitionSuccessType.UNSUCCESSFUL) {
            return
        }
        // Result handling touches views, so it is moved to the main thread whatever thread
        // delivered the callback.
        runOnUiThread {
           onScanDoneWithSuccess()
        }

    }

    private fun onScanDoneWithSuccess() {
        val recognizers = mRecognizerBundle?.recognizers
        val length = recognizers?.size ?: 0
        if (length == 0) {
            API.log("onScanDoneWithSuccess mRecognizerBundle.recognizers.size == 0")
            return
        }
        // length is greater than 0 here, so index 0 exists. Only that first recognizer is
        // inspected.
        val recognizer = mRecognizerBundle!!.recognizers[0]
        API.log("onScanDoneWithSuccess ${recognizer is CombinedRecognizer}")
        if (recognizer is CombinedRecognizer) {
            val combinedResult = recognizer.combinedResult
            // Continues unless the front and back data failed to match. A match that succeeded or
            // was not performed both proceed.
            if (combinedResult.documentDataMatch != DataMatchResult.Failed) {

                // return the whole RecognizerBundle in the result intent
                val intent = Intent()
                setResult(Activity.RESULT_OK, intent)
                mRecognizerBundle!!.saveToIntent(intent)



                // Pausing stops further results while the data is extracted and the frame is
                // captured. Nothing in this method resumes scanning, including the catch path.
                mRecognizerView?.pauseScanning()

                // set the result extractor factory that is able to parse data in
                // BlinkIDCombinedResult
                ResultExtractorFactoryProvider.set(BlinkIdCustomResultExtractorFactory())
                // extract data from result using factory-given extractor
                val recognizers = mRecognizerBundle?.recognizers
                try {
                    var jsonMain = JSONObject()
                    if (recognizers != null) {
                        for (recognizer in recognizers) {
                            val extractor = ResultExtractorFactoryProvider.get()
                                .createExtractor(recognizer)
                            val listEntries = extractor.extractData(
                               this, recognizer
                            )
                            for (entry in listEntries) {
                                // If several entries carry "total_result", the last one wins. With
                                // none, jsonMain stays an empty object.
                                if (entry.key == "total_result") {
                                    jsonMain = JSONObject(entry.value)
                                }
                            }
                        }
                    }
                    val jsonObject = JSONObject().apply {
                        put("screen","main_doc")
                    }
                    API.logError("microblink_auto_capture", API.LogErrorType.INFO,jsonObject.toString())
                    if (checkIsNeededDocument(jsonMain)) {
                        // Capture happens only after the document type is accepted. On a
                        // rejection, restartVerification has already been posted.
                        getHighResImage(jsonMain.toString()) {
                            finishWithResult(jsonMain.toString())
                        }
                    }
                } catch (e: Exception) {
                    API.log("getResult ${e.message}")
                    val jsonObject = JSONObject().apply {
                        put("screen", "main_doc")
                        put("error", e.message)
                    }
                    API.logError(
                        "microblink_front_image_error",
                        API.LogErrorType.INFO,
                        jsonObject.toString()
                    )
                }
            }
        }
    }

    /**
     * Call this method to initialize a new step that is shown to the user.
     */
    private fun initStep(isCameraPreviewStarted: Boolean) {

        // clear any previous scanning results that are displayed
        clearScanIndicatorViews()

        // The new overlay reassigns mIbTorch and the other lateinit views, so older view
        // references stop being updated.
        mCameraOverlayRoot!!.removeAllViews()
        mCameraOverlayRoot!!.addView(createCombinedStepCameraOverlay())

        reportStepStart(isCameraPreviewStarted)
    }

    /**
     * notify current scanning step view
     * that new scanning will start about now
     */
    internal fun reportStepStart(isCameraPreviewStarted: Boolean) {
        when (mCurrentCombinedSide) {
            CombinedSide.FIRST_SIDE -> onStartCombinedFirstSide(isCameraPreviewStarted)
            CombinedSide.SECOND_SIDE -> onStartCombinedSecondSide(isCameraPreviewStarted)
            null -> {}
        }
    }

    /**
     * Resumes scanning, resetting the recognizer state unless the second side is being scanned.
     */
    private fun resumeScanning() {
        if (mRecognizerView == null) {
            return
        }
        // resumeScanning(false) keeps the recognizer state, so the combined recognizer continues
        // with the back side. true resets it to the first side.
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
     * Create an overlay view containing camera controls.
     *
     * @return scanning overlay for the combined scanning step
     */
    private fun createCombinedStepCameraOverlay(): View {

        val scanningOverlay =
            layoutInflater.inflate(R.layout.activity_microbl_custom, mRecognizerView, false)

        scanningOverlay.findViewById<View?>(R.id.viewfinderMarginTop)?.visibility =
            View.GONE

        // extract torch button and apply click listener on it
        mIbTorch = scanningOverlay.findViewById(R.id.passbase_microbl_flash)
        // A rebuilt overlay shows the torch icon that matches the current mTorchOn.
        setTorchButtonIcon(mTorchOn)
        mIbTorch.setOnClickListener {
            // change internal state
            mTorchOn = !mTorchOn
            // change the icon and tell RecognizerView that we set torch
            setTorchButtonIcon(mTorchOn)
            mRecognizerView?.setTorchState(mTorchOn, null)
        }

        initCustomView(scanningOverlay as ViewGroup)


        return scanningOverlay
    }

    internal fun setTorchButtonIcon(torchOn: Boolean) {
        // Can be called from non-main threads, so the icon change is posted to the UI thread.
        runOnUiThread {
            if (torchOn) {
                mIbTorch.setImageResource(R.drawable.aic_micribl_flash_on)
            } else {
                mIbTorch.setImageResource(R.drawable.aic_micribl_flash_off)
            }
        }
    }

    /**
     * Called when scanning of the first side of the document starts.
     */
    private fun onStartCombinedFirstSide(isCameraPreviewStarted: Boolean) {
        // The first side resumes 1 s after the step starts; the second side waits 5 s.
        if (isCameraPreviewStarted) {
            pauseScanning()
        }
        // post delayed so that preview is started
        if (isCameraPreviewStarted) {
            mHandler.postDelayed({ resumeScanning() }, 1000)
        }
    }

    /**
     * Called when scanning of the second side of the document starts.
     */
    private fun onStartCombinedSecondSide(isCameraPreviewStarted: Boolean) {
        if (isCameraPreviewStarted) {
            pauseScanning()
        }
        if (isCameraPreviewStarted) {
            mHandler.postDelayed({ resumeScanning() }, 5000)
        }
    }

    /**
     * reportStepStart(true) pauses scanning and schedules a delayed resume. The resumeScanning()
     * after it restarts scanning immediately, and the delayed resume runs again later. A null side
     * stays null.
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

    private fun initCustomView(scanningOverlay: ViewGroup) {

        centerAnimImg = scanningOverlay.findViewById(R.id.passbase_microbl_anim)
        centerAnimImgAdd = scanningOverlay.findViewById(R.id.passbase_microbl_anim_add)
        centerBgAnimImg =
            scanningOverlay.findViewById<ImageView>(R.id.passbase_microbl_bg_img).apply {
                alpha = 0f
            }
        bottomPanel = scanningOverlay.findViewById<View>(R.id.passbase_microbl_scan_layout)
        helpText = scanningOverlay.findViewById<View>(R.id.passbase_microbl_help)
        hintTxt = scanningOverlay.findViewById<TextView>(R.id.passbase_microbl_hint)
        scanFrameView = scanningOverlay.findViewById<View>(R.id.fragment_scan_corners)

        scanFrameView.visibility = View.GONE

        // The help button switches to manual capture. The panel slides in, auto scanning pauses,
        // both image slots are cleared and the help timer is cancelled.
        helpText.setOnClick {

            val jsonObject = JSONObject().apply {
                put("screen","add_doc")
            }
            API.logError("microblink_help", API.LogErrorType.INFO, jsonObject.toString())

            bottomPanel.run {
                // The panel starts 1000 px below its place and slides up over 300 ms.
                translationY = 1000f
                visibility = View.VISIBLE
                animate().setDuration(300).translationY(0f).start()
            }
            centerAnimImg.alpha = 0f
            helpText.run {
                animate().setDuration(300).translationY(-1000f).start()
            }
            scanFrameView.run {
                alpha = 0f
                visibility = View.VISIBLE
                animate().setDuration(300).alpha(1f).start()
            }
            showHint(false)
            centerAnimImgAdd.visibility = View.GONE
            resultHighResImagesAddDocs[0] = null
            resultHighResImagesAddDocs[1] = null
            mRecognizerView?.pauseScanning()
            timerBottomPanel?.cancel()
            timerBottomPanel = null
        }

        val scanBtn = scanningOverlay.findViewById<View>(R.id.passbase_microbl_scan_btn)
        scanBtn.setOnClick {
            // capture the currently shown side manually
            getHighResImage { }
        }
        scanningOverlay.findViewById<View>(R.id.passbase_microbl_back).setOnClick {
            onBackPressed()
        }


        // show the manual scan panel once the help delay has passed
        if (timerBottomPanel == null) {
            timerBottomPanel = Timer()
            timerBottomPanel?.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's own thread, so views are updated through
                    // runOnUiThread.
                    runOnUiThread {
                        bottomPanel.run {
                            translationY = 1000f
                            visibility = View.VISIBLE
                            animate().setDuration(300).translationY(0f).start()
                        }
                        showHint(false)
                    }

                }
            }, delayForHelpBtn)

        }

        // proof of address is only captured manually
        if (doc.id == "PROOF_OF_ADDRESS") {
            bottomPanel.run {
                translationY = 1000f
                visibility = View.VISIBLE
                animate().setDuration(300).translationY(0f).start()
            }
            showHint(false)
            resultHighResImagesAddDocs[0] = null
            resultHighResImagesAddDocs[1] = null
            mRecognizerView?.pauseScanning()
            timerBottomPanel?.cancel()
            timerBottomPanel = null
            centerAnimImg.alpha = 0f
        }

        // The overlay always starts with the front-side hint.
        showHint(false)
        showScanAnimation()

        scanningOverlay.findViewById<LinearLayout>(R.id.passbase_fragment_upload_animation)
            .setBackgroundColor(API.getColorByView(0))
        scanningOverlay.findViewById<ActionButton>(R.id.passbase_fragment_upload_progress)
            .setColor(API.getColorByView(2)
                , API.getColorByView(3)
                , API.getColorByView(4)
                , API.getColorByView(0))
        scanningOverlay.findViewById<TextView>(R.id.passbase_fragment_upload_text)
            .setTextColor(API.getColorByView(7))

    }


    internal fun showHint(isBackSide: Boolean) {
        runOnUiThread {
            val side = if (isBackSide) getString(R.string.passbase_side_back)
            else getString(R.string.passbase_side_front)
            val docName = doc.nameType(this)
            val string = getString(R.string.passbase_scan_the_side_of_your_doc)
            // The format string takes the side first and the document name second.
            hintTxt.text = String.format(string, side, docName)
        }
    }


    internal fun showScanAnimation() {
        runOnUiThread {
            centerAnimImg.run {
                rotationY = 0f
                alpha = 0f
                setImageResource(R.drawable.mb_reticle_default)
                animate().setDuration(100).alpha(1f).start()
            }

        }
        centerAnimImgAdd.visibility = View.VISIBLE
        // Each 1 s pulse scales from 0.45 to 1 while alpha falls from 0.55 to 0. 9999 repeats last
        // about 2.8 hours.
        pulseAnimator?.cancel()
        pulseAnimator = ValueAnimator.ofFloat(0.45f, 1f).apply {
            duration = 1000
            repeatMode = ValueAnimator.RESTART
            repeatCount = 9999
            addUpdateListener {
                val v = it.animatedValue as Float
                centerAnimImgAdd.run {
                    scaleX = v
                    scaleY = v
                    alpha = 1 - v
                }
            }
        }.also { it.start() }
    }

    internal fun showFrontBackAnimation(onAnimationEnd: () -> Unit) {
        runOnUiThread(Runnable {
            centerAnimImg.run {
                rotationY = 0f
                alpha = 0f
                setImageResource(R.drawable.mb_reticle_front_side)
                animate().setDuration(100).alpha(1f).start()
            }
            // Turns the reticle 0 to 180 degrees over 2 s. repeatCount 1 plays it twice, so
            // onAnimationEnd fires after about 4 s.
            ValueAnimator.ofFloat(0f, 180f).apply {
                duration = 2000
                repeatMode = ValueAnimator.RESTART
                repeatCount = 1
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        centerAnimImg.run {
                            rotationY = 0f
                            alpha = 0f
                            setImageResource(R.drawable.mb_reticle_back_side)
                            animate().setDuration(100).alpha(1f).start()
                        }
                        // The caller's callback runs 1 s after the back-side reticle appears,
                        // about 5 s after the flip starts.
                        Handler(Looper.getMainLooper()).postDelayed({ onAnimationEnd() }, 1000)

                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationStart(animation: Animator?) {

                    }
                })
                addUpdateListener {
                    val v = it.animatedValue as Float
                    centerAnimImg.run {
                        rotationY = v
                        // Past 90 degrees, 180 is added so the image is never seen mirrored. For
                        // example, v = 120 gives rotationY 300, which is the same as -60.
                        if (v >= 90) {
                            rotationY = v + 180f
                        }
                    }
                }
            }.start()

            centerBgAnimImg.run {

                rotationY = 0f
                animate().setDuration(300).alpha(1f).start()
            }
        })


    }

    /**
     * Manual captures fill slot 0 (front) and then slot 1 (back). A one-sided document finishes
     * after the first capture, and a two-sided one after the second. If both slots are already
     * set, the new frame is discarded and the activity finishes again.
     */
    internal fun onGetHighResImageInManualMode(highResImageWrapper: HighResImageWrapper) {
        val jsonObject = JSONObject().apply {
            put("screen","add_doc")
        }
        API.logError("microblink_manual_capture", API.LogErrorType.INFO, jsonObject.toString())
        API.log("onGetHighResImage ${resultHighResImagesAddDocs[0]==null} ${resultHighResImagesAddDocs[1]==null}")
        runOnUiThread {
            if (resultHighResImagesAddDocs[0] == null) {
                resultHighResImagesAddDocs[0] = highResImageWrapper
                if (doc.isNeedBackSide) {
                    showFrontBackAnimation { }
                    showHint(true)
                } else {
                  finishWithResult()
                }
            } else if (resultHighResImagesAddDocs[1] == null) {
                resultHighResImagesAddDocs[1] = highResImageWrapper
                finishWithResult()
            }else
            {
              finishWithResult()
            }
        }
    }

    /**
     * Captures one high-resolution frame and files it by mode. In manual mode (PROOF_OF_ADDRESS),
     * onGetHighResImageInManualMode decides the slot and onDone always follows. In automatic mode
     * with a back side, an empty slot 0 takes the front, shows the back hint and calls onDone;
     * otherwise the frame goes to slot 1 and finishes. Without a back side, slot 0 is overwritten
     * and the activity finishes. Finishing paths call finishWithResult(json), with the automatic
     * scan's JSON when given, and skip onDone.
     */
    internal fun getHighResImage(json: String? = null, onDone:()->Unit)
    {
        API.log("getHighResImage ${resultHighResImagesAddDocs[0]==null} ${resultHighResImagesAddDocs[1]==null}")
        mRecognizerView?.captureHighResImage {
            runOnUiThread {
                // The capture callback can arrive after the user has left. Frames are dropped once
                // the activity is finishing, destroyed or in picture-in-picture mode.
                // isInPictureInPictureMode exists only from API 24, hence the version check.
                if (isFinishing || isDestroyed || (Build.VERSION.SDK_INT >= 24 && isInPictureInPictureMode)) return@runOnUiThread
                val isManualMode = doc.id  == "PROOF_OF_ADDRESS"

                if (isManualMode) {
                   onGetHighResImageInManualMode(it)
                    onDone()
                } else {
                    if(doc.isNeedBackSide) {
                        if (resultHighResImagesAddDocs[0] == null) {
                            resultHighResImagesAddDocs[0] = it
                            showHint(true)
                            onDone()
                        } else {
                            resultHighResImagesAddDocs[1] = it
                            finishWithResult(json)
                        }
                    } else {
                        resultHighResImagesAddDocs[0] = it
                        finishWithResult(json)
                    }
                }
            }
        }
    }


    /**
     * Reads data.result.mrzData.documentType from the extracted JSON. A missing path, including an
     * empty jsonMain, becomes "" and the document is accepted. Every rejection is a scanned
     * TYPE_PASSPORT while doc.id is not PASSPORT; any other type passes. A rejection posts
     * restartVerification() and returns false, so no image is captured.
     */
    private fun checkIsNeededDocument(jsonMain: JSONObject): Boolean {
        API.log("finishWithResult CHECK")
        val neededDoc = doc.id
        val scanDoc = try {
            jsonMain.getJSONObject("data").getJSONObject("result").getJSONObject("mrzData").getString("documentType") } catch (e: Exception) {
            ""
        }
        API.log("RESTART $scanDoc")
        // a wrong document type restarts the scanning
        val restartScan = fun() {
            runOnUiThread {
                restartVerification()
            }
        }
        if (scanDoc == "TYPE_PASSPORT" && neededDoc == "DRIVERS_LICENSE") {
            restartScan.invoke()
            return false
        }else

        if (scanDoc == "TYPE_PASSPORT" && neededDoc != "PASSPORT") {
            restartScan.invoke()
            return false
        }
return true
    }

    /**
     * The apiData fields are cleared first, so a missing back image or JSON becomes null rather
     * than a value from an earlier run. resultJsonAddDocs is null on manual finishes.
     */
    private fun finishWithResult(resultJsonAddDocs:String? = null) {
        apiData.addId = ""
        apiData.addMicroblinkJson = ""
        apiData.addFrontBtm = null
        apiData.addBackBtm = null

        scanFrameView.animate().setDuration(300).alpha(0f).start()
        timerBottomPanel?.cancel()
        timerBottomPanel = null

        val frontImg = resultHighResImagesAddDocs[0]?.image?.convertToBitmap()
        // null for one-sided documents, since slot 1 is never filled for them.
        val backImg = resultHighResImagesAddDocs[1]?.image?.convertToBitmap()
        apiData.addFrontBtm = frontImg
        apiData.addBackBtm = backImg
        apiData.addId = doc.id
        apiData.addMicroblinkJson = resultJsonAddDocs
        resultHighResImagesAddDocs[0] = null
        resultHighResImagesAddDocs[1] = null
        goToNextView()
    }

    /**
     * UploadingScreen is started without finishing this activity.
     */
    private fun goToNextView() {
        runOnUiThread(Runnable {
            centerAnimImg.run {
                setImageResource(R.drawable.passbase_microbl_check)
                animate().setDuration(300).alpha(1f).start()
            }
        })

        val intent = Intent(
            this,
            UploadingScreen::class.java
        )
        startActivity(intent)
        API.endTimeForActivity(this)
    }
}
