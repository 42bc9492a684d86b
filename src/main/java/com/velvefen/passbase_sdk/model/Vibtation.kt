/*
 * Wraps the system vibrator. vibrate gives one buzz of the given length at default strength, using
 * VibrationEffect on API 26 and later. doubleVibrate queues a second buzz 200 ms after the first.
 */
package com.velvefen.passbase_sdk.model

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator

class Vibtation(val context: Context) {
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    fun vibrate(durationInMs: Long = 100) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(durationInMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(durationInMs)
        }
    }

    fun doubleVibrate() {
        vibrate()
        // A Handler built with no Looper binds to the calling thread's Looper, so this must run on
        // a thread that has one. With the default 100 ms buzz, this leaves about a 100 ms gap.
        Handler().postDelayed({ vibrate() }, 200)
    }
}
