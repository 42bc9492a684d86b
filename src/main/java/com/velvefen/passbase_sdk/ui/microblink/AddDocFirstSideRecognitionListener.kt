/*
 * When the first side is recognized, this plays the front-to-back flip and then the scan
 * animation, requests a high-resolution image whose result is ignored, shows the hint and switches
 * scanning to the second side.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.metadata.recognition.FirstSideRecognitionCallback

internal class AddDocFirstSideRecognitionListener(private val doc: MicroblAddDoc) : FirstSideRecognitionCallback {
    override fun onFirstSideRecognitionFinished() {
        doc.showFrontBackAnimation { doc.showScanAnimation() }
        doc.getHighResImage { }

        doc.showHint(true)
        doc.mCurrentCombinedSide = MicroblAddDoc.CombinedSide.SECOND_SIDE

        doc.clearScanIndicatorViews()

        doc.reportStepStart(true)
    }
}
