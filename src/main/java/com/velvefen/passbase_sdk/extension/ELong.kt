/*
 * Converts epoch milliseconds to a date-time string using a calendar in the default locale's time
 * zone.
 */
package com.velvefen.passbase_sdk.extension

import android.text.format.DateFormat
import java.util.Calendar
import java.util.Locale

fun Long.toFormatDate (): String{
    val calendar: Calendar = Calendar.getInstance(Locale.getDefault())
    calendar.timeInMillis = this
    return DateFormat.format("yyyy-MM-ddTHH:mm:ss", calendar).toString()
}
