package com.velvefen.passbase_sdk.view

/**
 * Shared stateless Function0 whose invocation does nothing.
 */
internal object NoOpAction : Function0<Unit> {

    override fun invoke() {}
}
