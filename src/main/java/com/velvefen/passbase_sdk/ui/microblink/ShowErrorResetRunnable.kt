package com.velvefen.passbase_sdk.ui.microblink

import com.velvefen.passbase_sdk.R

/**
 * Fades the default reticle back in over the error one and starts the scan over.
 */
internal class ShowErrorResetRunnable(private val action: ShowErrorAction) : Runnable {
    override fun run() {
        action.microbl.centerAnimImg.alpha = 0F
        action.microbl.centerAnimImg.setImageResource(R.drawable.mb_reticle_default)
        action.microbl.centerAnimImg.animate().alpha(1F).setDuration(300).start()
        action.microbl.restartScan()
    }
}
