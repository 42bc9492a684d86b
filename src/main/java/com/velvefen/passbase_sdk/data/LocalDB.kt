/*
 * Stores SDK data on the device in two ways. Customization text goes to a private file that is
 * written synchronously and read back on a background coroutine. The log is a SharedPreferences
 * map keyed by timestamp. Readers receive results through callbacks rather than return values. A
 * null context makes the preference calls do nothing and makes the file save fail.
 */
package com.velvefen.passbase_sdk.data

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.OutputStreamWriter

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class LocalDB(private val context: Context?) {

    /**
     * Saving uses only the name, since openFileOutput writes into filesDir. Reading uses the full
     * path, so both refer to the same file.
     */
    private val fileCustomization = File(context?.filesDir, "db_customization.db")
    private val fileLog = "sp_log"

    fun saveFileForCustomization(text: String?) = saveDB(text, fileCustomization)

    fun readFileForCustomization(onRead: (String?) -> Unit) {
        readDB(fileCustomization) {
            if (it != null) {
                onRead(it)
            } else {
                onRead(null)
            }
        }
    }

    /**
     * Keyed by the current millisecond, so two entries written in the same millisecond overwrite
     * each other. commit writes synchronously.
     */
    fun addToFileForLog(text: String) {
        context?.getSharedPreferences(fileLog, Context.MODE_PRIVATE)?.let { sp ->
            with(sp.edit()) {
                putString(System.currentTimeMillis().toString(), text)
                commit()
            }
        }
    }

    fun readOldLog(onRead: (String) -> Unit) {
        val sp = context?.getSharedPreferences(fileLog, Context.MODE_PRIVATE)
        val mList = mutableListOf<String>()
        sp?.all?.forEach {
            mList.add(it.value.toString())
        }
        // Sorts the entry texts themselves, not their timestamp keys, so output order follows the
        // text.
        mList.sort()
        var outStr = ""
        mList.forEach {
            outStr += it
            outStr += "\n"
        }
        onRead(outStr)
    }

    fun deleteFileLog() {
        context?.getSharedPreferences(fileLog, Context.MODE_PRIVATE)?.let { sp ->
            with(sp.edit()) {
                clear()
                // apply clears asynchronously, unlike the commit used when adding entries.
                apply()
            }
        }
    }

    private fun readDB(file: File, onRead: (String?) -> Unit) {
        // Runs on GlobalScope's default dispatcher, so onRead is called off the caller's thread. A
        // missing file ends up in the catch and yields null.
        GlobalScope.launch {
            try {
                val responseString = StringBuilder()
                BufferedReader(FileReader(file)).use { br ->
                    var line = br.readLine()
                    while (line != null) {
                        // Lines are joined with no separator, so line breaks in the file are lost.
                        responseString.append(line)
                        line = br.readLine()
                    }
                    br.close()
                }
                onRead(responseString.toString())
            } catch (e: Exception) {
                APILog().sendMessage("LocalDB readDB ${e.message}", APILog.APILogType.WARNING)
                onRead(null)
            }
        }
    }

    private fun saveDB(text: String?, file: File, appendMode: Boolean = false): Boolean {

        // Null or empty text writes nothing and reports false.
        if (text == null || text.isEmpty()) {
            return false
        }

        return try {
            val mode = if (appendMode) Context.MODE_APPEND else Context.MODE_PRIVATE
            // MODE_PRIVATE replaces existing content. A null context throws here, the catch logs
            // it, and the method returns false.
            val outputStreamWriter = OutputStreamWriter(context!!.openFileOutput(file.name, mode))
            outputStreamWriter.use { it.write(text) }
            true
        } catch (e: Exception) {
            APILog().sendMessage("LocalDB saveDB ${e.message}", APILog.APILogType.WARNING)
            false
        }
    }
}
