/*
 * Handles a pick in the language list. It updates the flag icon and the name text, sets the global
 * language to the first code of the picked entry, then restarts the consent screen with its own
 * intent. Any failure along the way is logged as an error and is not thrown.
 */
package com.velvefen.passbase_sdk.ui.consent_screen

import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.velvefen.passbase_sdk.R
import com.velvefen.passbase_sdk.data.APILog
import com.velvefen.passbase_sdk.data.globalLanguage
import kotlin.jvm.internal.Ref

/**
 * Applies the language at the given list index and reopens the screen with its own intent, without
 * transitions. "isRefresh" and the checkbox state ("isCheck") are carried across.
 */
internal class OnSetLanguage(
    private val activity: ConsentScreen,
    private val index: Ref.IntRef,
    private val icon: ImageView,
    private val list: MutableList<Triple<String, Int, Array<String>>>,
    private val txt: TextView
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        index.element = i
        // A negative index, meaning nothing was picked, is still stored but changes nothing else.
        if (index.element < 0) return
        try {
            icon.setImageResource(list[index.element].second)
            txt.text = list[index.element].first
            // An entry with an empty code array throws here, and the catch below logs it.
            globalLanguage = list[index.element].third[0]
            // The box is read before finish(), so the restarted screen can restore its state.
            val check = activity.findViewById<CheckBox>(R.id.passbase_prepare_verification_check)
            // A zero transition is set both before and after finish(), so neither the close nor
            // the reopen animates.
            activity.overridePendingTransition(0, 0)
            activity.intent.putExtra("isRefresh", true)
            activity.intent.putExtra("isCheck", check.isChecked)
            activity.finish()
            activity.overridePendingTransition(0, 0)
            // The intent is the same object that just received the extras, so the new instance
            // reads them.
            activity.startActivity(activity.intent)
        } catch (e: Exception) {
            APILog().sendMessage(
                "${activity.localClassName} initLanguageList() Message: ${e.message}",
                APILog.APILogType.ERROR
            )
        }
    }
}
