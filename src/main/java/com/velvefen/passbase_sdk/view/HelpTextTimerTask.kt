/*
 * Timer task that slides the help text in from above, then cancels and clears the bottom-panel
 * timer.
 */
package com.velvefen.passbase_sdk.view

import android.view.View
import java.util.TimerTask

class HelpTextTimerTask(private val microbl: Microbl) : TimerTask() {
    override fun run() {
        // TimerTask runs on the timer's own thread, so view changes are posted to the UI thread.
        microbl.runOnUiThread {
            microbl.helpText.translationY = -1000f
            microbl.helpText.visibility = View.VISIBLE
            microbl.helpText.animate().setDuration(300).translationY(0f).start()
        }
        microbl.timerBottomPanel?.cancel()
        microbl.timerBottomPanel = null
    }
}
