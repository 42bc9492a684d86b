/*
 * Runs a face liveness session through the Zoom SDK activity and uploads its result. startZoom
 * launches the session, handleZoomResult reads the returned intent, and on success sendData posts
 * the audit-trail images with API().saveUser. The response then either updates the router's steps
 * or leads to an error screen. The mutable canBeAuthenticated flag is shared by all of these: it
 * picks between the view's re-auth error and router.error, and the response code can rewrite it.
 * lifecycle has to be set before init so that the ON_CREATE setup, including checkReAuth, is
 * registered.
 */
package com.velvefen.passbase_sdk.ui.liveness_check

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.facetec.zoom.sdk.ZoomSessionActivity
import com.facetec.zoom.sdk.ZoomSessionResult
import com.facetec.zoom.sdk.ZoomSessionStatus
import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.router.MappedSteps
import java.util.UUID

internal class LivenessPresenter(private val screenView: LivenessView, var canBeAuthenticated: Boolean) {

    var lifecycle: Lifecycle? = null

    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setProgressValue(router.getPreviousProgress(), router.getCurrentProgress())
                screenView.initScreen()
                screenView.setCustomization()
                checkReAuth()
            }
        })

        screenView.setGlobalLanguage()
    }

    fun startZoom() {
        // A fresh id is generated on every call, even when permissions or connectivity then stop
        // the session from starting, so sendData always uploads the id from the most recent call.
        apiData.zoomFacemapId = UUID.randomUUID().toString()
        if (screenView.isAllPermissionGranted() && screenView.isInetExist()) {
            screenView.startZoom()
        }
    }

    /**
     * Returns the session status name, or null when no intent came back. In that case only the
     * upload animation is stopped.
     */
    fun handleZoomResult(result: Intent?): String? {
        APILog().addToFileLog("LivenessScreen sendZoomResult")
        if (result == null) {
            screenView.uploadAnimation(false)
            return null
        }

        val zoomSessionResult: ZoomSessionResult = ZoomSessionActivity.getZoomSessionResultFromActivityResult(result)
        val resultStatus = zoomSessionResult.status.name
        APILog().addToFileLog("LivenessScreen sendZoomResult zoomSessionResult.status.name ${zoomSessionResult.status.name}")

        // On any non-success status the animation stops. In re-auth mode the view shows its
        // re-auth error. Otherwise router.error(false, null) runs unless the user cancelled, so a
        // cancel leaves the user on this screen.
        if (zoomSessionResult.status != ZoomSessionStatus.SESSION_COMPLETED_SUCCESSFULLY) {
            val isCancelByUser = (zoomSessionResult.status == ZoomSessionStatus.USER_CANCELLED ||
                    zoomSessionResult.status == ZoomSessionStatus.USER_CANCELLED_VIA_HARDWARE_BUTTON)
            APILog().sendMessage("ZoomVerificationStatus $resultStatus", APILog.APILogType.WARNING)

            screenView.uploadAnimation(false)
            if (canBeAuthenticated) {
                screenView.showReAuthError()
            } else if (!isCancelByUser) {
                router.error(false, null)
            }
        } else {
            screenView.uploadAnimation(true)
            // Without face metrics nothing is uploaded and only an error is logged, so the
            // animation started just above is not stopped here.
            if (zoomSessionResult.faceMetrics == null) {
                APILog().sendMessage("zoomSessionId is nil", APILog.APILogType.ERROR)
            } else {
                sendData(zoomSessionResult)
            }
        }

        return zoomSessionResult.status.name
    }

    fun finish() {
        router.closeConfirmation()
    }

    /**
     * In re-auth mode the session starts immediately on ON_CREATE, with the re-auth overlay shown
     * over it.
     */
    fun checkReAuth() {
        if (canBeAuthenticated) {
            screenView.uploadAnimation(true, false)
            startZoom()
            screenView.showReAuthOverlay()
        }
    }

    private fun sendData(zoomSessionResult: ZoomSessionResult) {
        var data = ""
        // Each compressed audit image gets its own data-URI prefix and no separator, so two images
        // produce one string containing two prefixed parts.
        zoomSessionResult.faceMetrics?.auditTrailCompressedBase64?.forEach { pic ->
            data += "data:image/jpeg;base64,${pic}"
        }

        val sessionId = zoomSessionResult.sessionId ?: ""
        screenView.uploadAnimation(true)

        val requestStartTime = System.currentTimeMillis()
        API().saveUser(
                api = apiData.apiKey,
                email = apiData.email,
                facemapId = apiData.zoomFacemapId,
                data = data,
                zoomSessionId = sessionId,
                consentTimestamp = apiData.consentTimestamp,
                result = API.ResponseLambda { response, _, httpCode ->
                    apiData.identityAccessToken = Parse.getIdentityAccessKey(response)
                    apiData.identityAccessKey = apiData.identityAccessToken
                    // A missing HTTP code becomes 0, which lies outside 200..299 and is therefore
                    // treated as a failure.
                    val code = httpCode ?: 0
                    logZoomImageUploaded(isSuccess = code in 200..299, rawResponse = response, requestStartTime = requestStartTime, zoomSessionResult = zoomSessionResult)
                    APILog().sendMessage("Zoom code $code", APILog.APILogType.INFO)

                    // A 401 switches to re-auth mode, so showErrorScreen shows the view's re-auth
                    // error. Any other non-2xx code clears the flag and leads to
                    // router.error(true, null). A 2xx code such as 201 goes on to setReAuthSteps.
                    if (code == 401) {
                        canBeAuthenticated = true
                        showErrorScreen()
                    } else {
                        if (code !in 200..299) {
                            canBeAuthenticated = false
                            showErrorScreen()
                        } else {
                            setReAuthSteps(response)
                        }
                    }

                    // Runs after every response, whether it succeeded or failed.
                    delay { screenView.uploadFinishedAction() }
                }

        )
    }

    private fun logZoomImageUploaded(isSuccess: Boolean, rawResponse: String?, requestStartTime: Long, zoomSessionResult: ZoomSessionResult) {
        val zoomTime = System.currentTimeMillis() - requestStartTime
        // Counts only the sessions after the first, so 3 sessions performed are logged as 2
        // retries.
        val retryCount = zoomSessionResult.countOfZoomSessionsPerformed - 1
        val sizeInBytes = zoomSessionResult.faceMetrics?.faceMap?.size ?: 0
        // Integer division rounds down, so a 1500-byte face map is logged as 1 KB and anything
        // under 1024 bytes as 0.
        val fileSizeKb = sizeInBytes / 1024

        APILog().logZoomUploadingTime(isSuccess, rawResponse ?: "", retryCount, zoomTime, fileSizeKb)
    }

    private fun setReAuthSteps(json: String?) {
        // A null result is replaced with an empty MappedSteps before being passed to the router
        // below.
        val steps = Parse.getSteps(json)

        router.setZoomStatusSuccess()
        // The animation is stopped one second later, while the step update below runs at once
        // without waiting for it.
        delay(delayMillis = 1000) {
            screenView.uploadAnimation(false)
        }

        // The re-auth flag from the response goes to the router and does not change this
        // presenter's canBeAuthenticated.
        val authenticated = Parse.canBeAuthenticated(json)

        router.updateSteps(steps ?: MappedSteps(), authenticated, "liveness_check")
    }

    private fun showErrorScreen() {
        if (canBeAuthenticated)
            screenView.showReAuthError()
        else
            router.error(true, null)
    }
}
