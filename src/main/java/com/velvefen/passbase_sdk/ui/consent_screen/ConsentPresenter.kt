/*
 * Presenter for the consent screen that connects its view with the shared router and API data.
 * init applies the global language immediately and defers building the screen to ON_CREATE of the
 * assigned lifecycle. That step also pushes the router's previous and current progress and the
 * language list. Continuing requires the consent check, and closing goes to the router's close
 * confirmation.
 */
package com.velvefen.passbase_sdk.ui.consent_screen

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.extension.toStringInISO8601

import java.util.Date

internal class ConsentPresenter(private val screenView: ConsentView) {

    var lifecycle: Lifecycle? = null
    private var isRefresh = false

    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                setRefresh(false)
                screenView.setProgressValue(router.getPreviousProgress(), router.getCurrentProgress())
                screenView.setLanguageList(false)
                screenView.initScreen()
                screenView.setCustomization()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
            }
        })
        screenView.setGlobalLanguage()
    }

    fun goToNextScreen(check: Boolean) {
        // If consent is unchecked, the user stays on this screen.
        if (check) {
            router.nextStep()
        }
    }

    fun finish() {
        router.closeConfirmation()
    }

    fun setRefresh(p: Boolean) {
        isRefresh = p
    }

    fun setActionBtnEnable(enable: Boolean) {
        screenView.setActionBtnEnable(enable)
    }

    fun saveAcceptTime() {
        // Stores the acceptance moment as an ISO 8601 string in the shared API data.
        apiData.consentTimestamp = Date(System.currentTimeMillis()).toStringInISO8601()
    }
}
