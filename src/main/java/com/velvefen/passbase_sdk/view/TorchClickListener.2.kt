package com.velvefen.passbase_sdk.view

import android.view.View
import com.microblink.hardware.SuccessCallback
import com.velvefen.passbase_sdk.API
import org.json.JSONObject

internal class TorchClickListener(private val doc: MicroblAddDoc) : View.OnClickListener {
    override fun onClick(clicked: View?) {

        // Does nothing when mRecognizerView is null.
        doc.mRecognizerView?.setTorchState(!doc.mTorchOn, object : SuccessCallback {
            override fun onOperationDone(success: Boolean) {
                if (success) {
                    API.logError("microblink_torch", API.LogErrorType.INFO,
                        JSONObject().put("screen", "add_doc").toString())
                    // mTorchOn flips only on reported success, so a failed toggle keeps it
                    // matching the real torch.
                    doc.mTorchOn = !doc.mTorchOn
                    doc.runOnUiThread(Runnable {
                        doc.setTorchButtonIcon(doc.mTorchOn)
                    })
                }

            }

        })
    }
}
