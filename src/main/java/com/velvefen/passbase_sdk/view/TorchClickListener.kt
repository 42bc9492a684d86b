/*
 * Click handler that asks the recognizer view to toggle the torch. Only when the switch succeeds
 * does it log the event, flip mTorchOn and update the button icon on the UI thread.
 */
package com.velvefen.passbase_sdk.view

import android.view.View
import com.microblink.hardware.SuccessCallback
import com.velvefen.passbase_sdk.API
import org.json.JSONObject

internal class TorchClickListener(private val microbl: Microbl) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Does nothing when the recognizer view is null; the requested state is the opposite of
        // the current mTorchOn.
        microbl.mRecognizerView?.setTorchState(
            !microbl.mTorchOn,
            object : SuccessCallback {
                override fun onOperationDone(success: Boolean) {
                    if (success) {
                        API.logError(
                            "microblink_torch",
                            API.LogErrorType.INFO,
                            JSONObject().put("screen", "main_doc").toString()
                        )
                        // The flag changes only on success, so after a failed request both
                        // mTorchOn and the icon stay as they were.
                        microbl.mTorchOn = !microbl.mTorchOn

                        // The callback is not assumed to arrive on the UI thread, so the icon
                        // update is posted there.
                        microbl.runOnUiThread {
                            microbl.setTorchButtonIcon(microbl.mTorchOn)
                        }
                    }
                }
            }
        )
    }
}
