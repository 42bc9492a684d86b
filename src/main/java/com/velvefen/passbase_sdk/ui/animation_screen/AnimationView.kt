/*
 * Adds language setup and forward navigation to the default view contract.
 */
package com.velvefen.passbase_sdk.ui.animation_screen

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface AnimationView : PassbaseDefaultView {
    fun setLanguage()
    fun goToNextView()
}
