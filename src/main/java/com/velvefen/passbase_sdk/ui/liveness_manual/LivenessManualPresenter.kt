/*
 * Runs a manual liveness check. It asks the server for a challenge, hands each valid challenge to
 * the face-detect view, and records video between that view's start and stop callbacks. When the
 * server answers 204 it uploads the recorded video. State is shared across callbacks and a
 * background stop thread: activeChallenge, the selfieRecording flag, recordedSelfie and
 * retrySelfieCount. All lateinit fields and delegateFaceDetectView must be set before
 * initialization, which wires the callbacks before onStart fetches the first challenge.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.extension.sizeInMb
import com.velvefen.passbase_sdk.model.GetChallengeResponse
import com.velvefen.passbase_sdk.ui.base.presenter.BasePresenter
import com.velvefen.passbase_sdk.ui.liveness_manual.camera.ICameraService
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.IFaceDetect
import com.velvefen.passbase_sdk.utils.res_manager.IResourceManager
import java.io.File
import org.json.JSONArray

internal class LivenessManualPresenter private constructor() : BasePresenter(), LivenessManualContract.ILivenessManualPresenter {

    companion object {

        /**
         * The constructor is private, so instances come only from here; the caller assigns the
         * lateinit fields below, and any read before that throws
         * UninitializedPropertyAccessException.
         */
        fun create() = LivenessManualPresenter()
    }

    lateinit var livenessManualView: LivenessManualContract.ILivenessManualView
    lateinit var livenessManualUICommander: LivenessManualContract.ILivenessManualUICommander
    lateinit var livenessManualNavigator: LivenessManualContract.ILivenessManualNavigator

    /**
     * Every use goes through a safe call, so while this is null those calls are skipped. If it is
     * delegated after initialization, no callbacks get registered on it.
     */
    private var faceDetectView: IFaceDetect.IFaceDetectView? = null
    override fun delegateFaceDetectView(faceDetectView: IFaceDetect.IFaceDetectView) {
        this.faceDetectView = faceDetectView
    }

    lateinit var resourceManager: IResourceManager
    lateinit var cameraService: ICameraService

    lateinit var apiLog: APILog
    lateinit var api: API

    private var recordedSelfie: File? = null
    private var selfieRecording: Boolean = false
    /**
     * Starts at -1 because logStartSelfie increments before logging, so the first recording logs 0
     * and the third logs 2.
     */
    private var retrySelfieCount = -1

    private var activeChallenge: GetChallengeResponse? = null

    override fun initialization() {
        livenessManualView.startCameraPreview()

        retrySelfieCount = -1
        cameraService.setFaceDetectionListener { faces ->
            livenessManualView.drawDetectedFace(faces)
        }

        cameraService.setOnMeasureCallback { width, height ->
            faceDetectView?.setSurfaceMeasure(width, height)
        }

        faceDetectView?.setStartRecordCallback {
            startRecord()
        }

        faceDetectView?.setStopRecordCallback {
            stopRecord()
        }

        // On timeout the current series is dropped and a new one starts from the first challenge,
        // with a fresh timestamp array.
        faceDetectView?.setOnTimeout {
            stopRecord()
            activeChallenge = null
            getFirstChallenge()
        }

        // A verified face advances to the next challenge, which requires activeChallenge to still
        // be set.
        faceDetectView?.setOnFaceVerify {
            getNextChallenge()
        }
    }

    override fun onStart() {
        getFirstChallenge()
    }

    override fun onStop() {
        // A recording in progress is stopped with the screen; onStart's first challenge records
        // again.
        stopRecord()
        activeChallenge = null

        faceDetectView?.destroyData()
    }

    private fun getFirstChallenge() {
        // The shared timestamp array is replaced with an empty one, so each challenge series
        // starts with no timestamps.
        APILog.videoTimestampJson = JSONArray()
        api.startChallenge(api = apiData.apiKey, sessionId = apiData.sessionId,
                result = API.ResponseLambda { body, success, responseCode ->
                    when(responseCode) {
                        // 204 must be matched before the 200..299 range, which also contains it. A
                        // 204 means there are no challenges left, while 200 carries a challenge to
                        // parse.
                        204 -> {
                            challengesCompleted()
                        }
                        in 200..299 -> {
                            activeChallenge = Parse.parseChallengeResponse(body)

                            startFirstChallenge()

                        }
                        else -> {
                            // Non-2xx codes are passed on, unlike the invalid-challenge case,
                            // which reports null.
                            livenessManualUICommander.onStartChallengeError(responseCode)
                        }
                    }
                })
    }

    private fun startFirstChallenge() {
        // The challenge is used only if it has parameters that report valid; otherwise an error
        // without an HTTP code is raised.
        if(activeChallenge?.parameters != null && activeChallenge?.parameters?.isValid() == true) {
            faceDetectView?.setNewChallenge(activeChallenge?.parameters, activeChallenge?.id)
        } else {
            livenessManualUICommander.onStartChallengeError(null)
        }
    }

    private fun getNextChallenge() {
        // Throws if activeChallenge was cleared beforehand, as onStop and the timeout callback do.
        val challengeId = activeChallenge?.id ?: throw RuntimeException("LivenessManualPresenter :: getNextChallenge() -> challengeId is NULL")
        api.nextChallenge(api = apiData.apiKey, challengeId = challengeId,
                result = API.ResponseLambda { body, success, responseCode ->
                    when(responseCode) {
                        204 -> {
                            // Challenges completed
                            challengesCompleted()
                        }
                        in 200..299 -> {
                            activeChallenge = Parse.parseChallengeResponse(body)

                            startNextChallenge()
                        }
                        else -> {
                            // Here a failed request stops any recording and is reported as an
                            // upload failure, not a start error.
                            stopRecord()
                            livenessManualUICommander.onUploadVideoFailed()
                        }
                    }
                })
    }

    private fun startNextChallenge() {
        if(activeChallenge?.parameters != null && activeChallenge?.parameters?.isValid() == true) {
            faceDetectView?.setNewChallenge(activeChallenge?.parameters, activeChallenge?.id)
        } else {
            livenessManualUICommander.onStartChallengeError(null)
        }
    }

    private fun startRecord() {
        // The flag is checked only after the 500 ms wait. Of two start requests in that window,
        // the first sets the flag and the second returns.
        delay(500) {
            if(selfieRecording) return@delay

            // Logged before the flag is set, so retrySelfieCount counts every recording that is
            // actually started.
            logStartSelfie()
            selfieRecording = true
            cameraService.startRecord()
        }
    }

    private fun stopRecord(): Thread {
        // The camera stop runs off the calling thread, which is returned. The flag makes a stop
        // without an active recording a no-op, so callers may call it freely.
        return Thread {
            if(selfieRecording) {
                selfieRecording = false
                recordedSelfie = cameraService.stopRecord()

                // Runs after recordedSelfie is reassigned, so the logged duration is that of the
                // file just stopped.
                logEndSelfie()
            }
        }.apply { start() }
    }

    private fun challengesCompleted() {
        val stopping = stopRecord()
        faceDetectView?.destroyData()
        // recordedSelfie is set by the background stop thread. After a 500 ms wait that thread is
        // joined before it is read, and if it is still null the user is asked to try again.
        delay(500) {
            stopping.join()
            // A null recordedSelfie means no recording was stopped in this run, for example when
            // no start callback fired. The user is then asked to retry instead of uploading.
            with(recordedSelfie) {
                if(this != null) {
                    uploadLivenessVideo()
                } else {
                    APILog().sendMessage("LivenessManualPresenter: challengesCompleted recordedSelfie is null (empty)", APILog.APILogType.WARNING)
                    livenessManualUICommander.onUploadVideoTryAgain()
                }
            }
        }
    }


    private fun uploadLivenessVideo() {
            // The progress overlay is shown before any work. Each branch of the response below
            // hands control to the UI commander.
            livenessManualNavigator.showFullscreenProgress(true)

            val fileSizeMb = recordedSelfie?.let { selfie ->
                selfie.sizeInMb
            }

            // Without a file, the duration falls back to 0.
            val fileDuration = recordedSelfie?.let { selfie ->
                resourceManager.getVideoFileDuration(selfie)
            } ?: 0L

            val timeSec = fileDuration / 1000
            val timeMilSec = fileDuration % 1000

        // The face-detect view is released before the upload starts.
        faceDetectView?.release()

        api.saveVideo(api = apiData.apiKey, email = apiData.email, sessionId = apiData.sessionId,
                videoFile = recordedSelfie, result = API.ResponseLambda { body, success, responseCode ->
            logLivenessVideoUploaded(success, body)
                    // 401 offers a retry, 2xx passes the body on as success, and 422 reports
                    // failure. Any other code, for example 500 or a network code, ends the flow.
                    when(responseCode) {
                        401 -> {
                            livenessManualUICommander.onUploadVideoTryAgain()
                        }
                        in 200..299 -> {
                            livenessManualUICommander.onUploadVideoSuccess(body)
                        }
                        422 -> {
                            livenessManualUICommander.onUploadVideoFailed()

                        }
                        else -> {
                            livenessManualUICommander.finishFlow()
                        }
                    }
                })
    }

    private fun logLivenessVideoUploaded(success: Boolean, rawResponse: String?) {
        recordedSelfie?.let {
            val selfieDuration = resourceManager.getVideoFileDuration(it)
            // The size is in whole kilobytes using integer division, so 1,536,000 bytes gives
            // 1500.
            val size = (it.length() / 1024).toInt()

            // A null response body is logged as an empty string. Nothing is logged when there is
            // no recorded file.
            apiLog.logManualSelfieUploaded(success, rawResponse ?: "", retrySelfieCount, selfieDuration, size)
        }
    }

    override fun passbaseLink() {
        livenessManualNavigator.startPassbaseLink()
    }

    override fun back() {
        livenessManualNavigator.close()
    }


    private fun logStartSelfie() {
        retrySelfieCount++

        apiLog.logStartManualSelfieRecord(retrySelfieCount)
    }

    private fun logEndSelfie() {
        // Falls back to 0 when the camera service returned no file.
        val selfieDuration = recordedSelfie?.let { resourceManager.getVideoFileDuration(it) } ?: 0L

        apiLog.logStopManualSelfieRecord(retrySelfieCount, selfieDuration)
    }

    override fun release() {
        super.release()

        // Besides camera cleanup, the selfie and challenge are cleared, so a later upload path
        // would find no recording.
        cameraService.release()

        recordedSelfie = null
        activeChallenge = null
    }
}
