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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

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
    fun theServersCustomizationsRestyleTheHostsButton() {
        val button = start(config("terms", "email")).button
        screen(ConsentScreen::class.java)
        assertEquals(Color.rgb(28, 83, 127), button.findViewById<CardView>(R.id.passbase_button_background).cardBackgroundColor.defaultColor)
        val text = button.findViewById<TextView>(R.id.passbase_button_text)
        assertEquals(Color.WHITE, text.currentTextColor)
    }
}
