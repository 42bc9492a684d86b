/*
 * Singleton receiving Microblink glare notifications; onGlare takes no action.
 */
package com.velvefen.passbase_sdk.ui.microblink

import com.microblink.metadata.glare.GlareCallback

internal object GlareListener : GlareCallback {
    override fun onGlare(isGlareDetected: Boolean) {
    }
}
