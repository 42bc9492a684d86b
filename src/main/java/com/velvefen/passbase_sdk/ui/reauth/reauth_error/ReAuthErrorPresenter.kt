/*
 * Presenter for the re-authentication error screen: init registers an observer that builds and
 * customizes the view on ON_CREATE; lifecycle must be assigned first, or no observer is added.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_error

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class ReAuthErrorPresenter(private val screenView: ReAuthErrorView) {
    var lifecycle: Lifecycle? = null

    /**
     * Add on creation and destruction listeners
     */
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
        // Applied at once during init, before the ON_CREATE callback runs.
        screenView.setGlobalLanguage()
    }


    fun goToNextView() {

    }
}
