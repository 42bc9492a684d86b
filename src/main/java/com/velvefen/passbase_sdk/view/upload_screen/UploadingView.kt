/*
 * Declares the upload screen's actions; the presenter calls initScreen, hideTips and showTip.
 */
package com.velvefen.passbase_sdk.view.upload_screen

interface UploadingView {
    fun showUploading(show: Boolean)
    fun goToNextScreen()
    fun goToErrorScreen()
    fun initScreen()
    fun showTip(index: Int)
    fun hideTips()
}
