/*
 * Declares the two contracts of the face challenge screen. IFaceDetectView takes camera faces,
 * challenge parameters and callbacks from outside. FaceDetectViewManager is how
 * FaceDetectPresenter pushes drawing, hints and recording control, and reports timeout or
 * completion.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import com.google.mlkit.vision.face.Face
import com.velvefen.passbase_sdk.model.ChallengeParameters

internal object IFaceDetect {
  interface IFaceDetectView {
    fun initPreview(previewWidth: Int, previewHeight: Int)
    fun setRuntimeData(faces: List<Face>)
    fun setNewChallenge(challengeParameters: ChallengeParameters?, id: String?)
    fun setStartRecordCallback(action: () -> Unit)
    fun setStopRecordCallback(action: () -> Unit)
    fun setOnTimeout(action: () -> Unit)
    fun setOnFaceVerify(action: () -> Unit)
    fun destroyData()
    fun release()
    fun setSurfaceMeasure(x: Int, y: Int)
  }

  interface FaceDetectViewManager {
    fun drawBackgroundWithHole(fvDistance: FVData.FVDistance)
    /**
     * Null hides the face outline; the presenter passes null whenever the face matches or the
     * challenge has ended.
     */
    fun drawFace(mCircle: FVData.MCircle?)
    fun drawTarget(fvDistance: FVData.FVDistance, challengeState: FVData.FVChallengeState)
    fun drawTargetProgress(fvDistance: FVData.FVDistance, duration: Long)
    fun clearTargetProgress(fvDistance: FVData.FVDistance)

    fun drawTimeoutProgress(fvDistance: FVData.FVDistance, duration: Long)
    fun clearTimeoutProgress()

    fun showHint(messageTag: FVData.MessageTag)
    fun startRecord()
    fun stopRecord()

    fun timeout()
    fun complete()
  }
}
