/*
 * Lists the screen operations LivenessPresenter calls on the liveness activity; uploadAnimation
 * shows the upload text unless told otherwise.
 */
package com.velvefen.passbase_sdk.ui.liveness_check

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

internal interface LivenessView : PassbaseDefaultView {
    fun startZoom()
    fun isAllPermissionGranted(): Boolean
    fun uploadAnimation(show: Boolean, showUploadText: Boolean = true)
    fun isInetExist(): Boolean
    fun goToCloseScreen()
    fun showReAuthOverlay()
    fun showReAuthError()
    fun uploadFinishedAction()
}
