/*
 * Covers screens reached outside the normal step list. The proof-of-address and insurance-card
 * screens are started directly from the consent screen, and the NFC screen by a plain intent. The
 * address test also rotates its screen, drives the document scanner and checks that the capture
 * lands in apiData as a single document with a non-empty image file. Two more tests launch
 * MicroblAddDoc on its own: one checks that a pause and resume drops a front side already taken,
 * the other that its pulse animation stops once the activity finishes.
 */
package com.velvefen.passbase_sdk

import android.content.Intent
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.data.router
import com.velvefen.passbase_sdk.ui.address_verification.AddressVerificationScreen
import com.velvefen.passbase_sdk.ui.consent_screen.ConsentScreen
import com.velvefen.passbase_sdk.ui.insurance_card_scan.InsuranceCardScreen
import com.velvefen.passbase_sdk.ui.microblink.AddDocFirstSideRecognitionListener
import com.velvefen.passbase_sdk.ui.microblink.MicroblAddDoc
import com.velvefen.passbase_sdk.view.NFCDetectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File

class OlderScreensTest : FlowTest() {
    @Test
    fun theAddressScreenKeepsItsStepOnRotationOpensItsScannerAndTheCaptureIsKeptForTheUpload() {
        scannerFrames()
        start(config("terms"))
        AddressVerificationScreen.start(screen(ConsentScreen::class.java), arrayOf("PROOF_OF_ADDRESS"))
        device.rotate(screen(AddressVerificationScreen::class.java))
        // The rotated screen must still sit at step index 0.
        assertEquals(0, router.currentStepIndex)
        screen(AddressVerificationScreen::class.java).findViewById<View>(R.id.passbase_scan_front_document_action).performClick()
        val scanner = screen(MicroblAddDoc::class.java)
        scanner.findViewById<View>(R.id.passbase_microbl_scan_btn).performClick()
        assertTrue(device.runUntil { apiData.apiDocData.isNotEmpty() })
        val bill = apiData.apiDocData.single()
        assertEquals("PROOF_OF_ADDRESS", bill.id)
        assertTrue(File(bill.imageData.first().path).length() > 0)
    }

    @Test
    fun aResumeBeforeTheBackSideDropsTheFrontAlreadyTaken() {
        scannerFrames()
        val scanner = device.launch(MicroblAddDoc::class.java)
        // Invoking the first-side listener by hand fills slot 0 of resultHighResImagesAddDocs,
        // which is polled for below.
        AddDocFirstSideRecognitionListener(scanner).onFirstSideRecognitionFinished()
        assertTrue(device.runUntil { scanner.resultHighResImagesAddDocs[0] != null })
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(scanner); callActivityOnResume(scanner) }
        assertNull(scanner.resultHighResImagesAddDocs[0])
    }

    @Test
    fun theScannerPulseStopsWhenTheScannerCloses() {
        val scanner = device.launch(MicroblAddDoc::class.java)
        scanner.finish()
        device.run(100)
        // Two readings with run(300) between them must match, since a pulse still running after
        // finish would change scaleX.
        val scale = scanner.centerAnimImgAdd.scaleX
        device.run(300)
        assertEquals(scale, scanner.centerAnimImgAdd.scaleX)
    }

    @Test
    fun theInsuranceCardScreenOpensFromItsStart() {
        start(config("terms"))
        InsuranceCardScreen.start(screen(ConsentScreen::class.java), arrayOf("HEALTH_INSURANCE_CARD"))
        // The test passes once a screen of this class is reached; nothing else is asserted.
        screen(InsuranceCardScreen::class.java)
    }

    @Test
    fun theNfcScreenOpens() {
        start(config("terms"))
        screen(ConsentScreen::class.java).startActivity(Intent(RuntimeEnvironment.getApplication(), NFCDetectActivity::class.java))
        screen(NFCDetectActivity::class.java)
    }
}
