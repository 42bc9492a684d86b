/*
 * String helpers that check emails, lowercase text, turn RRGGBBAA hex into Android color ints and
 * send text to APILog.
 */
package com.velvefen.passbase_sdk.extension

import android.graphics.Color
import android.util.Patterns
import com.velvefen.passbase_sdk.data.APILog
import java.util.Locale

fun String.isEmail() = isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun String.toLowerCaseDefault(): String{
    return lowercase(Locale.getDefault())
}

fun String.fromHEXtoColorInt(): Int?{
    return try {
        // An empty string makes first() throw, which the catch turns into null.
        val hex = if (this.first() != '#') "#$this" else this
        // Six-digit colors become opaque, so "#1A2B3C" becomes "#1A2B3Cff" and then "#ff1A2B3C".
        val pre: String = if (hex.length < 8) "${hex}ff" else hex
        // Moves the trailing alpha byte to the front: #RRGGBBAA -> #AARRGGBB
        Color.parseColor("#${pre.substring(7,9)}${pre.substring(1,7)}").apply {
            APILog().addToFileLog("fromHEXtoColorInt from ${this@fromHEXtoColorInt} to $this")
        }
    } catch (e: Exception) {
        // Parse failures log a warning and return null instead of throwing.
        APILog().sendMessage("fromHEXtoColorInt from $this error ${e.message}", APILog.APILogType.WARNING)
        null
    }
}
fun String.sendApiLog(type: APILog.APILogType = APILog.APILogType.DEBUG){
    APILog().sendMessage(this, type)
}

fun String.sendApiFileLog(){
    APILog().addToFileLog(this)
}
