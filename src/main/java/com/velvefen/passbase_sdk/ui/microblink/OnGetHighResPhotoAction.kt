/*
 * Action that does nothing when invoked, serving as an empty callback.
 */
package com.velvefen.passbase_sdk.ui.microblink

internal object OnGetHighResPhotoAction : () -> Unit {
    override fun invoke() = doNothing()

    private fun doNothing() {}
}
