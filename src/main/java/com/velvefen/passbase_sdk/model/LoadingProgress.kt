/*
 * Fakes loading progress for display. A Timer thread adds a random 0–19 to a counter every 300 ms,
 * starting at once, and passes each value to onUpdate on that thread.
 */
package com.velvefen.passbase_sdk.model

import java.util.Timer
import java.util.TimerTask

import kotlin.random.Random

class LoadingProgress {
    fun init(onUpdate: ((Int) -> Unit)) {
        var count = 0
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (count < 100) {
                    count += Random.nextInt(20)
                    // The value is capped at 99: for example, 95 + 12 reports 99 and stops the
                    // timer.
                    if (count >= 100) {
                        count = 99
                        timer.cancel()
                    }
                } else {
                    timer.cancel()
                }
                onUpdate(count)
            }
        }, 0, 300)
    }
}
