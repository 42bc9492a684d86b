/*
 * Function object that asks the recognizer view for a high-resolution frame and passes it to
 * Microbl's manual-mode handler.
 */
package com.velvefen.passbase_sdk.view

import com.microblink.image.highres.HighResImageWrapper
import com.microblink.view.recognition.HighResImageListener

internal class CaptureHighResAction(private val microbl: Microbl) : () -> Unit {
    override fun invoke() {
        // Safe call: when mRecognizerView is null, nothing is captured and no callback fires.
        microbl.mRecognizerView?.captureHighResImage(
            object : HighResImageListener {
                override fun onHighResImageAvailable(highResImageWrapper: HighResImageWrapper) {
                    microbl.onGetHighResImageInManualMode(highResImageWrapper)
                }
            }
        )
    }
}
