/*
 * Forwards each high-resolution image from Microblink straight to parent.parent.onGetHighResPhoto,
 * on the thread that delivers it.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.image.highres.HighResImageWrapper
import com.microblink.view.recognition.HighResImageListener

internal class CustomViewHighResListener(private val parent: CustomViewCallback) : HighResImageListener {
    override fun onHighResImageAvailable(highResImageWrapper: HighResImageWrapper) = parent.parent.onGetHighResPhoto(
        highResImageWrapper
    )
}
