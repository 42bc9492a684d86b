package com.velvefen.passbase_sdk.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.velvefen.passbase_sdk.data.apiCustomization

/**
 * The action button of the flow's screens, in the customization's main colour. While loading it
 * shows dots instead of its text and takes no taps.
 */
class ActionButton(context: Context, attrs: AttributeSet) : AppCompatButton(context, attrs) {
    private var label: CharSequence? = null

    init {
        setTextColor(apiCustomization.getBtnTextColor(context))
        setEnable(isEnabled)
    }

    fun setEnable(enable: Boolean) {
        isEnabled = enable
        backgroundTintList = ColorStateList.valueOf(
            if (enable) apiCustomization.getMainColor(context) else apiCustomization.getMainDisableColor(context)
        )
    }

    fun startLoading() {
        if (label == null) label = text
        text = "…"
        setEnable(false)
    }

    fun stopLoading(enable: Boolean = true) {
        label?.let { text = it }
        label = null
        setEnable(enable)
    }
}
