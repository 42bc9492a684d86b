/*
 * Extends PassbaseDefaultView with tip display and upload overlay control for this screen.
 */
package com.velvefen.passbase_sdk.ui.uploading

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface UploadingView: PassbaseDefaultView {

    fun showTip(index: Int)

    fun hideTips()

    fun showUploading(show: Boolean)

}
