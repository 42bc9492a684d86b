/*
 * Runs an action on the main thread after a delay (one second by default) and reports any
 * Exception to APILog instead of letting it propagate.
 */
package com.velvefen.passbase_sdk.extension

import android.os.Handler
import android.os.Looper
import com.velvefen.passbase_sdk.data.APILog

fun delay(delayMillis: Long = 1000, action: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({
        try {
            action.invoke()
        } catch (e: Exception) {
            APILog().sendMessage("delay ${e.message}", APILog.APILogType.ERROR)
        }
    }, delayMillis)
}
