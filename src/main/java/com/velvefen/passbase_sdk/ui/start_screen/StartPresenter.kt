/*
 * Presenter for the start screen: on ON_CREATE it loads the language list without closing a
 * dialog, builds and customizes the screen, sets progress from the router unless flagged as a
 * refresh, and updates every text; the language itself is applied during init. Navigation and
 * closing go through the router.
 */
package com.velvefen.passbase_sdk.ui.start_screen

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.router

/**
 * Presenter for the start screen
 */
class StartPresenter(private val screenView: StartView) {
    var lifecycle: Lifecycle? = null
    private var isRefresh = false

    /**
     * Add on creation and destruction listeners
     */
    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setLanguageList(false)
                screenView.initScreen()
                screenView.setCustomization()

                // setRefresh(true) must come before ON_CREATE for the progress update to be
                // skipped.
                if (!isRefresh) {
                    screenView.setProgressValue(router.getPreviousProgress(), router.getCurrentProgress())
                }
                screenView.updateAllText()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {

            }
        })
        screenView.setGlobalLanguage()
    }

    /**
     * Business logic
     */
    fun goToNextView() {
        router.nextStep()
    }

    fun finish() {
        router.closeConfirmation()
    }

    fun setRefresh(p: Boolean) {
        isRefresh = p
    }

}
