/*
 * Sets up the manual liveness screen by finding its widgets, sizing the face-detect overlay from
 * the camera's recording size, and connecting clicks to the presenter and router. The owner must
 * assign cameraService and livenessManualPresenter before calling init, because findViews uses
 * both of them. init runs findViews, which sets up the overlay and the exit/back visibility, and
 * then setupListeners. startCameraPreview starts the camera on the surface, and drawDetectedFace
 * passes each face list to the overlay.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.mlkit.vision.face.Face
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.show
import com.velvefen.passbase_sdk.ui.custom_view.AutoFitSurfaceView
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.CameraService
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.ICameraService
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.VideoQuality
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FaceDetectView
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.IFaceDetect

internal class LivenessManualView private constructor(): LivenessManualContract.ILivenessManualView {

    companion object {
        fun create() = LivenessManualView()
    }

    private lateinit var surfaceView: AutoFitSurfaceView
    private lateinit var faceDetectView: IFaceDetect.IFaceDetectView
    private lateinit var btnPassbaseTitle: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnExit: View
    lateinit var cameraService: ICameraService
    lateinit var livenessManualPresenter: LivenessManualContract.ILivenessManualPresenter

    override fun init(view: View) {
        // findViews must come first because setupListeners attaches to buttons that findViews
        // assigns.
        findViews(view)
        setupListeners()
    }

    private fun findViews(view: View) {
        surfaceView = view.findViewById(R.id.passbase_manual_liveness_surface)
        faceDetectView = view.findViewById<FaceDetectView>(R.id.passbase_manual_liveness_face_detect_view)
        btnPassbaseTitle = view.findViewById(R.id.passbase_manual_liveness_title)
        btnBack = view.findViewById(R.id.passbase_manual_liveness_back)
        btnExit = view.findViewById<ImageView>(R.id.passbase_manual_liveness_exit)
        // Both calls come after every view is assigned, since initUI reads btnExit and btnBack.
        setupFaceDetectView()
        initUI()
    }

    private fun setupFaceDetectView(){
        val camCoderProfile = cameraService.getCamCoderProfile()
        // The !! throws if the service has no record size, even when the 720P branch never uses
        // it.
        val recCamSize = cameraService.getRecordSize()!!
        val width: Int
        val height: Int
        // Both vals must be assigned in every branch: 480P uses the record size and 720P uses the
        // camcorder profile's frame size.
        when(CameraService.videoQuality){
            VideoQuality.QUALITY_480P -> {
                width = recCamSize.width
                height = recCamSize.height
            }
            VideoQuality.CAMCODER_720P -> {
                width = camCoderProfile.videoFrameWidth
                height = camCoderProfile.videoFrameHeight
            }
        }
        faceDetectView.initPreview(width, height)
        // The presenter receives the overlay only after initPreview has been given its dimensions.
        livenessManualPresenter.delegateFaceDetectView(faceDetectView)
    }

    private fun initUI() {
        // The exit and back buttons get opposite flags, so which one is shown depends on
        // router.canBeAuthenticated.
        val visibleExitBtn = router.canBeAuthenticated
        btnExit.show(visibleExitBtn)
        btnBack.show(!visibleExitBtn)
    }

    override fun drawDetectedFace(faces: List<Face>) = faceDetectView.setRuntimeData(faces)

    private fun setupListeners(){
        btnBack.setOnClickListener { livenessManualPresenter.back() }
        btnExit.setOnClickListener { router.closeConfirmation() }
        btnPassbaseTitle.setOnClickListener { livenessManualPresenter.passbaseLink() }
    }

    override fun startCameraPreview() {
        // The readiness callback only writes a debug log.
        cameraService.init(surfaceView) {
            Log.d(this::class.java.simpleName, "Camera initialized")
        }
    }

}
