/*
 * Runs one face-positioning challenge at a time and drives the screen through the view interface.
 * A Timer ticks every 100 ms, and each tick is handed to a Handler that calls runtimeProcess. That
 * method compares the latest face circle with the target circle and moves the state between
 * PENDING, VERIFY, COMPLETE and ERROR. Holding the face in the target for validDuration completes
 * the challenge and logs its offsets into APILog.videoTimestampJson. From the second challenge on,
 * staying outside for the timeout fails it, as does the 20 s overall limit; either failure clears
 * the log. Callers use init, then setChallenge for each challenge, then release.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import android.os.Handler
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.extension.delay
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVChallenge
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVChallengeState
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVDistance
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.MCircle
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.MessageTag
import java.util.Timer
import org.json.JSONArray
import org.json.JSONObject

internal class FaceDetectPresenter(private val view: IFaceDetect.FaceDetectViewManager) {

  /**
   * Each timer field is null when no callback is pending, and each start method does nothing while
   * its field is set, so calls repeated on every tick never restart a countdown.
   */
  private var validateTimer: Handler? = null
  private var timeoutTimer: Handler? = null
  /**
   * Overall limit, armed when the first challenge first matches.
   */
  private var timeoutMaxTimer: Handler? = null

  /**
   * The Timer thread only sends messages; the work runs on the looper that drawHandler is bound
   * to.
   */
  private var runtimeProcess: Timer? = null
  private var currentRuntimeFace: FVData.MCircle = MCircle(0.0f, 0.0f, 0.0f)
  /**
   * Float.MAX_VALUE minus the 30 or 20 tolerance still rounds to Float.MAX_VALUE, so no real face
   * matches before setChallenge sets a target.
   */
  private var targetFaceCircle: FVData.MCircle =
    MCircle(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)

  /**
   * Counts setChallenge calls since the last destroyChallengeData; a value of 1 marks the first
   * challenge, which records video and has no per-challenge timeout.
   */
  private var challengeCount: Int = 0
  /**
   * Used by init() to draw before setChallenge replaces it.
   */
  private var currentChallenge: FVChallenge =
    FVChallenge(FVDistance.INIT, 5000L, 1000L)

  private var currentState: FVChallengeState =
    FVChallengeState.PENDING

  /**
   * Zero means nothing has completed yet; only delayStartNewChallenge reads it.
   */
  private var lastCompleteChallengeTime: Long = 0

  /**
   * Wall-clock ms; logged timestamps are offsets from startFirstChallengeTime.
   */
  var startFirstChallengeTime: Long = 0L
  var startCurrentChallengeTime: Long = 0L


  fun init() {

    delay {
      view.drawBackgroundWithHole(currentChallenge.distance)
      view.drawTarget(currentChallenge.distance, currentState)
    }
    initRuntimeProcessTimer()
  }

  private fun initRuntimeProcessTimer() {

    // The Handler binds to the calling thread's looper, so runtimeProcess runs there and not on
    // the Timer thread.
    val drawHandler = Handler.Callback {
      runtimeProcess()
      true
    }.let { Handler(it) }

    // Cancels the previous Timer so only one tick source exists, since setChallenge calls this
    // again.
    runtimeProcess?.cancel()
    runtimeProcess = null
    runtimeProcess = Timer()
    // First tick at once, then every 100 ms.
    runtimeProcess?.schedule(RuntimeProcessTask(drawHandler), 0, 100)
  }

  fun destroyChallengeData() {

    // A zero count makes the next setChallenge count as the first again.
    challengeCount = 0
    cancelMaxTimeoutTimer()
    cancelTimeoutTimer()
    cancelValidationTimer()
  }

  fun setChallenge(fvChallenge: FVChallenge, newTargetCircle: MCircle) {
    delayStartNewChallenge {
      currentChallenge = fvChallenge
      challengeCount++
      currentState = FVChallengeState.PENDING
      targetFaceCircle = newTargetCircle
      view.drawTarget(currentChallenge.distance, currentState)
      view.drawBackgroundWithHole(currentChallenge.distance)
      cancelValidationTimer()
      cancelTimeoutTimer()
      initRuntimeProcessTimer()
    }
  }

  fun setFaceCircle(faceCircle: MCircle?) {
    // No face becomes a radius of 5000, which fails any target whose radius is not within 20 of
    // 5000.
    this.currentRuntimeFace = faceCircle ?: MCircle(0.0f, 0.0f, 5000.0f)
  }

  private fun runtimeProcess() {
    // Example: a target at (100, 200, 80) matches a face at (125, 180, 95), since x and y each
    // differ by at most 30 and the radius by at most 20.
    val matchFace = compareCircle(currentRuntimeFace, targetFaceCircle)

    if (currentState == FVChallengeState.PENDING && !matchFace) {
      view.drawFace(currentRuntimeFace)

      // The first challenge always shows OUT and never arms the timeout.
      if (challengeCount <= 1) view.showHint(MessageTag.OUT)
      else
        when (currentChallenge.distance) {
          FVDistance.INIT -> view.showHint(MessageTag.OUT)
          FVDistance.CLOSE -> view.showHint(MessageTag.OUT_CLOSE)
          FVDistance.FAR -> view.showHint(MessageTag.OUT_FAR)
          else -> {}
        }

      if (challengeCount > 1) {
        startTimeoutTimer()
        view.drawTimeoutProgress(currentChallenge.distance, currentChallenge.timeout)
      }

    } else if (currentState == FVChallengeState.PENDING && matchFace) {
      // Entering VERIFY ends PENDING handling; the validation timer completes after validDuration
      // unless the face leaves first.
      currentState = FVChallengeState.VERIFY
      startValidationTimer()
      cancelTimeoutTimer()

      view.drawFace(null)
      view.drawTargetProgress(currentChallenge.distance, currentChallenge.validDuration)
      view.clearTimeoutProgress()
      view.showHint(MessageTag.DETECT)

      // Only the first challenge's match starts recording and the 20 s limit and sets the base
      // time for all timestamps.
      if (challengeCount == 1) {
        startFirstChallengeTime = System.currentTimeMillis()
        view.startRecord()
        startMaxTimeoutTimer()
      }
      startCurrentChallengeTime = System.currentTimeMillis()
    } else if (currentState == FVChallengeState.VERIFY && !matchFace) {
      currentState = FVChallengeState.PENDING
      // On later challenges, leaving restarts the timeout. On the first, it stops recording and
      // disarms the limit, so the next match restarts both and resets startFirstChallengeTime.
      if (challengeCount > 1) {
        startTimeoutTimer()
        view.drawTimeoutProgress(currentChallenge.distance, currentChallenge.timeout)
      } else {
        view.stopRecord()
        cancelMaxTimeoutTimer()
      }
      cancelValidationTimer()
      view.clearTargetProgress(currentChallenge.distance)
      view.showHint(MessageTag.OUT)
    } else if (currentState == FVChallengeState.VERIFY && matchFace) {
      view.drawFace(null)
      view.showHint(MessageTag.DETECT)
    } else if (currentState == FVChallengeState.ERROR) {
      view.drawFace(null)
      view.clearTimeoutProgress()
      view.clearTargetProgress(currentChallenge.distance)
      view.showHint(MessageTag.SLOW)
    } else if (currentState == FVChallengeState.COMPLETE) {
      view.drawFace(null)
      view.clearTimeoutProgress()
      view.clearTargetProgress(currentChallenge.distance)
      view.showHint(MessageTag.DONE)
      // On the first challenge GREAT follows DONE in the same tick.
      if (challengeCount == 1) view.showHint(MessageTag.GREAT)
    }
  }

  private fun compareCircle(c1: MCircle, c2: MCircle): Boolean {
    val dXY = 30.0f
    val dRadius = 20.0f

    // The ranges are inclusive, so a difference of exactly 30 still matches.
    val isXValid = (c1.x in (c2.x - dXY)..(c2.x + dXY))
    val isYValid = (c1.y in (c2.y - dXY)..(c2.y + dXY))
    val isRadiusValid = (c1.radius in (c2.radius - dRadius)..(c2.radius + dRadius))

    return isXValid && isYValid && isRadiusValid
  }

  private fun startValidationTimer() {
    if (validateTimer == null) {
      validateTimer = Handler()
      validateTimer?.postDelayed({
        currentState = FVChallengeState.COMPLETE
        view.drawTarget(currentChallenge.distance, currentState)
        cancelValidationTimer()
        completeChallenge()
      }, currentChallenge.validDuration)
    }
  }

  private fun cancelValidationTimer() {
    validateTimer?.removeCallbacksAndMessages(null)
    validateTimer = null
  }

  private fun startTimeoutTimer() {
    if (timeoutTimer == null) {
      timeoutTimer = Handler()
      timeoutTimer?.postDelayed(
        {
          // destroyChallengeData cancels the pending timers and zeroes challengeCount before ERROR
          // is set.
          destroyChallengeData()
          currentState = FVChallengeState.ERROR
          view.drawTarget(currentChallenge.distance, currentState)
          timeoutChallenge()
        },
        currentChallenge.timeout
      )
    }
  }

  private fun cancelTimeoutTimer() {
    timeoutTimer?.removeCallbacksAndMessages(null)
    timeoutTimer = null
  }

  private fun startMaxTimeoutTimer() {
    val maxDelay = 20000L

    if (timeoutMaxTimer == null) {
      timeoutMaxTimer = Handler()
      timeoutMaxTimer?.postDelayed(
        {
          destroyChallengeData()
          currentState = FVChallengeState.ERROR
          view.drawTarget(currentChallenge.distance, currentState)
          timeoutChallenge()
          cancelMaxTimeoutTimer()
        },
        maxDelay
      )
    }
  }

  private fun cancelMaxTimeoutTimer() {
    timeoutMaxTimer?.removeCallbacksAndMessages(null)
    timeoutMaxTimer = null
  }

  private fun completeChallenge() {
    val timestamp = JSONObject().apply {
      put("challenge_id", currentChallenge.id)
      // Example: first match at 10000, this match at 13000 and completion at 14500 give ts_start
      // 3000 and ts_end 4500.
      put("ts_start", startCurrentChallengeTime - startFirstChallengeTime)
      put("ts_end", System.currentTimeMillis() - startFirstChallengeTime)
    }
    APILog.videoTimestampJson.put(timestamp)

    view.complete()
    lastCompleteChallengeTime = System.currentTimeMillis()
  }

  private fun timeoutChallenge() {
    // A timeout discards every timestamp logged so far.
    APILog.videoTimestampJson = JSONArray()
    delay { view.timeout() }
  }

  fun release() {
    destroyChallengeData()
    runtimeProcess?.cancel()
    // A null runtimeProcess also makes a delayed setChallenge skip its action.
    runtimeProcess = null
  }

  // Keeps at least 500 ms between completing a challenge and starting the next one
  private fun delayStartNewChallenge(action: () -> Unit) {
    // Zero means no challenge has completed yet. If one completed 200 ms ago, the action runs
    // after 300 ms, unless release() has run meanwhile.
    val dTime = System.currentTimeMillis() - lastCompleteChallengeTime
    if (lastCompleteChallengeTime != 0L && dTime < 500)
      delay(500 - dTime) { if (runtimeProcess != null) action() }
    else action()
  }
}
