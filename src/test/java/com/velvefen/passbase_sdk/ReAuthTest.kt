/*
 * Runs the re-authentication path for a returning user, whose flow is only the
 * liveness_check_reauth step, with the face-scan capture set up before each test. failingSelfies
 * makes POST /users answer 401 a given number of times. With one failure, the flow leads through
 * the re-auth error screen to a retry that finishes. With three, it leads through that screen, the
 * email question and a fresh email to the authentication error. An unknown email given at start
 * runs the normal steps, without the email step.
 */
package com.velvefen.passbase_sdk

import android.view.View
import android.widget.EditText
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.ui.consent_screen.ConsentScreen
import com.velvefen.passbase_sdk.ui.error.ErrorScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.liveness_check.LivenessScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_email.ReAuthEmailScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_email_error.ReAuthPreEmailErrorScreen
import com.velvefen.passbase_sdk.ui.reauth.reauth_error.ReAuthErrorScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File

class ReAuthTest : FlowTest() {
    @Before
    fun capture() = faceScanCapture()


    /** The re-auth selfie, behind the face-scan licence: the enrollment starts as the liveness screen starts it. */
    private fun selfie() {
        enroll(screen(LivenessScreen::class.java))
    }

    /**
     * The "fail" key names method and path; times is how many such requests get the status. For
     * example, times 3 covers the first selfie, the retry and the selfie after the new email, and
     * times 1 lets the retry succeed.
     */
    private fun failingSelfies(times: Int) =
        config("terms", "liveness_check").put("fail", JSONObject().put("POST /users", JSONObject().put("status", 401).put("times", times)))

    @Test
    fun aReturningUserGetsOnlyTheSelfieAndARetryAfterAFailureFinishes() {
        start(failingSelfies(1), email = "returning@example.com")
        selfie()
        assertEquals(listOf("liveness_check_reauth"), router.steps)
        tap(screen(ReAuthErrorScreen::class.java, 20_000).findViewById(R.id.passbase_reauth_error_action))
        selfie()
        screen(FinishScreen::class.java, 20_000)
        assertTrue(device.runUntil { calls.size == 2 })
        // The second host call must be onFinish followed by a non-empty value.
        assertTrue(calls[1], calls[1].startsWith("onFinish:") && calls[1].length > "onFinish:".length)
    }

    @Test
    fun failuresShowTheReAuthErrorThenTheEmailQuestionThenTheAuthenticationError() {
        start(failingSelfies(3), email = "returning@example.com")
        selfie()
        tap(screen(ReAuthErrorScreen::class.java, 20_000).findViewById(R.id.passbase_reauth_error_action))
        selfie()
        tap(screen(ReAuthPreEmailErrorScreen::class.java, 20_000).findViewById(R.id.passbase_reauth_preemail_error_no))

        val other = screen(ReAuthEmailScreen::class.java)
        val field = other.findViewById<EditText>(R.id.passbase_include_email_email)
        field.setText("not-an-email")
        other.findViewById<View>(R.id.passbase_include_email_action).performClick()
        device.run(500)
        // An invalid address leaves the same email screen current after the run.
        assertEquals(other, device.current)
        field.setText("other@example.com")
        tap(other.findViewById(R.id.passbase_include_email_action))
        assertEquals("other@example.com", apiData.email)

        selfie()
        val error = screen(ErrorScreen::class.java, 20_000)
        assertTrue(error.intent.getBooleanExtra(ErrorScreen.TAG_AUTHENTICATION, false))
    }

    @Test
    fun anUnknownEmailRunsTheNormalFlow() {
        start(config("terms", "email"), email = "stranger@example.com")
        screen(ConsentScreen::class.java)
        assertEquals(listOf("terms", "finish"), router.steps)
    }
}
