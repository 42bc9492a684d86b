package com.velvefen.passbase_sdk.ui.close_confirmation

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

internal interface CloseConfirmationView : PassbaseDefaultView {
    /**
     * Ends the whole flow as cancelled by the user.
     */
    fun finishFlow()

    /**
     * Closes only this screen and returns to the one below.
     */
    fun finishScreen()
}
