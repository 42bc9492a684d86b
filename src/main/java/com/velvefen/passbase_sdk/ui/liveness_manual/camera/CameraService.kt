package com.velvefen.passbase_sdk.ui.liveness_manual.camera

import android.content.Context
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.ui.custom_view.AutoFitSurfaceView
import java.io.File
import kotlin.math.abs

/**
 * The front camera: preview into the view finder, faces from the preview frames, and a video
 * recording of the same camera. The camera is opened on the main thread, so frames and faces
 * arrive there. After release the service can be initialised again for the next screen.
 */
@Suppress("DEPRECATION")
internal class CameraService private constructor(private val context: Context) : ICameraService {

    companion object {
        /** The quality of the recorded video, and so the size of the preview. */
        val videoQuality: VideoQuality = VideoQuality.QUALITY_480P

        private const val VIDEO_FILE_NAME = "liveness_video.mp4"

        fun create(context: Context) = CameraService(context.applicationContext)
    }

    private var camera: Camera? = null
    private var recordSize: Size? = null
    private var recorder: MediaRecorder? = null
    private var viewFinder: AutoFitSurfaceView? = null
    private var surfaceCallback: SurfaceHolder.Callback? = null
    private var detector: FaceDetector? = null
    private var faceDetectListener: ((List<Face>) -> Unit)? = null
    private var measureCallback: ((Int, Int) -> Unit)? = null

    private val videoFile: File
        get() = File(context.cacheDir, VIDEO_FILE_NAME)

    /**
     * The first front-facing camera, or camera 0 when there is none.
     */
    private val cameraId: Int
        get() = (0 until Camera.getNumberOfCameras()).firstOrNull { id ->
            Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: 0

    override fun init(viewFinder: AutoFitSurfaceView, resultCallback: () -> Unit) {
        this.viewFinder = viewFinder
        viewFinder.onMeasured = { width, height -> measureCallback?.invoke(width, height) }
        val size = getRecordSize() ?: return
        viewFinder.setAspectRatio(size.width, size.height)
        detector = FaceDetection.getClient()

        val callback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                startPreview(holder, size)
                resultCallback()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                camera?.stopPreview()
            }
        }
        surfaceCallback = callback
        viewFinder.holder.addCallback(callback)
        // A surface that already exists gets no surfaceCreated call.
        if (viewFinder.holder.surface?.isValid == true) callback.surfaceCreated(viewFinder.holder)
    }

    override fun setFaceDetectionListener(faceDetectListener: (List<Face>) -> Unit) {
        this.faceDetectListener = faceDetectListener
    }

    override fun setOnMeasureCallback(action: (width: Int, height: Int) -> Unit) {
        measureCallback = action
    }

    override fun getCamCoderProfile(): CamcorderProfile = CamcorderProfile.get(
        cameraId,
        when (videoQuality) {
            VideoQuality.QUALITY_480P -> CamcorderProfile.QUALITY_480P
            VideoQuality.CAMCODER_720P -> CamcorderProfile.QUALITY_720P
        }
    )

    /**
     * The size the camera previews and records at, landscape as the sensor delivers it: the
     * supported size nearest 640 x 480 for QUALITY_480P, or nearest the 720p profile's frame.
     * Opens the camera on first use; null when it cannot be opened.
     */
    override fun getRecordSize(): Size? {
        recordSize?.let { return it }
        val parameters = openCamera()?.parameters ?: return null
        val wanted = when (videoQuality) {
            VideoQuality.QUALITY_480P -> Size(640, 480)
            VideoQuality.CAMCODER_720P -> getCamCoderProfile().let { Size(it.videoFrameWidth, it.videoFrameHeight) }
        }
        // A camera that lists no video sizes records at its preview sizes.
        val videoSizes = parameters.supportedVideoSizes
        return (parameters.supportedPreviewSizes ?: emptyList())
            .filter { videoSizes == null || it in videoSizes }
            .minByOrNull { abs(it.width - wanted.width) + abs(it.height - wanted.height) }
            .let { if (it == null) wanted else Size(it.width, it.height) }
            .also { recordSize = it }
    }

    @Synchronized
    override fun startRecord() {
        val camera = camera ?: return
        val size = recordSize ?: return
        // A recording still running from an abandoned attempt is dropped.
        releaseRecorder()
        // A failed start must not leave an older attempt's file to be uploaded.
        videoFile.delete()
        val profile = getCamCoderProfile()
        camera.unlock()
        val recorder = MediaRecorder()
        try {
            recorder.apply {
                setCamera(camera)
                setVideoSource(MediaRecorder.VideoSource.CAMERA)
                // The video is uploaded as video/mp4.
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setVideoFrameRate(profile.videoFrameRate)
                setVideoSize(size.width, size.height)
                setVideoEncodingBitRate(profile.videoBitRate)
                setVideoEncoder(profile.videoCodec)
                setOrientationHint(frameRotation())
                setPreviewDisplay(viewFinder?.holder?.surface)
                setOutputFile(videoFile.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            recorder.release()
            camera.lock()
            throw e
        }
        this.recorder = recorder
    }

    /**
     * Ends the recording and returns its file. The file is missing when nothing was recorded.
     */
    @Synchronized
    override fun stopRecord(): File {
        releaseRecorder()
        return videoFile
    }

    @Synchronized
    override fun release() {
        releaseRecorder()
        surfaceCallback?.let { viewFinder?.holder?.removeCallback(it) }
        surfaceCallback = null
        viewFinder?.onMeasured = null
        viewFinder = null
        camera?.run {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        recordSize = null
        detector?.close()
        detector = null
    }

    private fun openCamera(): Camera? {
        if (camera == null) {
            camera = try {
                Camera.open(cameraId)
            } catch (e: RuntimeException) {
                APILog().sendMessage("CameraService open camera ${e.message}", APILog.APILogType.ERROR)
                null
            }
        }
        return camera
    }

    private fun startPreview(holder: SurfaceHolder, size: Size) {
        val camera = openCamera() ?: return
        camera.parameters = camera.parameters.apply { setPreviewSize(size.width, size.height) }
        // The front camera's preview is mirrored, so the display turns the other way.
        camera.setDisplayOrientation((360 - frameRotation()) % 360)
        camera.setPreviewDisplay(holder)
        detectFaces(camera, size)
        camera.startPreview()
    }

    /**
     * Every preview frame goes to the detector, and its faces to the listener, in the upright
     * frame's pixels.
     */
    private fun detectFaces(camera: Camera, size: Size) {
        val rotation = frameRotation()
        camera.setPreviewCallback { frame, _ ->
            val image = InputImage.fromByteArray(frame, size.width, size.height, rotation, InputImage.IMAGE_FORMAT_NV21)
            detector?.process(image)?.addOnSuccessListener { faces ->
                faceDetectListener?.invoke(faces)
            }
        }
    }

    /**
     * Degrees the front camera's frames turn to stand upright on the current display.
     */
    private fun frameRotation(): Int {
        val info = Camera.CameraInfo().also { Camera.getCameraInfo(cameraId, it) }
        val displayDegrees = when (viewFinder?.display?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        return (info.orientation + displayDegrees) % 360
    }

    /**
     * Stops and frees the recorder, if any, and gives the camera back to the preview.
     */
    private fun releaseRecorder() {
        val recorder = recorder ?: return
        this.recorder = null
        try {
            recorder.stop()
        } catch (e: RuntimeException) {
            // stop fails when no frame was recorded; the file is then unusable.
            videoFile.delete()
        }
        recorder.release()
        camera?.let { camera ->
            camera.lock()
            recordSize?.let { detectFaces(camera, it) }
        }
    }
}
