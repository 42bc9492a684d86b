package com.velvefen.passbase_sdk.ui.microblink

import android.view.View
import com.velvefen.passbase_sdk.data.APILog

internal class TorchClickListener(val microbl: Microbl) : View.OnClickListener {
    override fun onClick(it: View?) {
        APILog().addToFileLog("MicroblinkScreen click on microblink flash")
        // Requests the opposite of mTorchOn; the flag itself only flips once TorchStateCallback
        // reports success.
        microbl.mRecognizerView?.setTorchState(!microbl.mTorchOn, TorchStateCallback(this))
    }
}
