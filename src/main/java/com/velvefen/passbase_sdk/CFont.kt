/*
 * Sets one TextView's typeface to API.getTypeFaceFont(), keeping its existing style.
 */
package com.velvefen.passbase_sdk

import android.graphics.Typeface
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class CFont {
    companion object {
        fun changeFont(activity: AppCompatActivity, resId: Int) {
            try {
                // A missing id or a non-TextView throws here, and the empty catch leaves the view
                // unchanged.
                val myTextView = activity.findViewById(resId) as TextView
                val myCustomFont: Typeface = API.getTypeFaceFont()
                myTextView.setTypeface(myCustomFont, myTextView.typeface.style)
            } catch (e: Exception) { }
        }
    }
}
