package com.velvefen.passbase_sdk.extension

import com.velvefen.passbase_sdk.data.APILog
import org.json.JSONArray
import org.json.JSONObject

//  Fetch data from JSONObject
fun JSONObject.getObject(field: String): JSONObject? {
    // Returns null when the field is absent or holds something other than an object; only the
    // second case is logged.
    return try {
        if (has(field)) getJSONObject(field) else null
    } catch (e: Exception) {
        APILog().sendMessage("JSONObject.getObject $field| ${e.message}", APILog.APILogType.ERROR)
        null
    }
}

/**
 * defaultValue is returned both when the field is absent and when reading it fails.
 */
fun JSONObject.getStr(field: String, defaultValue: String? = null): String? {
    return try {
        if (has(field)) getString(field) else defaultValue
    } catch (e: Exception) {
        APILog().sendMessage("JSONObject.getStr $field| ${e.message}", APILog.APILogType.ERROR)
        defaultValue
    }
}

fun JSONArray.getStr(index: Int, defaultValue: String? = null): String? {
    return try {
        // Indices past the end return defaultValue; a negative index goes to the catch, which
        // returns null.
        if (index <= (length() - 1)) getString(index) else defaultValue
    } catch (e: Exception) {
        APILog().sendMessage("JSONArray.getStr $this| ${e.message}", APILog.APILogType.ERROR)
        null
    }
}

/**
 * defaultValue covers a missing field and a value that cannot be read as a boolean.
 */
fun JSONObject.getBool(field: String, defaultValue: Boolean): Boolean {
    return try {
        if (has(field)) getBoolean(field) else defaultValue
    } catch (e: Exception) {
        APILog().sendMessage("JSONObject.getBool $field| ${e.message}", APILog.APILogType.ERROR)
        defaultValue
    }
}

fun JSONObject.getDbl(field: String, defaultValue: Double? = null): Double? {
    return try {
        if (has(field)) getDouble(field) else defaultValue
    } catch (e: Exception) {
        APILog().sendMessage("JSONObject.getDbl $field| ${e.message}", APILog.APILogType.ERROR)
        defaultValue
    }
}

fun JSONObject.getIntgr(field: String, defaultValue: Int? = null): Int? {
    return try {
        if (has(field)) getInt(field) else defaultValue
    } catch (e: Exception) {
        APILog().sendMessage("JSONObject.getIntgr $field| ${e.message}", APILog.APILogType.ERROR)
        defaultValue
    }
}
