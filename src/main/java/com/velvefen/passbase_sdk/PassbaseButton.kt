/*
 * A horizontal LinearLayout that inflates a branded button and styles its card background, text,
 * logo and logo text, keeping colors and typeface in companion state shared by every instance.
 * Each constructor runs init, which registers the instance in the shared set, binds its
 * changeColor and changeTypeface closures, then applies shared colors, XML attributes and the
 * typeface in that order. The companion's onChangeColor and onChangeTypeface push a change to
 * every registered button through those closures, which also write the shared fields, so buttons
 * built later start from the last values. Releasing a press disables the button for about three
 * seconds.
 */
package com.velvefen.passbase_sdk

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import com.velvefen.passbase_sdk.data.APILog
import java.util.Collections
import java.util.WeakHashMap

class PassbaseButton : LinearLayout {
    private lateinit var view: View
    /**
     * No-op placeholders that init replaces with closures over this instance's views; the
     * companion broadcasters call them.
     */
    private var changeColor = { _: Int, _: Int -> Unit }
    private var changeTypeface = { _: Typeface? -> Unit }

    companion object {
        /**
         * Color.rgb(255, 255, 255) packs to 0xFFFFFFFF, which as an Int is -1: the white default
         * that the COLOR_BG checks below test for.
         */
        internal val COLOR_BG = Color.rgb(255, 255, 255)
        /**
         * Default text color; like COLOR_BG it is compared by value to decide whether the XML
         * textColor attribute applies.
         */
        internal val COLOR_TXT = Color.rgb(21, 44, 78)

        // Held weakly, so a button goes with its activity; every live button gets each change.
        private val buttons = Collections.newSetFromMap(WeakHashMap<PassbaseButton, Boolean>())

        // @formatter:off
        internal var onChangeColor = { bg: Int, txt: Int -> buttons.toList().forEach { it.changeColor(bg, txt) } }
        internal var onChangeTypeface = { typeface: Typeface? -> buttons.toList().forEach { it.changeTypeface(typeface) } }
        // @formatter:on

        internal var colorBg = COLOR_BG
        internal var colorTxt = COLOR_TXT

        /**
         * When this is null, setTypeface falls back to the bundled arial font.
         */
        internal var customTypeface: Typeface? = null
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    ) {
        init(context, attrs)
    }

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot true the returned root is this layout, so view.isEnabled in
        // onTouchEvent toggles the button itself.
        view = inflater.inflate(R.layout.passbase_button_passbase, this, true)

        // Joining the set lets later onChangeColor and onChangeTypeface calls reach this instance.
        buttons += this
        // COLOR_BG selects the white style with elevation 4, the default text color and an
        // untinted logo; any other color removes elevation and tints the logo and its text with
        // colorTxt.
        changeColor = { bg: Int, txt: Int ->
            colorBg = bg
            colorTxt = txt

            val barBackground = view.findViewById<CardView>(R.id.passbase_button_background)
            val barText = view.findViewById<TextView>(R.id.passbase_button_text)
            val barLogo = view.findViewById<ImageView>(R.id.passbase_button_logo_img)
            val barLogoTxt = view.findViewById<TextView>(R.id.passbase_button_logo_txt)

            if (bg == COLOR_BG) {
                // Any exception while styling is logged through APILog and not rethrown, so the
                // broadcast loop goes on to the remaining buttons.
                try {
                    barBackground.setCardBackgroundColor(ColorStateList.valueOf(COLOR_BG))
                    barBackground.cardElevation = 4f
                    barText.setTextColor(COLOR_TXT)
                    barLogo.imageTintList = null
                    barLogoTxt.setTextColor(Color.BLACK)
                    APILog().addToFileLog("PBButton onChangeColor bg:WHITE, textColor$COLOR_TXT, logoTextColor:BLACK")


                } catch (e: Exception) {
                    APILog().sendMessage("PassbaseButton method onChangeColor ${e.message}", APILog.APILogType.ERROR)
                }

            } else {
                try {
                    // Example: a black bg of 0xFF000000 (-16777216) is not -1 and lands here, so
                    // the card loses elevation and the text, logo tint and logo text all take
                    // colorTxt.
                    barBackground.setCardBackgroundColor(ColorStateList.valueOf(colorBg))
                    barBackground.cardElevation = 0f
                    barText.setTextColor(colorTxt)
                    barLogo.imageTintList = ColorStateList.valueOf(colorTxt)
                    barLogoTxt.setTextColor(colorTxt)
                    APILog().addToFileLog("PBButton onChangeColor bg:$colorBg, textColor:$colorTxt, logoTextColor:$colorTxt")

                } catch (e: Exception) {
                    APILog().sendMessage("PassbaseButton method onChangeColor ${e.message}", APILog.APILogType.ERROR)
                }
            }
        }
        // Applies the current shared colors to this instance right away; the XML colors below
        // then replace the defaults.
        changeColor.invoke(colorBg, colorTxt)

        // Load attributes
        val array = context.theme.obtainStyledAttributes(
            attrs, R.styleable.PassbaseButton, 0, 0
        )

        // While colorBg is still the white default COLOR_BG and colorTxt its default, the XML
        // backgroundColor and textColor attributes are used; any other stored color overrides them.
        try {
            // @formatter:off
            val bg: ColorStateList =
                if (colorBg != COLOR_BG) ColorStateList.valueOf(colorBg) else array.getColorStateList(R.styleable.PassbaseButton_backgroundColor) ?: ColorStateList.valueOf(COLOR_BG)
            // Example: if colorTxt is still rgb(21, 44, 78) and the XML sets a red textColor, red
            // is used; if setTextColor stored white earlier, white wins over the XML.
            val txt: ColorStateList =
                if (colorTxt != COLOR_TXT) ColorStateList.valueOf(colorTxt) else array.getColorStateList(R.styleable.PassbaseButton_textColor) ?: ColorStateList.valueOf(COLOR_TXT)
            // @formatter:on

            val barBackground = view.findViewById<CardView>(R.id.passbase_button_background)
            barBackground.setCardBackgroundColor(bg)

            val barText = view.findViewById<TextView>(R.id.passbase_button_text)
            barText.setTextColor(txt)
        } finally {
            // Running in finally returns the TypedArray even when a color lookup throws; it must
            // not be read after this.
            array.recycle()
        }

        // Storing the typeface in customTypeface lets buttons created later pick it up in init.
        changeTypeface = {
            customTypeface = it
            setTypeface(customTypeface)
        }
        changeTypeface.invoke(customTypeface)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The event is nullable, so the logged action can be null.
        APILog().addToFileLog("PBButton onTouchEvent tag:${event?.action}")

        // Only a release starts the timers, and the event still goes to super, so normal click
        // handling runs.
        if (event?.action == MotionEvent.ACTION_UP) {
            val barLoad = view.findViewById<ImageView>(R.id.passbase_button_load)

            // Example: disabled 10 ms after release and re-enabled at 3000 ms, so it stays
            // disabled for about 2990 ms.
            Handler().postDelayed({
                view.isEnabled = false
            }, 10)

            Handler().postDelayed({
                barLoad.setImageBitmap(null)
                view.isEnabled = true
            }, 3000)
        }
        return super.onTouchEvent(event)
    }

    override fun setBackgroundColor(color: Int) {
        try {
            // This stores the shared color but restyles only this card, leaving elevation and logo
            // tint as changeColor last set them.
            colorBg = color

            val barBackground = view.findViewById<CardView>(R.id.passbase_button_background)
            barBackground.setCardBackgroundColor(color)
        } catch (e: Exception) {
            APILog().sendMessage("PassbaseButton method setBackgroundColor ${e.message}", APILog.APILogType.ERROR)
        }
    }

    fun setTextColor(color: Int) {
        try {
            // Only this button's main text changes; the logo tint and logo text keep their earlier
            // colors.
            colorTxt = color

            val barText = view.findViewById<TextView>(R.id.passbase_button_text)
            barText.setTextColor(color)
        } catch (e: Exception) {
            APILog().sendMessage("PassbaseButton method setTextColor ${e.message}", APILog.APILogType.ERROR)
        }
    }

    private fun setTypeface(typeface: Typeface?) {
        val barText = view.findViewById<TextView>(R.id.passbase_button_text)
        // The style is always bold, whatever typeface is passed in.
        barText.setTypeface(typeface ?: ResourcesCompat.getFont(barText.context, R.font.arial), Typeface.BOLD)
    }
}
