/*
 * Runs the video liveness step end to end with a scripted face track. Each line of track.txt,
 * whose path is passed through the sdk.facetrack system property, stands for a frame, and an empty
 * line stands for no face. The tests check several outcomes: a face following both targets ends in
 * a video upload with two markers, missing the close target restarts the challenges, stopping the
 * screen ends recording, rotation restarts the preview, and a one-eyed face passes without
 * throwing.
 */
package com.velvefen.passbase_sdk

import android.Manifest
import android.graphics.PointF
import android.view.View
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import com.velvefen.example.DeviceCamera
import com.velvefen.passbase_sdk.ui.email_screen.EmailScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.liveness_manual.LivenessManualActivity
import com.velvefen.passbase_sdk.ui.liveness_manual.face_detect.FaceDetectView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class VideoChallengesTest : FlowTest() {
    /**
     * Requests seen through server.onRequest; both the append and the count synchronize on this
     * list.
     */
    private val requests = mutableListOf<String>()

    @Before
    fun camera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    /** A face of [radius] (the target's measure) around the middle of a 480 x 640 upright frame. */
    private fun face(radius: Double): String {
        // a = radius / (√2 + 1.6) gives three points: the centre 252,320, then two points a up and
        // a to either side. For radius 168, a ≈ 168 / 3.014 ≈ 55.7, giving about 196.3,264.3 and
        // 307.7,264.3.
        val a = radius / (Math.sqrt(2.0) + 1.6)
        return "252,320,${252 - a},${320 - a},${252 + a},${320 - a}"
    }

    /** Runs the video liveness with two challenges (initial, then close) and the face [track]. */
    private fun liveness(track: List<String>, closeTimeout: Int = 10): LivenessManualActivity {
        System.setProperty("sdk.facetrack", File(data, "track.txt").apply { writeText(track.joinToString("\n")) }.path)
        start(config("email", "liveness_check")
            .put("features", JSONObject().put("liveness", true))
            .put("challenges", JSONArray()
                .put(JSONObject().put("distance", "initial").put("timeout", 10).put("validation_duration", 1))
                .put(JSONObject().put("distance", "close").put("timeout", closeTimeout).put("validation_duration", 1))))
        val email = screen(EmailScreen::class.java)
        email.findViewById<EditText>(R.id.passbase_enter_email_email).setText("new.user@example.com")
        tap(email.findViewById(R.id.passbase_enter_email_action))
        // Requests are recorded only from here on, so the counts below cover just the liveness
        // step.
        server.onRequest = { synchronized(requests) { requests += it } }
        screen(LivenessScreen::class.java).findViewById<View>(R.id.passbase_take_selfie_video_action).performClick()
        return screen(LivenessManualActivity::class.java)
    }

    @Test
    fun aFaceThatFollowsTheChallengesIsRecordedUploadedAndTheFlowGoesOn() {
        // Sixty frames at radius 168 for the initial target, then one frame at 216 for the close
        // target.
        liveness(List(60) { face(168.0) } + face(216.0))
        screen(FinishScreen::class.java, 30_000)
        val upload = JSONObject(File(data, "selfies").walk().first { it.name == "fields.json" }.readText())
        assertEquals("video", upload.getString("kind"))
        assertTrue(upload.getInt("video_size") > 0)
        assertEquals(2, upload.getJSONArray("face_video_markers").length())
    }

    @Test
    fun aFaceThatLeavesTheSecondTargetTimesOutAndTheChallengesStartAgain() {
        // With the close timeout at 2, the face vanishes after the initial target, so the second
        // challenge times out. A second challenges/start request then shows the sequence began
        // again while the same screen stays current.
        val screen = liveness(List(60) { face(168.0) } + "", closeTimeout = 2)
        assertTrue(device.runUntil(20_000) { synchronized(requests) { requests.count { "challenges/start" in it } } == 2 })
        assertEquals(screen, device.current)
    }

    @Test
    fun leavingTheScreenWhileRecordingEndsTheRecording() {
        val screen = liveness(listOf(face(168.0)))
        val logs = File(data, "logs.jsonl")
        assertTrue(device.runUntil { logs.exists() && "recording starts" in logs.readText() })
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen)
        assertTrue(device.runUntil { "recording ends" in logs.readText() })
    }

    @Test
    fun aRotationStartsTheCameraPreviewAgain() {
        device.rotate(liveness(listOf("")))
        assertTrue(device.runUntil { DeviceCamera.previewing.isNotEmpty() })
    }

    @Test
    fun aFaceWithoutAnEyeIsNoFace() {
        val view = liveness(listOf("")).findViewById<FaceDetectView>(R.id.passbase_manual_liveness_face_detect_view)
        assertTrue(device.runUntil { view.isLaidOut })
        // No assertion follows: the test passes as long as a face with a nose and one eye goes
        // through setRuntimeData without throwing.
        view.setRuntimeData(listOf(Face(listOf(
            FaceLandmark(FaceLandmark.NOSE_BASE, PointF(252f, 320f)), FaceLandmark(FaceLandmark.LEFT_EYE, PointF(200f, 280f))))))
    }
}
