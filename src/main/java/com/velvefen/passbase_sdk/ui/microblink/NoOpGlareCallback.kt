/*
 * Glare callback that ignores every glare report, detected or not.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.metadata.glare.GlareCallback

internal object NoOpGlareCallback : GlareCallback {
    override fun onGlare(isGlareDetected: Boolean) {}
}
