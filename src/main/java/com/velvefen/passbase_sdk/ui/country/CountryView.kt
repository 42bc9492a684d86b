package com.velvefen.passbase_sdk.ui.country

import androidx.annotation.DrawableRes
import com.velvefen.passbase_sdk.model.Country
import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

/**
 * A null headerList in setCountryList means the list is shown without a header section.
 */
internal interface CountryView : PassbaseDefaultView {
    /**
     * Show new country list in listView
     */
    fun setCountryList(list: List<Country>, headerList: List<String>?)

    /**
     * Show selected country icon and name
     */
    fun showCountryInTop(@DrawableRes imageRes: Int, name: String)
}
