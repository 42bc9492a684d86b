/*
 * Turns the results of starting the challenge and uploading the video into screen changes. Each
 * callback wraps its work in the base class's process block. On success it releases the presenter,
 * stores the identity token parsed from the JSON, marks the zoom status as successful, schedules
 * the close and updates the router's steps. The failure callbacks hide the progress overlay and
 * show the error screen, and each passes a different retry argument.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual

import android.util.Log
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.router.MappedSteps
import com.velvefen.passbase_sdk.ui.base.ui_commander.BaseUICommander
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualNavigator
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualPresenter
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualUICommander
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualContract.ILivenessManualView
import com.velvefen.passbase_sdk.utils.res_manager.IResourceManager

internal class LivenessManualUICommander private constructor() : BaseUICommander(), ILivenessManualUICommander {

    companion object {
        /**
         * The constructor is private, so instances come only from create. The four lateinit
         * dependencies must be assigned before any callback body runs.
         */
        fun create(): LivenessManualUICommander = LivenessManualUICommander()
    }

    lateinit var livenessManualView: ILivenessManualView
    lateinit var livenessManualPresenter: ILivenessManualPresenter
    lateinit var livenessManualNavigator: ILivenessManualNavigator
    lateinit var resourceManager: IResourceManager

    override fun onStartChallengeError(code: Int?) {
        process {
            Log.d("LivenessUICommander", "onStartChallengeError() -> code: $code")
            // The code is only logged, and the error screen gets the default canRetryLiveness of
            // false.
            livenessManualNavigator.showLivenessErrorScreen()
        }
    }

    override fun onUploadVideoSuccess(json: String?) {
        process {
            livenessManualPresenter.release()
            Log.d("LivenessUICommander", "onUploadVideoSuccess()\n$json")
            apiData.apply {
                // The same parsed value is written to both identityAccessToken and
                // identityAccessKey.
                identityAccessToken = Parse.getIdentityAccessKey(json)
                identityAccessKey = identityAccessToken
            }
            val steps = Parse.getSteps(json)
            router.setZoomStatusSuccess()
            // The close is handed to delay with 2000, so the step update below is made while the
            // screen is still open.
            delay(2000) { livenessManualNavigator.close() }
            val verificationType = Parse.canBeAuthenticated(json)
            // When no steps are parsed, an empty MappedSteps is passed instead of null.
            router.updateSteps(steps ?: MappedSteps(), verificationType, "liveness_check")
        }
    }

    override fun onUploadVideoTryAgain() {
        process {
            Log.d("LivenessUICommander", "onUploadVideoTryAgain()")
            livenessManualNavigator.showFullscreenProgress(false)
            // Passing true lets the error screen offer another liveness attempt.
            livenessManualNavigator.showLivenessErrorScreen(true)
        }
    }

    override fun onUploadVideoFailed() {
        process {
            livenessManualNavigator.showFullscreenProgress(false)
            livenessManualNavigator.showLivenessErrorScreen()
        }
    }

    override fun finishFlow() {
        process {
            livenessManualNavigator.showFullscreenProgress(false)
            // Passes null rather than the default false, which the navigator can treat as a
            // separate case.
            livenessManualNavigator.showLivenessErrorScreen(null)
        }
    }
}
