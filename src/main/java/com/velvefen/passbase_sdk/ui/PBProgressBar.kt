/*
 * A progress bar whose drawable follows globalTheme at the time it is constructed. Only the white
 * theme applies a tint, and only when a main colour is set. The choice is made in init, so a later
 * theme change does not affect a bar that already exists.
 */
package com.velvefen.passbase_sdk.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.apiCustomization
import com.velvefen.passbase_sdk.data.globalTheme
import com.velvefen.passbase_sdk.model.Theme

class PBProgressBar(context: Context, attrs: AttributeSet) : ProgressBar(context, attrs) {

    init {
        val drawable = when (globalTheme) {
            Theme.WHITE -> R.drawable.aic_progress_bar
            Theme.DARK -> R.drawable.aic_progress_bar_dark
        }
        this.progressDrawable = context.getDrawable(drawable)
        if (globalTheme == Theme.WHITE) {
            apiCustomization.mainColor?.let { this.progressTintList = ColorStateList.valueOf(it) }
        }
    }
}
