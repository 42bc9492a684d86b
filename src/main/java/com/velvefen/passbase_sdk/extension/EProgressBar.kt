/*
 * Animates a progress bar: it jumps to the start value, then rises to the target over 600 ms after
 * a one-second delay.
 */
package com.velvefen.passbase_sdk.extension

import android.animation.ObjectAnimator
import android.widget.ProgressBar
import com.velvefen.passbase_sdk.data.APILog

fun ProgressBar.setNewProgress(from: Int?, to: Int?){
    if (from == null)
        return APILog().sendMessage("ProgressBar.setNewProgress from: $from", APILog.APILogType.WARNING)

    // With no target, the bar climbs ten units, so from 30 it animates to 40.
    val newTo = to ?: (from + 10)
    progress = from
    val anim = ObjectAnimator.ofInt(this, "progress", newTo)
    anim.duration = 600L
    anim.repeatCount = 0
    anim.startDelay = 1000L
    anim.start()
}
