package com.velvefen.passbase_sdk.ui.microblink

import android.os.Handler
import com.velvefen.passbase_sdk.model.APIImageData

/**
 * Hands the saved back image of MicroblAddDoc to its handler as the message object.
 */
internal class BackSaveCallback(private val handler: Handler) : (String, Double, Double) -> Unit {
    override fun invoke(path: String, sizeBefore: Double, sizeAfter: Double) {
        handler.obtainMessage(0, APIImageData(path, true, "photo_add_back.png")).sendToTarget()
    }
}
