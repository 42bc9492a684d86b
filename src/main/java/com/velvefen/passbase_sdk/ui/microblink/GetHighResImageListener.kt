package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.image.highres.HighResImageWrapper
import com.microblink.view.recognition.HighResImageListener

// Microblink HighResImageListener that passes the image on to the UI thread
internal class GetHighResImageListener(private val parent: GetHighResImageCallback) : HighResImageListener {
    /**
     * The image is handed to HighResImageUiRunnable on the UI thread instead of being handled on
     * the listener's own thread.
     */
    override fun onHighResImageAvailable(highResImageWrapper: HighResImageWrapper) =
        parent.parent.runOnUiThread(HighResImageUiRunnable(this, highResImageWrapper))
}
