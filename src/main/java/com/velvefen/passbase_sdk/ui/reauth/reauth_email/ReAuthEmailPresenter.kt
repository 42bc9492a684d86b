/*
 * Binds a re-auth email view to its host lifecycle. init applies the global language at once and
 * adds an observer that calls initScreen and then setCustomization on ON_CREATE. lifecycle must be
 * assigned before init, or no observer is added and only the language gets set.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_email

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.router

class ReAuthEmailPresenter(private val screenView: ReAuthEmailView) {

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

    fun finish() {
        router.closeConfirmation()
    }
}
