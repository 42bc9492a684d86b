/*
 * Adds the steps FinishPresenter calls for the finish screen's two modes.
 */
package com.velvefen.passbase_sdk.ui.finish

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

internal interface FinishView : PassbaseDefaultView {

    fun successFinish()
    fun showExtraFinishView()
    fun showCommonView()
}
