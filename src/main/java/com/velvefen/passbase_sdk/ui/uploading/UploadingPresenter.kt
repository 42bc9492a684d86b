/*
 * Uploads the collected identity documents and routes the flow onward or to the error screen.
 * uploadData checks that documents exist, removes back-side images from documents that need no
 * back, makes sure an access token exists through getToken, then sends everything in apiData to
 * completeVerification. The response callback stores the returned access key, logs timing, total
 * file size and image count, hides the uploading indicator, and moves to the next step only on
 * full success. Setting lifecycle must come before init for the creation callbacks to register.
 */
package com.velvefen.passbase_sdk.ui.uploading

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.API
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.Parse
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.documents
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.model.isNeedBack
import java.io.File

class UploadingPresenter(internal val screenView: UploadingView) {
    var lifecycle: Lifecycle? = null
    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setProgressValue(router.getPreviousProgress(), router.getCurrentProgress())
                screenView.initScreen()
                screenView.hideTips()
                screenView.setCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {

            }
        })
        screenView.setGlobalLanguage()
    }


    fun showTip(index: Int) {
        screenView.hideTips()
        screenView.showTip(index)
    }

    /**
     * Request to upload all user documents
     */
    fun uploadData() {
        // With no documents the flow goes straight to the error screen and no request is made.
        val isDocExists = apiData.isDocsExists()
        if (!isDocExists) {
            router.error(true, null)
            return
        }

        screenView.showUploading(true)

        // Taken before any network call, so the logged time covers token retrieval too.
        val requestStartTime = System.currentTimeMillis()

        apiData.apiDocData.forEach { it ->
            val isNeedBackSide =
                    documents.isNeedBack(it.id)
            if (!isNeedBackSide) {
                // Filters apiData's own list in place, so the later size and image counts see only
                // the kept sides.
                it.imageData.removeAll { imageData -> imageData.isBackSide }
            }



        }

        // Filtering drops images, not entries, so this only trips when the document list itself is
        // empty.
        if (apiData.apiDocData.isEmpty()) {
            APILog().sendMessage(
                    "UploadingPresenter documents isEmpty",
                    APILog.APILogType.ERROR
            )
            goToError()
            return
        }

        // The token passed to the lambda is unused; completeVerification reads
        // apiData.identityAccessToken, which getToken has set by then.
        getToken {
            API().completeVerification(apiData.apiKey,
                    apiData.email,
                    apiData.identityAccessToken,
                    apiData.country,
                    apiData.apiDocData,
                    API.ResponseLambda { json, isCodeSuccess, code ->
                        apiData.identityAccessKey = Parse.getIdentityAccessKey(json)
                        val status = Parse.isIdentityStatusExist(json)
                        Log.v("uploading", "completeVerification $status")
                        logResourcesUploaded(isCodeSuccess, json, requestStartTime)
                        screenView.showUploading(false)
                        // All three must hold: a success code, a non-empty access key parsed from
                        // the response and a true identity status; otherwise the failure is logged
                        // and the error screen shown.
                        if (isCodeSuccess && !apiData.identityAccessKey.isNullOrEmpty() && status) {
                            // Uploading completed
                            goToNextScreen()
                        } else {
                            APILog().sendMessage(
                                    "identityAccessKey is empty after post /identities request code: $code, identityAccessKey:" +
                                            "${apiData.identityAccessKey.isNullOrEmpty()}, status: $status",
                                    APILog.APILogType.ERROR
                            )
                            goToError()
                        }
                    })
        }
    }

    /**
     * Method for log final uploading response
     *
     * @param success [Boolean] verification uploading success or not
     * @param rawResponse [String] response from backend for the verification upload
     * @param requestStartTime [Long] Initial call time in mills. Used for calculate request time
     */
    internal fun logResourcesUploaded(
            success: Boolean,
            rawResponse: String?,
            requestStartTime: Long
    ) {
        // Elapsed milliseconds, e.g. started at 1,000 and finished at 3,500 gives 2,500.
        val requestTime = (System.currentTimeMillis() - requestStartTime)


        // Each file is truncated to whole KB before summing, so a 1,500-byte and a 900-byte file
        // add 1 + 0 = 1.
        val size = with(apiData) {
            var filesSizeKB = 0
            apiDocData.forEach {
                it.imageData.forEach { imageData ->
                    filesSizeKB += (File(imageData.path).length() / 1024).toInt()
                }

            }
            filesSizeKB
        }
        // Total images across all entries, after back sides were removed.
        val imagesSideCount = with(apiData) {
            var count = 0
            apiDocData.forEach {
                // Counts the images of each document entry, e.g. two for a front and a back.
                count += it.imageData.size
            }
            count
        }

        APILog().logFinalResourceUploading(
                success,
                rawResponse ?: "",
                0,
                requestTime,
                size, imagesSideCount
        )
    }

    /**
     * Get token id. If token exists return it or start POST /user request for get new token
     *
     * @param onResult [String] return token for create user
     */
    private fun getToken(onResult: (String?) -> Unit) {
        // A new token is fetched only when none is stored; the response is parsed and passed on
        // regardless of its status code.
        if (apiData.identityAccessToken.isNullOrEmpty()) {
            API().postUser(
                    apiData.apiKey, apiData.email,
                    apiData.consentTimestamp,
                    API.ResponseLambda { json, _, _ ->
                        apiData.identityAccessToken = Parse.getIdentityAccessKey(json)
                        onResult(apiData.identityAccessToken)
                    })
        } else {
            onResult(apiData.identityAccessToken)
        }
    }


    fun finish() {
        router.closeConfirmation()
    }

    fun goToNextScreen() {
        router.nextStep()
    }

    internal fun goToError() {
        router.error(true, null)
    }
}
