/*
 * Applies one typeface across Android views. The ViewGroup overload walks a layout recursively and
 * keeps each text view's existing style. The TextView overload sets the face on a single view, but
 * only when canChange finds that its text is not a protected string. Both overloads do nothing on
 * a null typeface. Any exception is logged as a warning through APILog instead of being thrown.
 */
package com.velvefen.passbase_sdk.model

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.extension.toLowerCaseDefault
import com.velvefen.passbase_sdk.ui.ActionButton

class Font {
    companion object {
        val exo = "exo"
        val lato = "lato"
        val open = "open sans"
        val libreBaskerville = "libre baskerville"
        val arial = "arial"

        fun forLayout(parent: ViewGroup, typeface: Typeface?) {
            if (typeface == null) {
                return
            }

            try {
                val childCount = parent.childCount
                // Children are visited from last to first, and nested groups are handled by
                // recursion. An exception from any child ends the whole walk.
                for (i in childCount - 1 downTo 0) {
                    val child: View = parent.getChildAt(i)
                    if (child is ViewGroup) {
                        forLayout(child, typeface)
                    } else if (child is TextView) {
                        // Reusing the child's current style keeps its bold or italic look under
                        // the new face.
                        val style = child.typeface.style
                        child.setTypeface(typeface, style)
                    } else if (child is Button) {
                        child.setTypeface(typeface)
                    } else if (child is ActionButton) {
                        child.setTypeface(typeface)
                    } else if (child is EditText) {

                    }
                }
            } catch (e: Exception) {
                APILog().sendMessage("Font method forLayout ${e.message}", APILog.APILogType.WARNING)
            }
        }

        fun forLayout(parent: TextView, typeface: Typeface?) {
            if (typeface == null) {
                return
            }

            try {
                if (canChange(parent)) {
                    parent.setTypeface(typeface)
                }
            } catch (e: Exception) {
                APILog().sendMessage("Font method forLayout ${e.message}", APILog.APILogType.WARNING)
            }
        }

        // Texts listed here keep their own font
        private fun canChange(view: TextView): Boolean {
            val checkList = mutableListOf(
                R.string.passbase_by_passbase
            )
            // Both strings are lower-cased, so the match ignores case. A match yields its resource
            // id and no match yields -1, so the result is true only when nothing matched.
            return (checkList.firstOrNull { view.context.getString(it).toLowerCaseDefault() == view.text.toString().toLowerCaseDefault() } ?: -1) < 0
        }
    }
}
