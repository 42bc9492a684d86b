package com.velvefen.passbase_sdk.model

import com.velvefen.passbase_sdk.extension.delay

internal class Delayer(private val delay: Long) {

    private var start: Long = System.currentTimeMillis()

    fun run(action: () -> Unit) {
        // Waits what remains of the delay. For example, with delay 500, a run() called 200 ms
        // after construction waits 300 ms; after 500 ms it runs at once.
        val deltaDelay = (start + delay - System.currentTimeMillis()).coerceAtLeast(0L)

        delay(
            deltaDelay,
            { action() }
        )
    }
}
