/*
 * Glare listener that ignores every glare report it receives.
 */
package com.velvefen.passbase_sdk.view

import com.microblink.metadata.glare.GlareCallback

internal object NoGlareCallback : GlareCallback {
    override fun onGlare(isGlareDetected: Boolean) {}
}
