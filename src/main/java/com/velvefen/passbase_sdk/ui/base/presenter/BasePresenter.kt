/*
 * Gives presenters a main-thread coroutine scope; release cancels its running child coroutines
 * while the scope itself stays usable.
 */
package com.velvefen.passbase_sdk.ui.base.presenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren

abstract class BasePresenter : IBasePresenter {

    override val uiScope = CoroutineScope(Dispatchers.Main)

    override fun release() {
        uiScope.coroutineContext.cancelChildren()
    }
}
