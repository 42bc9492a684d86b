/*
 * Fakes loading progress: a Timer adds 0–19 every 300 ms, starting at once, and calls onUpdate on
 * the timer thread.
 */
package com.velvefen.passbase_sdk

import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random

class CLoadingProgress {
    fun init(onUpdate: (Int)-> Unit) {
        val timer = Timer()
        var count: Int = 0
        timer.schedule(object: TimerTask() {
            override fun run() {
                if (count < 100) {
                    count += Random.nextInt(20)
                    // 85 + 17 is reported as 99, then the timer stops; 100 never appears.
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
