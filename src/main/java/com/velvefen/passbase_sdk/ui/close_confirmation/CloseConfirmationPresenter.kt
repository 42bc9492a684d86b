/*
 * Presenter for the close-confirmation screen that forwards the user's choices to its view. init
 * applies the global language at once and registers an observer that builds the screen and applies
 * customization on ON_CREATE. lifecycle must be assigned before init, or no observer is added and
 * the screen is never set up.
 */
package com.velvefen.passbase_sdk.ui.close_confirmation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

internal class CloseConfirmationPresenter(private val screenView: CloseConfirmationView) {

    var lifecycle: Lifecycle? = null

    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.initScreen()
                screenView.setCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })
        screenView.setGlobalLanguage()
    }

    fun finishFlow() {
        screenView.finishFlow()
    }

    fun finishScreen() {
        screenView.finishScreen()
    }
}
