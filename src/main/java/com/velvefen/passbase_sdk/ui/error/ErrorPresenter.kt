/*
 * Wires an ErrorView to its hosting lifecycle: init calls setGlobalLanguage at once, then, when
 * ON_CREATE fires, builds the screen and applies customization. lifecycle must be assigned before
 * init, or only the language step runs.
 */
package com.velvefen.passbase_sdk.ui.error

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

internal class ErrorPresenter(private val screenView: ErrorView) {

    var lifecycle: Lifecycle? = null

    fun init() {
        lifecycle?.also {
            it.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                fun start() {
                    screenView.initScreen()
                    screenView.setCustomization()
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun destroy() {
                }
            })
        }
        screenView.setGlobalLanguage()
    }

    fun goToNextView() {

    }
}
