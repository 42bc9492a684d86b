package com.velvefen.passbase_sdk.ui.microblink

import android.view.View
import java.util.TimerTask

/**
 * Slides the help text in and cancels the bottom panel timer.
 */
internal class InitCustomViewTimerTask(private val microbl: Microbl) : TimerTask() {
    override fun run() {
        // TimerTask runs on the timer thread, so view changes are posted to the UI thread.
        microbl.runOnUiThread {
            // Starting 1000 px above, the help text slides down into place over 300 ms.
            microbl.helpText.translationY = -1000f
            microbl.helpText.visibility = View.VISIBLE
            microbl.helpText.animate().setDuration(300).translationY(0f).start()
        }
        microbl.timerBottomPanel?.cancel()
        microbl.timerBottomPanel = null
    }
}
