package com.velvefen.passbase_sdk.ui.microblink

import android.os.Handler
import com.velvefen.passbase_sdk.model.APIImageData

/**
 * Hands the saved front image of MicroblAddDoc to its handler as the message object.
 */
internal class FrontSaveCallback(private val handler: Handler) : (String, Double, Double) -> Unit {
    override fun invoke(path: String, sizeBefore: Double, sizeAfter: Double) {
        handler.obtainMessage(0, APIImageData(path, false, "photo_add_front.png")).sendToTarget()
    }
}
