/*
 * Function object that logs a restart and a passport-instead-of-license warning and shows the
 * error reticle for 1.5 s. It then restores the default reticle and restarts verification.
 */
package com.velvefen.passbase_sdk.view

import android.os.Handler
import com.velvefen.passbase_sdk.API
import com.velvefen.passbase_sdk.R

internal class ShowErrorAction(private val microbl: Microbl) : () -> Unit {
    override fun invoke() {
        API.log("RESTART Verification")
        API.logError("user tried to scan PASSPORT instead of DRIVERS_LICENSE", API.LogErrorType.WARNING)
        // Alpha is set to 0 before each image swap, so the new reticle fades in over 300 ms.
        microbl.centerAnimImg.alpha = 0f
        microbl.centerAnimImg.setImageResource(R.drawable.mb_reticle_error)
        microbl.centerAnimImg.animate().alpha(1f).setDuration(300).start()

        // Handler() uses the calling thread's Looper, so invoke must be called on a Looper thread
        // such as the UI thread.
        Handler().postDelayed(
            {
                microbl.centerAnimImg.alpha = 0f
                microbl.centerAnimImg.setImageResource(R.drawable.mb_reticle_default)
                microbl.centerAnimImg.animate().alpha(1f).setDuration(300).start()
                microbl.restartVerification()
            }, 1500
        )
    }
}
