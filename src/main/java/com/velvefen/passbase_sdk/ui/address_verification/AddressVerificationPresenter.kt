package com.velvefen.passbase_sdk.ui.address_verification

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvefen.passbase_sdk.data.router

/**
 * presenter of Address verification screen
 */
class AddressVerificationPresenter(
    private val screenView: AddressVerificationView,
) {

    /**
     * Must be set before init(); while null, init() registers nothing and the screen never gets
     * its progress, views or font set up.
     */
    var lifecycle: Lifecycle? = null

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
                // Tells the router this step is being left when the activity finishes, not when it
                // is only recreated, e.g. on rotation.
                if ((screenView as Activity).isFinishing) router.backStep(AddressVerificationScreen.TAG)
            }
        })
    }

    fun goToNextScreen() = router.nextStep()

    fun finish() = router.finish()
}
