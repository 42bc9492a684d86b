/*
 * Ties screen setup to the host lifecycle and switches which tip the view shows.
 */
package com.velvefen.passbase_sdk.view.upload_screen

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class UploadingPresenter(private val screenView: UploadingView) {

    /**
     * Must be set before init is called, or init registers no observer.
     */
    var lifecycle: Lifecycle? = null


    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                // On create, the screen is set up and its tips are hidden.
                screenView.initScreen()
                screenView.hideTips()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {

            }

        })
    }

    /**
     * Hiding all tips first leaves the requested tip as the one shown.
     */
    fun showTip(index: Int){
        screenView.hideTips()
        screenView.showTip(index)
    }
}
