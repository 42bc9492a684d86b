package com.velvefen.passbase_sdk

import android.Manifest
import android.view.View
import com.facetec.zoom.sdk.ZoomSDK
import com.facetec.zoom.sdk.ZoomSDKStatus
import com.facetec.zoom.sdk.ZoomSessionActivity
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.ui.email_screen.EmailScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_error.ReAuthErrorScreen
import com.velvefen.passbase_sdk.zoom_processors.EnrollmentProcessor
import com.velvefen.passbase_sdk.zoom_processors.Processor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class FaceScanTest : FlowTest() {
    @Before
    fun capture() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val session = File(data, "session").apply { mkdirs() }
        File(session, "facemap.bin").writeBytes(ByteArray(64) { it.toByte() })
        File(session, "audit1.jpg").writeBytes(byteArrayOf(1, 2, 3, 4))
        System.setProperty(ZoomSessionActivity.SESSION_INPUT_PROPERTY, session.path)
    }

    /** Starts the enrollment on the liveness screen as the screen does once the SDK is initialized. */
    private fun enroll(liveness: LivenessScreen) {
        EnrollmentProcessor.AUTH_KEY = apiData.identityAccessToken
        EnrollmentProcessor.BUNDLE_NAME = PassbaseSDK.bundleName
        EnrollmentProcessor(liveness, Processor.SessionTokenErrorCallback { })
    }

    @Test
    fun withoutALicenceTheButtonOnlyTriesToInitializeTheSdk() {
        start(config("liveness_check", "email"))
        val liveness = screen(LivenessScreen::class.java)
        liveness.findViewById<View>(R.id.passbase_take_selfie_video_action).performClick()
        device.run(500)
        assertEquals(ZoomSDKStatus.INVALID_DEVICE_KEY_IDENTIFIER, ZoomSDK.getStatus(liveness))
        assertEquals(liveness, device.current)
    }

    @Test
    fun behindTheLicenceTheFaceScanIsEnrolledUploadedAndTheFlowGoesOn() {
        start(config("liveness_check", "email"))
        enroll(screen(LivenessScreen::class.java))
        screen(EmailScreen::class.java, 20_000)
        val upload = File(data, "selfies").walk().first { it.name == "fields.json" }
        val fields = JSONObject(upload.readText())
        assertEquals("face_scan", fields.getString("kind"))
        assertEquals(1, fields.getJSONArray("audit_trail_images").length())
    }

    @Test
    fun aRefusedUploadOpensTheReAuthErrorScreen() {
        start(config("liveness_check", "email")
            .put("fail", JSONObject().put("POST /users", JSONObject().put("status", 401))))
        enroll(screen(LivenessScreen::class.java))
        screen(ReAuthErrorScreen::class.java, 20_000)
        assertTrue(calls == listOf("onStart"))
    }
}
