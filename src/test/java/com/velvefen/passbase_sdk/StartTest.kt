package com.velvefen.passbase_sdk

import android.widget.TextView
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
}
