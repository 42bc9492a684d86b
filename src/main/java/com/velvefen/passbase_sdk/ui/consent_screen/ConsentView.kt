package com.velvefen.passbase_sdk.ui.consent_screen

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

/**
 * View contract that adds a language list and action-button enabling to the default view.
 */
internal interface ConsentView: PassbaseDefaultView {
    fun setLanguageList(closeDialog: Boolean)
    fun setActionBtnEnable(enable: Boolean)
}
