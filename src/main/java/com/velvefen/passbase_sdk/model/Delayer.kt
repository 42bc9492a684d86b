package com.velvefen.passbase_sdk.model

import com.velvefen.passbase_sdk.extension.delay

internal class Delayer(private val delay: Long) {

    private var start: Long = System.currentTimeMillis()

    fun run(action: () -> Unit) {
        // Waits the full delay, not what remains. For example, with delay 500, a run() called 200
        // ms after construction waits 500 ms; after 500 ms it runs at once.
        val deltaDelay = if ((System.currentTimeMillis() - start) < delay) delay else 0L

        delay(
            deltaDelay,
            { action() }
        )
    }
}
