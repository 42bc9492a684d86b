/*
 * Forwards setup and the two user actions of the additional-document screen to its view and to the
 * shared router and apiData objects. The lifecycle must be assigned before init is called; while
 * it is null, no observer is registered and the ON_CREATE setup never runs.
 */
package com.velvefen.passbase_sdk.ui.additional_document_verification

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router

class AdditionalDocumentVerificationPresenter(
    private val screenView: AdditionalDocumentVerificationView
) {

    var lifecycle: Lifecycle? = null

    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {

            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setProgressValue(router.getPreviousProgress(), router.getCurrentProgress())
                screenView.initScreen()
                screenView.setCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })
        // This runs at once inside init, so the locale is set before the ON_CREATE callback builds
        // the screen's texts.
        screenView.setGlobalLanguage()
    }

    fun removeAddDocs() {
        apiData.removeAddDocs()
    }

    fun finish() {
        router.closeConfirmation()
    }
}
