/*
 * Connects the email screen to shared SDK state. Once the screen's lifecycle reaches ON_CREATE, it
 * fills the view from apiData and router. When the user submits a valid address, it advances the
 * router and stores that address back into apiData.
 */
package com.velvefen.passbase_sdk.ui.email_screen

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.isEmail

internal class EmailPresenter(private val screenView: EmailView) {

    /**
     * Must be set before init; if it is null, init only applies the language and the screen setup
     * never runs.
     */
    var lifecycle: Lifecycle? = null

    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setEmail(apiData.email)
                screenView.setProgressValue(router.getPreviousProgress(), router.getCurrentProgress())
                screenView.initScreen()
                screenView.setCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })
        screenView.setGlobalLanguage()
    }

    /**
     * An invalid address does nothing here, and no error reaches the view.
     */
    fun goToNextScreen(email: String) {
        if (email.isEmail()) {
            router.nextStep()
            apiData.email = email
        }
    }

    fun finish() {
        router.closeConfirmation()
    }
}
