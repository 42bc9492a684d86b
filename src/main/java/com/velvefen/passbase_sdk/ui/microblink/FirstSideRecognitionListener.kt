/*
 * Reacts to Microblink finishing a document's first side by choosing between a back-side image
 * request and a done step.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.metadata.recognition.FirstSideRecognitionCallback

internal class FirstSideRecognitionListener(private val microbl: Microbl) : FirstSideRecognitionCallback {
    override fun onFirstSideRecognitionFinished() {
        if (microbl.doc.isNeedBackSide) {
            microbl.getHighResImage(BackSideRequestAction(this))
        } else {
            // Single-sided documents end here, and the done runnable is posted to the UI thread.
            microbl.runOnUiThread(ShowFirstSideDoneRunnable(this))
        }
    }
}
