/*
 * Runs when the first side of a combined document is recognised: it plays the front-to-back flip
 * and then the scan animation, requests a high-res image, shows the hint, and moves Microbl to the
 * second side with cleared indicators.
 */
package com.velvefen.passbase_sdk.view

import com.microblink.metadata.recognition.FirstSideRecognitionCallback

internal class FirstSideCallback(private val microbl: Microbl) : FirstSideRecognitionCallback {
    override fun onFirstSideRecognitionFinished() {
        microbl.showFrontBackAnimation {
            microbl.showScanAnimation()
        }
        microbl.getHighResImage { /* noop here */ }
        microbl.showHint(true)
        microbl.mCurrentCombinedSide = Microbl.CombinedSide.SECOND_SIDE
        microbl.clearScanIndicatorViews()
        microbl.reportStepStart(true)
    }
}
