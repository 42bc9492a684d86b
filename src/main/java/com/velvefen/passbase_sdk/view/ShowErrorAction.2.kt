package com.velvefen.passbase_sdk.view

import android.os.Handler
import com.velvefen.passbase_sdk.API
import com.velvefen.passbase_sdk.R

internal class ShowErrorAction(private val doc: MicroblAddDoc) : Function0<Unit> {

    override fun invoke() {

        API.log("RESTART Verification")
        API.logError(
            "user tried to scan PASSPORT instead of DRIVERS_LICENSE",
            API.LogErrorType.WARNING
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
