/*
 * Contract for presenters: a UI coroutine scope, setup and teardown.
 */
package com.velvefen.passbase_sdk.ui.base.presenter

import kotlinx.coroutines.CoroutineScope

interface IBasePresenter {

    val uiScope: CoroutineScope

    fun initialization()

    fun release()
}
