/*
 * Drives a flow with consent and email steps to a cancellation on the close confirmation, then
 * checks the log records written to logs.jsonl in the data folder and the copy kept in the sp_log
 * shared preferences. The two helpers read that file line by line, take each line's "log" member
 * and flatten it into one list of records, whether it holds one object or an array of them. This
 * lets the test match messages however the records were batched.
 */
package com.velvefen.passbase_sdk

import android.content.Context
import android.view.View
import android.widget.EditText
import com.velvefen.passbase_sdk.ui.close_confirmation.CloseConfirmationScreen
import com.velvefen.passbase_sdk.ui.consent_screen.ConsentScreen
import com.velvefen.passbase_sdk.ui.email_screen.EmailScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File

class LoggingTest : FlowTest() {
    /**
     * A file that does not exist yet gives an empty list, so the polling below keeps trying
     * instead of failing before anything is written.
     */
    private fun logs(): List<JSONObject> = File(data, "logs.jsonl").takeIf { it.exists() }?.readLines().orEmpty()
        .map { JSONObject(it).get("log") }
        .flatMap { log -> if (log is JSONObject) listOf(log) else (0 until (log as org.json.JSONArray).length()).map(log::getJSONObject) }

    private fun messages(): List<String> = logs().map { it.optString("message") }


    @Test
    fun stepEventsTheCancellationAndTheLocalLogReachTheIntakeAndTheLocalLogIsGone() {
        start(config("terms", "email"))
        val consent = screen(ConsentScreen::class.java)
        tap(consent.findViewById(R.id.passbase_prepare_verification_check))
        tap(consent.findViewById(R.id.passbase_prepare_verification_action))
        val email = screen(EmailScreen::class.java)
        email.findViewById<EditText>(R.id.passbase_enter_email_email).setText("log.user@example.com")
        tap(email.findViewById(R.id.passbase_enter_email_finish))
        tap(screen(CloseConfirmationScreen::class.java).findViewById(R.id.passbase_close_confirmation_action))

        val expected = listOf("Verification flow starts", "User enters step: consent", "User leaves step: consent",
            "User enters step: email", "User leaves step: email", "Verification flow cancelled")
        val sent = "CloseConfirmationScreen click on close confirmation positive"
        assertTrue(messages().toString(), device.runUntil { messages().containsAll(expected) && messages().any { sent in it } })
        val start = logs().first { it.optString("message") == "Verification flow starts" }
        // The first "flow starts" record carries the host app's package name in its bundle field.
        assertEquals(RuntimeEnvironment.getApplication().packageName, start.getString("bundle"))
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("sp_log", Context.MODE_PRIVATE)
        // Polled rather than checked once: this passes only when no stored preference value still
        // contains the close-confirmation message, which includes the case of empty preferences.
        assertTrue(device.runUntil { stored.all.values.none { sent in it.toString() } })
    }
}
