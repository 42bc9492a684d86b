package com.velvefen.passbase_sdk.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ISO 8601 with milliseconds and the device's zone offset, for example
 * "2021-03-04T15:06:07.089+01:00" ("Z" for UTC).
 */
fun Date.toStringInISO8601(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(this)
