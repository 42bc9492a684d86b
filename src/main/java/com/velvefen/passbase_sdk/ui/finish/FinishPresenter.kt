/*
 * Drives FinishView from its lifecycle: init sets the language at once, and on ON_CREATE the
 * progress is set from router's previous value to 100, the screen is built and customized, the
 * extra-finish steps run when requested, and the common entrance animation always runs last.
 * goToNextScreen closes the flow via router.finish(null).
 */
package com.velvefen.passbase_sdk.ui.finish

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.router

internal class FinishPresenter(private val screenView: FinishView) {

    var lifecycle: Lifecycle? = null

    fun init(isExtraFinish: Boolean) {
        lifecycle?.also {
            it.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                fun start() {
                    screenView.setProgressValue(router.getPreviousProgress(), 100)
                    screenView.initScreen()
                    screenView.setCustomization()
                    if (isExtraFinish) {
                        screenView.successFinish()
                        screenView.showExtraFinishView()
                    }
                    screenView.showCommonView()
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun destroy() {
                }
            })
        }
        screenView.setGlobalLanguage()
    }

    fun goToNextScreen() {
        router.finish(null)
    }
}
