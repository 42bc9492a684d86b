/*
 * Each invocation asks the recognizer view for a high-resolution capture and passes the image to
 * onGetHighResImageInManualMode. Nothing happens while mRecognizerView is null.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.image.highres.HighResImageWrapper
import com.microblink.view.recognition.HighResImageListener

internal class ScanButtonAction(private val doc: MicroblAddDoc) : Function0<Unit> {
    override fun invoke() {
        doc.mRecognizerView?.captureHighResImage(object : HighResImageListener {
            override fun onHighResImageAvailable(highResImageWrapper: HighResImageWrapper) {
                doc.onGetHighResImageInManualMode(highResImageWrapper)
            }
        })
    }
}
