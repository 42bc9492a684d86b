package com.velvefen.passbase_sdk

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velvefen.passbase_sdk.data.apiData
import com.velvefen.passbase_sdk.ui.additional_document_verification.AdditionalDocumentVerificationScreen
import com.velvefen.passbase_sdk.ui.error.ErrorScreen
import com.velvefen.passbase_sdk.ui.finish.FinishScreen
import com.velvefen.passbase_sdk.ui.identity_document_check.IdentityDocumentScreen
import com.velvefen.passbase_sdk.ui.microblink.Microbl
import com.velvefen.passbase_sdk.ui.uploading.UploadingScreen
import android.content.Intent
import com.microblink.entities.recognizers.blinkid.DataMatchResult
import com.microblink.entities.recognizers.blinkid.generic.BlinkIdCombinedRecognizer
import com.microblink.entities.recognizers.blinkid.mrtd.MrtdDocumentType
import com.microblink.entities.recognizers.blinkid.mrtd.MrzResult
import com.microblink.recognition.RecognitionSuccessType
import com.microblink.view.recognition.RecognizerRunnerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File

class DocumentsTest : FlowTest() {
    /**
     * Grants the camera permission and makes every capture return the same 64 by 40 page image, so
     * the scanner runs without hardware.
     */
    @Before
    fun camera() = scannerFrames()


    @Test
    fun aPickedDocumentIsCapturedByHandUploadedAndTheKeyReachesTheHost() {
        // The identity step gets two resource types, so the list below should hold exactly two
        // rows. The email goes in through the host and is checked later in the stored upload.
        start(config("identity_document_check:PASSPORT,NATIONAL_ID_CARD"), email = "doc.user@example.com")
        val select = screen(IdentityDocumentScreen::class.java)
        val rows = select.findViewById<LinearLayout>(R.id.passbase_select_document_list)
        assertEquals(2, rows.childCount)
        // Picks the row by its label rather than its position, so the test passes whatever order
        // the rows are shown in.
        tap((0 until rows.childCount).map(rows::getChildAt)
            .first { it.findViewById<TextView>(R.id.passbase_country_item_text).text == "Passport" })
        assertEquals("PASSPORT", apiData.selectedDoc?.id)
        tap(select.findViewById(R.id.passbase_select_document_action))

        val scanner = screen(Microbl::class.java)
        val help = scanner.findViewById<View>(R.id.passbase_microbl_help)
        // The help link shows after ten seconds of real time.
        assertTrue(device.runUntil(60_000) { help.visibility == View.VISIBLE })
        tap(help)
        tap(scanner.findViewById(R.id.passbase_microbl_scan_btn))

        tap(screen(UploadingScreen::class.java).findViewById(R.id.passbase_securely_data_transfer_action))
        tap(screen(FinishScreen::class.java).findViewById(R.id.passbase_congrats_done_action))
        // The first recorded call is onStart, so the second is onFinish carrying the identity key.
        assertTrue(device.runUntil { calls.size == 2 })
        val key = calls[1].removePrefix("onFinish:")
        val stored = JSONObject(File(data, "identities/$key/fields.json").readText())
        assertEquals("doc.user@example.com", stored.getString("user"))
        val passport = stored.getJSONArray("resources").getJSONObject(0)
        assertEquals("PASSPORT", passport.getString("type"))
        // The file named by the passport's first file entry must exist and have content, which
        // shows the page image was uploaded.
        assertTrue(File(data, "identities/$key/" + passport.getJSONArray("files").getJSONObject(0).getString("file")).length() > 0)
    }

    @Test
    fun anAdditionalDocumentIsExplainedThenTakenByHandForTheUpload() {
        // An insurance card step without document types is dropped, the address step after it is not.
        start(config("insurance_card_scan", "address_verification:PROOF_OF_ADDRESS"))
        val explanation = screen(AdditionalDocumentVerificationScreen::class.java)
        assertEquals("Take a photo of your proof of address",
            explanation.findViewById<TextView>(R.id.passbase_scan_front_document_text1).text)
        tap(explanation.findViewById(R.id.passbase_scan_front_document_action))

        val scanner = screen(Microbl::class.java)
        // The manual scan layout is visible, so the page is captured with the button rather than
        // recognized.
        assertEquals(View.VISIBLE, scanner.findViewById<View>(R.id.passbase_microbl_scan_layout).visibility)
        tap(scanner.findViewById(R.id.passbase_microbl_scan_btn))
        screen(UploadingScreen::class.java)
        // Only the address document was collected, with its one captured image.
        assertEquals(listOf("PROOF_OF_ADDRESS"), apiData.apiDocData.map { it.id })
        assertEquals(1, apiData.apiDocData[0].imageData.size)
    }

    @Test
    fun aFailedUploadShowsTheErrorScreen() {
        start(config("address_verification:PROOF_OF_ADDRESS")
            .put("fail", JSONObject().put("POST /identities", JSONObject().put("status", 500).put("times", 1))))
        tap(screen(AdditionalDocumentVerificationScreen::class.java).findViewById(R.id.passbase_scan_front_document_action))
        tap(screen(Microbl::class.java).findViewById(R.id.passbase_microbl_scan_btn))
        tap(screen(UploadingScreen::class.java).findViewById(R.id.passbase_securely_data_transfer_action))
        screen(ErrorScreen::class.java)
    }

    @Test
    fun focusIsStableOnlyOnceTheLastStopHasHeldWithNoStartSince() {
        // Opens the scanner directly, without start, so no server or flow is involved.
        val scanner = device.launch(Microbl::class.java,
            Intent(RuntimeEnvironment.getApplication(), Microbl::class.java).putExtra(Microbl.INTENT_KEY_DOC_ID, "PASSPORT"))
        var stable = false
        scanner.microblinkFocusHandler.onStableAutofocusListener { stable = true }
        // Two stops and then a start: the later start supersedes the last stop, so no stable-focus
        // notice may fire even after three seconds of device time.
        scanner.onAutofocusStopped(null)
        scanner.onAutofocusStopped(null)
        scanner.onAutofocusStarted(null)
        device.run(3_000)
        assertFalse(stable)
    }

    /** Opens the scanner for [docId] and reports a recognized document of [type], as a licensed SDK would. */
    private fun recognize(docId: String, type: MrtdDocumentType): Microbl {
        apiData.apiDocData = mutableListOf()
        val scanner = device.launch(Microbl::class.java,
            Intent(RuntimeEnvironment.getApplication(), Microbl::class.java).putExtra(Microbl.INTENT_KEY_DOC_ID, docId))
        // Lets the scanner finish setting up its recognizer view before a result is planted on it.
        device.run(500)
        val view = scanner.findViewById<RecognizerRunnerView>(R.id.recognizerView)
        (view.recognizerBundle.recognizers[0] as BlinkIdCombinedRecognizer).setResult(
            BlinkIdCombinedRecognizer.Result("Ada", "Lovelace", "X1234", MrzResult(type), DataMatchResult.Success))
        scanner.onScanningDone(RecognitionSuccessType.SUCCESSFUL)
        // Waits at most three seconds and does not fail if nothing arrives, which the rescan case
        // relies on.
        device.runUntil(3_000) { apiData.apiDocData.isNotEmpty() }
        return scanner
    }

    @Test
    fun aRecognizedDocumentBecomesItsExtractedDataAndAPassportForAnotherDocumentIsRescanned() {
        // An identity card read for a picked national ID matches, so its extracted fields are
        // stored as the document's OCR data, along with one image.
        recognize("NATIONAL_ID_CARD", MrtdDocumentType.MRTD_TYPE_IDENTITY_CARD)
        assertEquals(1, apiData.apiDocData.size)
        val result = JSONObject(apiData.apiDocData[0].ocrData).getJSONObject("data").getJSONObject("result")
        assertEquals("Ada", result.getString("firstName"))
        assertEquals("X1234", result.getString("documentNumber"))
        assertEquals(1, apiData.apiDocData[0].imageData.size)

        // A passport read when a national ID was picked is not kept: nothing is stored, and the
        // scanner stays open for another try.
        val scanner = recognize("NATIONAL_ID_CARD", MrtdDocumentType.MRTD_TYPE_PASSPORT)
        assertTrue(apiData.apiDocData.isEmpty())
        assertEquals(scanner, device.current)
    }
}
