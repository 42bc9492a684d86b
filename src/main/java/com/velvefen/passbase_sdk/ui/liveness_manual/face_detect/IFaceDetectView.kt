/*
 * Contract for a face-detection liveness view: it sizes a preview, takes each frame's ML Kit
 * faces, and runs two timed challenges that report results through Boolean callbacks.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import com.google.mlkit.vision.face.Face

internal interface IFaceDetectView {
    fun initPreview(previewWidth: Int, previewHeight: Int)
    fun setRuntimeData(faces: List<Face>)
    fun setFaceMatchedListener(action: (Boolean) -> Unit)
    fun startFirstChallenge(taskTimeout: Long, matchTimeout: Long, resultCallback: (Boolean) -> Unit)
    fun startSecondChallenge(taskTimeout: Long, matchTimeout: Long, resultCallback: (Boolean) -> Unit)
    fun totalTimeout(callback: () -> Unit)
    fun reset()
}
