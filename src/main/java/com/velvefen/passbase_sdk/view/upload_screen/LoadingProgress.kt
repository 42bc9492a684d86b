/*
 * Drives a simulated progress value on a background timer and reports each step to a callback.
 */
package com.velvefen.passbase_sdk.view.upload_screen

import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random

class LoadingProgress {
    fun init(onUpdate: (Int) -> Unit) {
        var count = 0
        val timer = Timer()
        // Simulated progress: random steps every 300 ms, held at 99 until the upload finishes
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (count < 100) {
                    // Random.nextInt(10) adds 0 to 9, so a tick may not advance at all; for
                    // example, 95 plus 7 gives 102, which is clamped to 99.
                    count += Random.nextInt(10)
                    if (count >= 100) {
                        count = 99
                        timer.cancel()
                    }
                } else {
                    timer.cancel()
                }
                // Runs on the Timer thread, and still fires once on the tick that cancels.
                onUpdate(count)
            }
        }, 0, 300)
    }
}
