/*
 * Drives a document-selection screen: init registers a lifecycle observer that fills the view with
 * progress, document list, layout and customization on ON_CREATE, while the other methods pass
 * user actions to the shared router and apiData objects.
 */
package com.velvefen.passbase_sdk.ui.identity_document_check

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router

internal class IdentityDocumentPresenter(private val screenView: IdentityDocumentView) {

    /**
     * Must be assigned before init. If it is still null there, the safe call skips registering the
     * observer and the ON_CREATE setup never runs.
     */
    var lifecycle: Lifecycle? = null

    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setProgressValue(router.getPreviousProgress(), router.getCurrentProgress())
                screenView.setDocList()
                screenView.initScreen()
                screenView.setCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })

        screenView.setGlobalLanguage()
    }

    fun removeMainDoc() {
        apiData.removeMainDocs()
    }

    fun goToNextScreen() {
        router.nextStep()
    }

    fun finish() {
        router.closeConfirmation()
    }
}
