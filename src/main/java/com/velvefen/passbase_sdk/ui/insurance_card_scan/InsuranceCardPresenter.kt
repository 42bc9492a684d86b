/*
 * Drives the insurance-card screen from its lifecycle. init registers an observer that pushes
 * router progress into the view on create, then builds and styles it, and that steps the router
 * back on a finishing destroy. The button actions forward straight to the router.
 */
package com.velvefen.passbase_sdk.ui.insurance_card_scan

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.router

class InsuranceCardPresenter(private val screenView: InsuranceCardView) {
    var lifecycle: Lifecycle? = null

    /**
     * Set lifecycle before calling this; while it is null, no observer is registered.
     */
    fun init() {
        lifecycle?.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun start() {
                screenView.setProgressValue(router.getPreviousProgress(), router.getCurrentProgress())
                screenView.initScreen()
                screenView.setCustomization()
            }
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun destroy() {
                // A destroy that finishes this screen steps the router back; a recreation does not.
                if ((screenView as Activity).isFinishing) router.backStep("InsuranceCardScreen")
            }
        })
    }

    fun goToNextScreen() {
        router.nextStep()
    }

    fun finish() {
        router.finish()
    }
}
