/*
 * Handles torch-button clicks on two screens by asking the recognizer view for the opposite of the
 * stored torch state. The stored flag and the icon change only once that request reports success.
 */
package com.velvefen.passbase_sdk.ui.microblink

import android.view.View
import com.microblink.hardware.SuccessCallback
import com.velvefen.passbase_sdk.data.APILog
import org.json.JSONObject

internal class TorchClickListener(val microbl: Microbl) : View.OnClickListener {
    override fun onClick(view: View?) {
        APILog().addToFileLog("MicroblinkScreen click on microblink flash")
        // With no recognizer view the click is only logged, and any result goes to
        // TorchStateCallback.
        microbl.mRecognizerView?.setTorchState(!microbl.mTorchOn, TorchStateCallback(this))
    }
}

/**
 * The MicroblAddDoc form of the torch toggle.
 */
internal class AddDocTorchClickListener(private val doc: MicroblAddDoc) : View.OnClickListener {
    override fun onClick(clicked: View?) {

        doc.mRecognizerView?.setTorchState(!doc.mTorchOn, object : SuccessCallback {
            override fun onOperationDone(success: Boolean) {
                if (success) {
                    APILog().sendMessage("microblink_torch", APILog.APILogType.INFO,
                        JSONObject().put("screen", "add_doc"))
                    // The flag is flipped only after success, so a failed toggle leaves the flag
                    // and the icon as they were.
                    doc.mTorchOn = !doc.mTorchOn
                    doc.runOnUiThread(Runnable {
                        doc.setTorchButtonIcon(doc.mTorchOn)
                    })
                }

            }

        })
    }
}
