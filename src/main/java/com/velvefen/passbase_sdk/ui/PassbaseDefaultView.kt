/*
 * The methods a screen implements for setup, progress, customization, language and finish-flow
 * registration.
 */
package com.velvefen.passbase_sdk.ui

interface PassbaseDefaultView {
    fun initScreen()
    fun setProgressValue(fromProgress: Int?, toProgress: Int?)
    fun setCustomization()
    fun setGlobalLanguage()
    fun addActivityToFinishFlow()
}
