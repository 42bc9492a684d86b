/*
 * A one-shot timer task that slides the help text down from 1000 px above its place on the UI
 * thread, then cancels and clears the timer that ran it.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.view.View
import java.util.TimerTask

class ScheduleTask(private val doc: MicroblAddDoc) : TimerTask() {
    override fun run() {
        doc.runOnUiThread(Runnable {
            doc.helpText.translationY = -1000f
            doc.helpText.visibility = View.VISIBLE
            doc.helpText.animate()
                .setDuration(300)
                .translationY(0f)
                .start()
        })

        doc.timerBottomPanel?.cancel()
        doc.timerBottomPanel = null
    }
}
