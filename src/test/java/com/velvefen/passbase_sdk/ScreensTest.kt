/*
 * Walks each screen of a flow with start, terms, email and country steps in order, and checks what
 * each step leaves in apiData or globals: the chosen language, the consent timestamp, the email
 * and the country code. The second test covers the close confirmation. Answering "no" returns to
 * the same email screen, while "yes" ends the flow with a cancelled-by-user error to the host.
 */
package com.velvefen.passbase_sdk

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.globalLanguage
import com.velvefen.passbase_sdk.ui.close_confirmation.CloseConfirmationScreen
import com.velvefen.passbase_sdk.ui.consent_screen.ConsentScreen
import com.velvefen.passbase_sdk.ui.country.CountryScreen
import com.velvefen.passbase_sdk.ui.email_screen.EmailScreen
import com.velvefen.passbase_sdk.ui.error.ErrorScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.start_screen.StartScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreensTest : FlowTest() {

    @Test
    fun eachScreenOpensInTheOrderOfTheStepsAndFinishWithoutAKeyEndsOnTheErrorScreen() {
        start(config("start", "terms", "email", "country"))
        tap(screen(StartScreen::class.java).findViewById(R.id.passbase_start_screen_action))

        var consent = screen(ConsentScreen::class.java)
        val languages = consent.findViewById<LinearLayout>(R.id.passbase_item_select_lang_parent_list)
        // Picks the language row whose label reads Deutsch; first throws if no row has that label.
        tap((0 until languages.childCount).map(languages::getChildAt).first { it.findViewById<TextView>(R.id.passbase_country_item_text).text == "Deutsch" })
        // Choosing a language replaces the consent screen, so the test waits for a different
        // current screen and then fetches the new one.
        assertTrue(device.runUntil { device.current != consent })
        consent = screen(ConsentScreen::class.java)
        assertEquals("de", globalLanguage)
        assertEquals("Weiter", consent.findViewById<TextView>(R.id.passbase_prepare_verification_action).text)
        // The continue action stays disabled until the consent box is ticked.
        assertFalse(consent.findViewById<View>(R.id.passbase_prepare_verification_action).isEnabled)
        tap(consent.findViewById<CheckBox>(R.id.passbase_prepare_verification_check))
        // Ticking the box records a non-empty consent timestamp.
        assertTrue(apiData.consentTimestamp!!.isNotEmpty())
        tap(consent.findViewById(R.id.passbase_prepare_verification_action))

        val email = screen(EmailScreen::class.java)
        val field = email.findViewById<EditText>(R.id.passbase_enter_email_email)
        field.setText("not-an-email")
        email.findViewById<View>(R.id.passbase_enter_email_action).performClick()
        // The run gives an invalid email time to move on, so the check below shows that it did
        // not.
        device.run(500)
        assertEquals(email, device.current)
        field.setText("new.user@example.com")
        tap(email.findViewById(R.id.passbase_enter_email_action))

        val country = screen(CountryScreen::class.java)
        assertEquals("new.user@example.com", apiData.email)
        country.findViewById<EditText>(R.id.passbase_choose_country_search).setText("Indien")
        val list = country.findViewById<ListView>(R.id.passbase_choose_country_list)
        // The German name filters the list to exactly one country; selecting it stores its
        // lowercase code.
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        tap(country.findViewById(R.id.passbase_choose_country_action))
        assertEquals("in", apiData.country)

        // No upload issued a key, so the finish button takes the error path, and closing the error
        // screen ends the flow with an error to the host.
        tap(screen(FinishScreen::class.java).findViewById(R.id.passbase_congrats_done_action))
        tap(screen(ErrorScreen::class.java).findViewById(R.id.passbase_something_wrong_action))
        assertTrue(device.runUntil { calls.size == 2 })
        // onStart is followed by the biometric-authentication-failed code, not a cancellation.
        assertEquals(listOf("onStart", "onError:${PassbaseSDKErrorCode().BIOMETRIC_AUTHENTICATION_FAILED}"), calls)
    }

    @Test
    fun theCloseConfirmationReturnsOnNoAndCancelsOnYes() {
        start(config("email"))
        val email = screen(EmailScreen::class.java)
        // With email as the only step, its back button is gone.
        assertEquals(View.GONE, email.findViewById<View>(R.id.passbase_enter_email_back).visibility)
        tap(email.findViewById(R.id.passbase_enter_email_finish))
        tap(screen(CloseConfirmationScreen::class.java).findViewById(R.id.passbase_close_confirmation_no))
        assertEquals(email, screen(EmailScreen::class.java))

        device.run(1000)
        tap(email.findViewById(R.id.passbase_enter_email_finish))
        tap(screen(CloseConfirmationScreen::class.java).findViewById(R.id.passbase_close_confirmation_action))
        assertTrue(device.runUntil { calls.size == 2 })
        assertEquals(listOf("onStart", "onError:${PassbaseSDKErrorCode().CANCELLED_BY_USER}"), calls)
        assertNotEquals(email, device.current)
    }
}
