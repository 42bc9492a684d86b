/*
 * Checks the start of a flow: the animation screen comes first, then the first step, with onStart
 * sent to the host, router steps ending in finish and a session id set. A key the server refuses
 * leaves only the finish step, and test mode titles the consent screen as a demo. The last test
 * follows PassbaseButton colours from XML attributes to the values the server's customization
 * gives every button, whether built before or after start.
 */
package com.velvefen.passbase_sdk

import android.graphics.Color
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.ui.Customizer
import com.velvefen.passbase_sdk.ui.animation_screen.AnimationScreen
import com.velvefen.passbase_sdk.ui.consent_screen.ConsentScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.withAlphaComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class StartTest : FlowTest() {
    @Test
    fun startFetchesSettingsBuildsTheFlowAndOpensTheFirstStep() {
        start(config("terms", "email"))
        screen(AnimationScreen::class.java)
        screen(ConsentScreen::class.java)
        assertEquals(listOf("onStart"), calls)
        assertEquals(listOf("terms", "email", "finish"), router.steps)
        assertTrue(apiData.sessionId.isNotEmpty())
    }

    @Test
    fun aKeyTheServerRefusesEndsOnTheFinishScreenWithoutSteps() {
        start(config("terms", "email"), key = "pk_wrong")
        screen(FinishScreen::class.java)
        assertEquals(listOf("finish"), router.steps)
    }

    @Test
    fun testModeShowsTheDemoUi() {
        Customizer.setTestMode(true)
        start(config("terms", "email"))
        val consent = screen(ConsentScreen::class.java)
        assertEquals("DEMO UI MODE", consent.findViewById<TextView>(R.id.passbase_prepare_verification_title).text)
    }

    @Test
    fun xmlColorsShowUntilTheServersCustomizationsRestyleEveryButton() {
        // colorBg and colorTxt are read through the class, so they are reset to their constants
        // first, keeping an earlier test's styling out of this one.
        PassbaseButton.colorBg = PassbaseButton.COLOR_BG
        PassbaseButton.colorTxt = PassbaseButton.COLOR_TXT
        val attrs = { Robolectric.buildAttributeSet().addAttribute(R.attr.backgroundColor, "#FF8800").addAttribute(R.attr.textColor, "#112233").build() }
        fun colors(button: PassbaseButton) = button.findViewById<CardView>(R.id.passbase_button_background).cardBackgroundColor.defaultColor to
            button.findViewById<TextView>(R.id.passbase_button_text).currentTextColor
        val context = RuntimeEnvironment.getApplication()
        val earlier = PassbaseButton(context, attrs())
        assertEquals(Color.parseColor("#FF8800") to Color.parseColor("#112233"), colors(earlier))

        val button = start(config("terms", "email")).button
        screen(ConsentScreen::class.java)
        assertEquals(Color.rgb(28, 83, 127) to Color.WHITE, colors(button))
        // The button built before start is restyled too, not only buttons created after the
        // settings arrive.
        assertEquals(Color.rgb(28, 83, 127) to Color.WHITE, colors(earlier))
        assertEquals(Color.rgb(28, 83, 127) to Color.WHITE, colors(PassbaseButton(context, attrs())))
        // withAlphaComponent(1f) on an opaque colour gives back the same colour.
        assertEquals(Color.rgb(28, 83, 127), Color.rgb(28, 83, 127).withAlphaComponent(1f))
    }
}
