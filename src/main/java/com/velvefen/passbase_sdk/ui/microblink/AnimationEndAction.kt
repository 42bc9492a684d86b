/*
 * A no-op end action, for callers that want nothing to run after an animation.
 */
package com.velvefen.passbase_sdk.ui.microblink

internal object AnimationEndAction : () -> Unit {
    override fun invoke() {}
}
