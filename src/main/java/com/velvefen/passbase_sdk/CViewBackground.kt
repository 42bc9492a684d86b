/*
 * Recolors views of one activity by id, setting background colors, background tints, text colors
 * and image tints. Methods wrapped in try guess the view's class by attempting several casts and
 * silently skip those that fail; forView, forButton and forTint have no guard and throw if the id
 * is missing or the type differs.
 */
package com.velvefen.passbase_sdk

import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

class CViewBackground(private val activity: AppCompatActivity) {
    fun forView(res: Int, color: Int) {
        val view = activity.findViewById(res) as View
        view.setBackgroundColor(color)
    }
    fun forButton(res: Int, color: Int) {
        val view = activity.findViewById(res) as View
        // Tints the existing background instead of replacing it as forView does.
        view.backgroundTintList = ColorStateList.valueOf(color)
    }
    fun forText(res: Int, color: Int) {
        try {
            // EditText and Button extend TextView, so this first attempt already covers them;
            // later attempts only repeat it.
            activity.findViewById<TextView>(res).setTextColor(color)
        } catch (e: Exception) { }
        try {
            activity.findViewById<EditText>(res).setTextColor(color)
        } catch (e: Exception) { }
        try {
            activity.findViewById<Button>(res).setTextColor(color)
        } catch (e: Exception) { }
    }
    fun forBackground(res: Int, color: Int) {
        try {
            // A view that is neither a ConstraintLayout nor a LinearLayout is left unchanged.
            activity.findViewById<ConstraintLayout>(res).setBackgroundColor(color)
        } catch (e: Exception) { }
        try {
            activity.findViewById<LinearLayout>(res).setBackgroundColor(color)
        } catch (e: Exception) { }
    }
    fun forBackgroundTint(res: Int, color: Int) {
        try {
            activity.findViewById<ConstraintLayout>(res).backgroundTintList = ColorStateList.valueOf(color)
        } catch (e: Exception) { }
        try {
            activity.findViewById<LinearLayout>(res).backgroundTintList = ColorStateList.valueOf(color)
        } catch (e: Exception) { }
        try {
            activity.findViewById<EditText>(res).backgroundTintList = ColorStateList.valueOf(color)
        } catch (e: Exception) { }
    }
    fun forTint(id: Int, color: Int) {
        activity.findViewById<ImageView>(id).imageTintList = ColorStateList.valueOf(color)
    }
}
