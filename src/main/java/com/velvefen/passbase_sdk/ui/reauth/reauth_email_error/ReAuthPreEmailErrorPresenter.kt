/*
 * Drives the pre-email error view through its host lifecycle. init sets the global language at
 * once and adds an observer that calls initScreen and then setCustomization on ON_CREATE. If
 * lifecycle is not assigned before init, only the language is applied.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_email_error

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class ReAuthPreEmailErrorPresenter(private val screenView: ReAuthPreEmailErrorView) {

    var lifecycle: Lifecycle? = null

    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {

            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.run {
                    initScreen()
                    setCustomization()
                }
            }

            @Suppress("unused")
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })

        screenView.setGlobalLanguage()
    }

    fun goToNextView() {
        /* NOP */
    }
}
