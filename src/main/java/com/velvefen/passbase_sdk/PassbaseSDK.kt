/*
 * Starts a verification flow on top of a host activity and defines how the flow reports back.
 * startVerification fills shared state (host package name, key, a fresh session id, the listener),
 * builds the object graph from the activity, applies the first UI settings and only then starts
 * the router. The listener is stored globally, so a second call replaces the first host's
 * listener.
 */
package com.velvefen.passbase_sdk

import android.app.Activity
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalListener
import com.velvefen.passbase_sdk.data.graph
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.di.ObjectGraph
import com.velvefen.passbase_sdk.model.SDKSource
import com.velvefen.passbase_sdk.ui.Customizer
import java.util.UUID

/**
 * The host app's entry: starts a verification flow on top of the given activity.
 */
class PassbaseSDK {
    companion object {
        /**
         * Stays SDKSource.ANDROID unless something outside this file reassigns it.
         */
        var source: Int = SDKSource.ANDROID
        /**
         * Empty until the first startVerification, then the host's package name.
         */
        var bundleName: String = ""

        fun startVerification(activity: Activity, publishableApiKey: String, listener: PassbaseSDKListener, prefillUserEmail: String = "") {
            bundleName = activity.packageName
            apiData.apiKey = publishableApiKey
            // Every call draws a new random UUID, so each verification runs under its own session
            // id.
            apiData.sessionId = UUID.randomUUID().toString()
            globalListener = listener
            graph = ObjectGraph.create(activity)
            Customizer.firstUI(activity)
            router.start()
            // start() clears the email, so the prefilled one is set after it.
            if (prefillUserEmail.isNotEmpty()) {
                apiData.email = prefillUserEmail
                apiData.isPrefillEmail = true
            }
        }
    }
}

interface PassbaseSDKListener {
    fun onStart()
    fun onFinish(identityAccessKey: String?)
    fun onError(errorCode: String)
}

/**
 * The codes are instance properties, so reading one needs an instance, as in
 * PassbaseSDKErrorCode().CANCELLED_BY_USER.
 */
class PassbaseSDKErrorCode {
    val CANCELLED_BY_USER = "CANCELLED_BY_USER"
    val BIOMETRIC_AUTHENTICATION_FAILED = "BIOMETRIC_AUTHENTICATION_FAILED"
}
