/*
 * Holds the SDK's theme settings (main colour, button colour and font), which are filled from a
 * JSON string through Parse with hard-coded defaults. The colour getters return the stored value
 * or fall back to the app's colour resources. The disabled colour is derived from the main colour
 * in HSV space.
 */
package com.velvefen.passbase_sdk.data

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.velvefen.passbase_sdk.R

data class APICustomization(
    var mainColor: Int? = null,
    var buttonColor: Int? = null,
    @FontRes var fontFamilyId: Int? = null,
    var fontFamily: Typeface? = null
) {

    override fun toString(): String {
        return "APICustomization $mainColor $buttonColor $fontFamilyId"
    }

    /**
     * Receiving customization data.
     *
     * Inputs.
     *  - json: JSON string or null.
     */
    fun setCustomizationData(json: String?, context: Context?) {
        val tmpCustomization = Parse.getAPICustomization(json)
        // After this call, mainColor and buttonColor are never null: when the parsed values are
        // missing they fall back to rgb(0, 69, 255) and white.
        mainColor = tmpCustomization.mainColor ?: Color.rgb(0, 69, 255)
        buttonColor = tmpCustomization.buttonColor ?: Color.WHITE

        fontFamilyId = tmpCustomization.fontFamilyId
        // The font loads only when both a context and a font id exist; otherwise fontFamily keeps
        // whatever it held before.
        context?.let {
            fontFamilyId?.let { id ->
                fontFamily = ResourcesCompat.getFont(context, id)
            }
        }
    }

    fun getMainColor(context: Context): Int {
        // The resource fallback applies only while mainColor is null, which is before
        // setCustomizationData has run.
        return mainColor ?: ContextCompat.getColor(context, R.color.action_btn_back)
    }

    fun getMainDisableColor(context: Context): Int {
        return mainColor?.let { color ->
            val hsv = FloatArray(3)
            Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv)
            // Example: rgb(0, 69, 255) is about hue 223.8, saturation 1, value 1. After these
            // shifts it is hue 215.8, saturation 0.26 and value 1.5 before conversion.
            hsv[0] -= 8f
            hsv[1] -= 0.74f
            hsv[2] += 0.5f
            return Color.HSVToColor(hsv)
        } ?: ContextCompat.getColor(context, R.color.action_btn_back_disable)
    }

    fun getBtnTextColor(context: Context): Int {
        return ContextCompat.getColor(context, R.color.action_btn_text)
    }

    fun getInputTextColor(context: Context): Int {
        return ContextCompat.getColor(context, R.color.text_input)
    }

    fun getBackgroundColor(context: Context): Int {
        return ContextCompat.getColor(context, R.color.background)
    }

    fun getSubTitleColor(context: Context): Int {
        return ContextCompat.getColor(context, R.color.text_add)
    }
}
