package com.velvefen.passbase_sdk.ui.start_screen

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

/**
 * Screen view methods of the start screen
 */
interface StartView : PassbaseDefaultView {
    fun showLanguageList()
    fun hideLanguageList()
    /**
     * Passed false on creation, when only the list is filled.
     */
    fun setLanguageList(closeDialog: Boolean)
    fun updateAllText()
}
