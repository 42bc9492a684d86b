package com.velvefen.passbase_sdk.view

/**
 * A shared action that does nothing, for parameters that need a () -> Unit.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
