/*
 * Defines the four roles of the manual liveness screen. The view shows the camera preview and
 * draws the ML Kit faces it is given. The presenter handles user actions and start/stop. The UI
 * commander receives the results of starting the challenge and uploading the video. The navigator
 * shows dialogs, progress and error screens on the activity assigned to it.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import androidx.appcompat.app.AppCompatActivity
import com.google.mlkit.vision.face.Face
import com.velvefen.passbase_sdk.ui.base.presenter.IBasePresenter
import com.velvefen.passbase_sdk.ui.base.ui_commander.IBaseUICommander
import com.velvefen.passbase_sdk.ui.base.view.IBaseView
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.IFaceDetect

internal object LivenessManualContract {

    interface ILivenessManualView : IBaseView {
        fun startCameraPreview()
        fun drawDetectedFace(faces: List<Face>)
    }

    interface ILivenessManualPresenter : IBasePresenter {
        fun delegateFaceDetectView(faceDetectView: IFaceDetect.IFaceDetectView)
        fun passbaseLink()
        fun back()
        fun onStart()
        fun onStop()
    }

    interface ILivenessManualUICommander : IBaseUICommander {
        fun onStartChallengeError(code: Int?)
        fun onUploadVideoSuccess(json: String?)
        fun onUploadVideoTryAgain()
        fun onUploadVideoFailed()
        fun finishFlow()
    }

    interface ILivenessManualNavigator {
        var activity: AppCompatActivity
        fun showPermissionRationaleMessage(onConfirm: () -> Unit, onCancel: () -> Unit)
        fun showPermissionDeniedMessage(onDismiss: () -> Unit)
        fun startPassbaseLink()
        fun showFullscreenProgress(show: Boolean)
        fun onEnableBackPress(action: (canBack: Boolean) -> Unit)
        /**
         * The nullable flag defaults to false. The commander passes true, null or leaves the
         * default, so null is a third case separate from false.
         */
        fun showLivenessErrorScreen(canRetryLiveness: Boolean? = false)
        fun close()
    }

}
