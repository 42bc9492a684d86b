/*
 * Stores each delivered high-res image in the first empty slot of the two main-document slots, on
 * the UI thread, then runs onDone.
 */
package com.velvefen.passbase_sdk.view

import com.microblink.image.highres.HighResImageWrapper
import com.microblink.view.recognition.HighResImageListener

internal class HighResImageCallback(private val microbl: Microbl, private val onDone: () -> Unit) : HighResImageListener {
    override fun onHighResImageAvailable(highResImageWrapper: HighResImageWrapper) {
        microbl.runOnUiThread {
            // Slot 0 is filled first and slot 1 second. When both are filled, a further image is
            // not stored, but onDone still runs.
            if (microbl.resultHighResImagesMainDocs[0] == null) {
                microbl.resultHighResImagesMainDocs[0] = highResImageWrapper
            } else if (microbl.resultHighResImagesMainDocs[1] == null) {
                microbl.resultHighResImagesMainDocs[1] = highResImageWrapper
            }
            onDone()
        }
    }
}
