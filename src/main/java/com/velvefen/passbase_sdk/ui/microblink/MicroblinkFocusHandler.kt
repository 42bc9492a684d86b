package com.velvefen.passbase_sdk.ui.microblink

import android.os.Handler
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.velvefen.passbase_sdk.extension.sendApiFileLog

/**
 * This class makes sure that we only allow user to scan when microblink autofocus is stable. <br>
 */
class MicroblinkFocusHandler(private val lifecycleOwner: LifecycleOwner) {
    /**
     * A var so destroy can swap in a fresh instance; LiveData replays its latest value to new
     * observers, and a stale true would fire a later listener at once.
     */
    private var liveData = MutableLiveData<Boolean>()
    private var stableFocusHandler: Handler? = null
    private val delay: Long = 2000

    init {
        "MicroblinkFocusHandler init".sendApiFileLog()
    }

    /**
     * On Autofocus start or on Autofocus failed again we have to remove timer.
     */
    fun onAutofocusStartedOrFailed() {
        "MicroblinkFocusHandler onAutofocus Started/Field".sendApiFileLog()
        liveData.postValue(false)
        // Drops any pending stable timer, so focus must stay stopped a full 2000 ms after the
        // latest stop.
        stableFocusHandler?.removeCallbacksAndMessages(null)
        stableFocusHandler = null
    }

    /**
     * In case if we know that autofocus is stopped we must to start timer to make sure we will have minimum 2 seconds of stable autofocus. <br>
     */
    fun onAutofocusStopped() {
        // A stable timer still pending from an earlier stop is dropped, so it restarts from this one.
        stableFocusHandler?.removeCallbacksAndMessages(null)
        // Created on the calling thread's Looper; returning true marks the message as handled.
        stableFocusHandler = Handler {
            "MicroblinkFocusHandler onAutofocus Stopped in Handler".sendApiFileLog()
            liveData.postValue(true)
            stableFocusHandler?.removeCallbacksAndMessages(null)
            stableFocusHandler = null
            true
        }
        // Stable is reported only if no start or failure arrives within 2000 ms.
        stableFocusHandler?.sendEmptyMessageDelayed(0, delay)
    }

    /**
     * Here we observe LiveData and when value is changed to true we will have stable autofocus over camera view. <br>
     */
    fun onStableAutofocusListener(action: () -> Unit) {
        "MicroblinkFocusHandler onStableAutofocusListener call".sendApiFileLog()
        // The observer runs only while lifecycleOwner is at least STARTED, and receives an
        // existing true immediately.
        liveData.observe(lifecycleOwner, Observer {
            if (it) {
                "MicroblinkFocusHandler stableAutofocus action".sendApiFileLog()
                // Removes every observer of this owner, so the action runs at most once.
                liveData.removeObservers(lifecycleOwner)
                action()
            }
        })
    }

    fun destroy() {
        liveData.removeObservers(lifecycleOwner)
        liveData = MutableLiveData<Boolean>()
        stableFocusHandler?.removeCallbacksAndMessages(null)
        stableFocusHandler = null
    }
}
