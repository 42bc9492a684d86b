/*
 * Finishes a TorchClickListener toggle: on success it logs the screen, flips microbl.mTorchOn and
 * redraws the torch icon on the UI thread. On failure nothing changes.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.hardware.SuccessCallback
import com.velvefen.passbase_sdk.data.APILog
import org.json.JSONObject

internal class TorchStateCallback(private val listener: TorchClickListener) : SuccessCallback {
    override fun onOperationDone(success: Boolean) {
        if (success) {
            APILog().sendMessage(
                message = "microblink_torch",
                type = APILog.APILogType.DEBUG,
                addJson = JSONObject().put("screen", listener.microbl.getScreenStr())
            )
            listener.microbl.mTorchOn = !listener.microbl.mTorchOn
            // The flag is read after the flip, so the icon shows the new state: a torch that was
            // off gets the on icon.
            listener.microbl.runOnUiThread { listener.microbl.setTorchButtonIcon(listener.microbl.mTorchOn) }
        }
    }
}
