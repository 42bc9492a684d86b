package com.velvefen.passbase_sdk.ui.microblink

import android.os.Handler
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog

/**
 * Logs a warning that user tried to scan a passport instead of a driver's license <br>
 * and shows the error reticle on the center image. <br>
 */
internal class ShowErrorAction(val microbl: Microbl) : () -> Unit {
    /**
     * Fading the error reticle in, then resetting it after 1500 ms.
     */
    override fun invoke() = showError()

    internal fun showError() {
        APILog().sendMessage("user tried to scan PASSPORT instead of DRIVERS_LICENSE", APILog.APILogType.WARNING)
        // Alpha drops to 0 before the image swap so the error reticle fades in over 300 ms.
        microbl.centerAnimImg.alpha = 0F
        microbl.centerAnimImg.setImageResource(R.drawable.mb_reticle_error)
        microbl.centerAnimImg.animate().alpha(1F).setDuration(300).start()
        // Handler() binds to the calling thread's Looper, so this must be called on a Looper
        // thread.
        Handler().postDelayed(ShowErrorResetRunnable(this), 1500)
    }
}

/**
 * The MicroblAddDoc form: shows the error reticle, then after 1500 ms the default one and restarts
 * the verification.
 */
internal class AddDocShowErrorAction(private val doc: MicroblAddDoc) : Function0<Unit> {

    override fun invoke() {

        APILog().addToFileLog("RESTART Verification")
        APILog().sendMessage(
            "user tried to scan PASSPORT instead of DRIVERS_LICENSE",
            APILog.APILogType.WARNING
        )

        doc.centerAnimImg.alpha = 0f
        doc.centerAnimImg.setImageResource(R.drawable.mb_reticle_error)
        doc.centerAnimImg.animate().alpha(1f).setDuration(300).start()

        // After 1500 ms the default reticle fades back in and scanning restarts, so the error
        // reticle stays fully visible about 1.2 s.
        Handler().postDelayed({
            doc.centerAnimImg.alpha = 0f
            doc.centerAnimImg.setImageResource(R.drawable.mb_reticle_default)
            doc.centerAnimImg.animate().alpha(1f).setDuration(300).start()
            doc.restartVerification()
        }, 1500)

    }
}
