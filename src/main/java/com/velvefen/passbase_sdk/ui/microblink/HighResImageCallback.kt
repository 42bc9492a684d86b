/*
 * Stores each high-resolution image the scanner delivers into the document screen's two-slot
 * array, then calls the completion callback, doing both on the UI thread.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.image.highres.HighResImageWrapper
import com.microblink.view.recognition.HighResImageListener

internal class HighResImageCallback(
    private val doc: MicroblAddDoc,
    private val onDone: () -> Unit
) :
    HighResImageListener {
    override fun onHighResImageAvailable(highResImageWrapper: HighResImageWrapper) {
        // The slot check, the slot write and onDone all run together inside this Runnable.
        doc.runOnUiThread(Runnable {
            // Fills slot 0, then slot 1; a third image is dropped, but onDone still runs.
            if (doc.resultHighResImagesAddDocs[0] == null) {
                doc.resultHighResImagesAddDocs[0] = highResImageWrapper
            } else if (doc.resultHighResImagesAddDocs[1] == null) {
                doc.resultHighResImagesAddDocs[1] = highResImageWrapper
            }
            // Runs once per delivered image, so two images call onDone twice.
            onDone()
        })
    }
}
