/*
 * Defines the camera operations the liveness screen relies on: init binds to a surface and signals
 * readiness through a callback, a listener receives detected faces, and startRecord and stopRecord
 * bracket a recording that returns its file.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.camera

import android.media.CamcorderProfile
import android.util.Size
import com.google.mlkit.vision.face.Face
import com.velvefen.passbase_sdk.ui.custom_view.AutoFitSurfaceView
import java.io.File

interface ICameraService {
    fun init(viewFinder: AutoFitSurfaceView, resultCallback: () -> Unit)
    fun setFaceDetectionListener(faceDetectListener: (List<Face>) -> Unit)
    fun startRecord()
    fun stopRecord(): File
    fun getCamCoderProfile(): CamcorderProfile
    fun release()
    fun getRecordSize(): Size?
    fun setOnMeasureCallback(action: (width: Int, height:Int) -> Unit)
}
