/*
 * When run, posts a task that finishes the given MicroblAddDoc 500 ms later.
 */
package com.velvefen.passbase_sdk.view

import android.os.Handler

internal class GoToNextViewRunnable(private val doc: MicroblAddDoc) : Runnable {
    override fun run() {
        Handler().postDelayed(Runnable {
            doc.finish()
        }, 500)
    }
}
