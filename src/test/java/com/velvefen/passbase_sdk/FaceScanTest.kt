/*
 * Checks the face-scan step. Without a licence the SDK does not start. When enrollment is started
 * directly, the capture is enrolled and uploaded, and a refused upload leads to the re-auth error
 * screen.
 */
package com.velvefen.passbase_sdk

import android.view.View
import com.facetec.zoom.sdk.ZoomSDK
import com.facetec.zoom.sdk.ZoomSDKStatus
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.ui.email_screen.EmailScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_error.ReAuthErrorScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File

class FaceScanTest : FlowTest() {
    @Before
    fun capture() = faceScanCapture()


    @Test
    fun withoutALicenceTheButtonOnlyTriesToInitializeTheSdk() {
        start(config("liveness_check", "email"))
        val liveness = screen(LivenessScreen::class.java)
        liveness.findViewById<View>(R.id.passbase_take_selfie_video_action).performClick()
        device.run(500)
        // ZoomGlobalState holds no licence key, so initialization fails and the liveness screen
        // stays current.
        assertEquals(ZoomSDKStatus.INVALID_DEVICE_KEY_IDENTIFIER, ZoomSDK.getStatus(liveness))
        assertEquals(liveness, device.current)
    }

    @Test
    fun behindTheLicenceTheFaceScanIsEnrolledUploadedAndTheFlowGoesOn() {
        start(config("liveness_check", "email"))
        // Builds the enrollment processor from the access token and bundle name, skipping the
        // licence check.
        enroll(screen(LivenessScreen::class.java))
        screen(EmailScreen::class.java, 20_000)
        val upload = File(data, "selfies").walk().first { it.name == "fields.json" }
        val fields = JSONObject(upload.readText())
        assertEquals("face_scan", fields.getString("kind"))
        // Matches the single audit-trail image that faceScanCapture writes.
        assertEquals(1, fields.getJSONArray("audit_trail_images").length())
        val parts = fields.getJSONArray("parts")
        assertEquals(1, (0 until parts.length()).count { parts.getJSONObject(it).getString("name") == "face_images" })
    }

    @Test
    fun aRefusedUploadOpensTheReAuthErrorScreen() {
        start(config("liveness_check", "email")
            .put("fail", JSONObject().put("POST /users", JSONObject().put("status", 401))))
        enroll(screen(LivenessScreen::class.java))
        screen(ReAuthErrorScreen::class.java, 20_000)
        // Neither onFinish nor onError reaches the host.
        assertTrue(calls == listOf("onStart"))
    }
}
