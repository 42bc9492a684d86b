/*
 * Runnable that waits 500 ms on the calling thread's Looper, then calls microbl.finish().
 */
package com.velvefen.passbase_sdk.view

import android.os.Handler

internal class GoToNextViewTask(private val microbl: Microbl) : Runnable {
    override fun run() {
        Handler().postDelayed(
            {
                microbl.finish()
            }, 500L
        )
    }
}
