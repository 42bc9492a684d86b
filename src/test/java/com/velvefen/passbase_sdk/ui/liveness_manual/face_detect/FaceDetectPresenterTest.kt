/*
 * Drives FaceDetectPresenter with a view manager that draws nothing and records only record, stop,
 * timeout and complete calls, against a target at 240,320 with radius 168. Each test sets a
 * challenge and a face circle, lets time pass, then compares the recorded calls and the challenge
 * timestamps kept in APILog.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.face_detect

import android.os.Looper
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVChallenge
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.FVDistance
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FVData.MCircle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FaceDetectPresenterTest {
    private val events = mutableListOf<String>()
    private val presenter = FaceDetectPresenter(object : IFaceDetect.FaceDetectViewManager {
        override fun drawBackgroundWithHole(fvDistance: FVDistance) {}
        override fun drawFace(mCircle: MCircle?) {}
        override fun drawTarget(fvDistance: FVDistance, challengeState: FVData.FVChallengeState) {}
        override fun drawTargetProgress(fvDistance: FVDistance, duration: Long) {}
        override fun clearTargetProgress(fvDistance: FVDistance) {}
        override fun drawTimeoutProgress(fvDistance: FVDistance, duration: Long) {}
        override fun clearTimeoutProgress() {}
        override fun showHint(messageTag: FVData.MessageTag) {}
        override fun startRecord() { events += "record" }
        override fun stopRecord() { events += "stop" }
        override fun timeout() { events += "timeout" }
        override fun complete() { events += "complete" }
    }).apply { init() }
    private val target = MCircle(240f, 320f, 168f)

    /** Lets [millis] pass, in real time too: the presenter compares the face on a timer thread's ticks. */
    private fun pass(millis: Long) = repeat((millis / 50).toInt()) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun aFaceMatchesWithin30OfTheCentreAnd20OfTheRadiusAndTheFirstChallengeNeverTimesOut() {
        presenter.setChallenge(FVChallenge(FVDistance.INIT, 500, 500, "first"), target)
        // The centre is 31 off in x, one past the 30 allowed, so there is no match.
        presenter.setFaceCircle(MCircle(271f, 320f, 168f))
        pass(1000)
        // Radius 189 is 21 above 168, past the 20 allowed.
        presenter.setFaceCircle(MCircle(240f, 320f, 189f))
        pass(1000)
        // Far more than the 500 timeout has passed without a match, yet the first challenge
        // reports no timeout.
        assertEquals(emptyList<String>(), events)

        // x and y each off by 30 and radius off by 20 still match, so the bounds are inclusive and
        // the centre is checked per axis; as a distance the offset would be about 42.
        presenter.setFaceCircle(MCircle(270f, 290f, 188f))
        pass(1000)
        assertEquals(listOf("record", "complete"), events)
        assertEquals("first", APILog.videoTimestampJson.getJSONObject(0).getString("challenge_id"))
    }

    @Test
    fun leavingTheFirstTargetStopsTheRecordingUntilTheFaceIsBack() {
        presenter.setChallenge(FVChallenge(FVDistance.INIT, 5000, 1000, "first"), target)
        presenter.setFaceCircle(target)
        pass(400)
        // Losing the face 400 into the 1000 validation stops recording; the face's return restarts
        // it and then completes.
        presenter.setFaceCircle(null)
        pass(1200)
        assertEquals(listOf("record", "stop"), events)
        presenter.setFaceCircle(target)
        pass(1500)
        assertEquals(listOf("record", "stop", "record", "complete"), events)
    }

    @Test
    fun aLaterChallengeThatIsNotMetInTimeTimesOutAndDropsTheTimestamps() {
        presenter.setChallenge(FVChallenge(FVDistance.INIT, 5000, 300, "first"), target)
        presenter.setFaceCircle(target)
        pass(800)
        // The first challenge completed after its 300 validation. The 168 face never meets this
        // 216 target, so the 1000 timeout fires and the stored timestamps are cleared.
        presenter.setChallenge(FVChallenge(FVDistance.CLOSE, 1000, 300, "second"), MCircle(240f, 320f, 216f))
        pass(2000)
        assertEquals(listOf("record", "complete", "timeout"), events)
        assertEquals(0, APILog.videoTimestampJson.length())
    }
}
