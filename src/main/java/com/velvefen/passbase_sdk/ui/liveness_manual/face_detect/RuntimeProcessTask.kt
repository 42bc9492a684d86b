/*
 * TimerTask that forwards each tick as empty message 0 to a Handler's looper.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import android.os.Handler
import java.util.TimerTask

class RuntimeProcessTask(private val drawHandler: Handler) : TimerTask() {
  override fun run() {
    drawHandler.sendEmptyMessage(0)
  }
}
