/*
 * Stores one text blob in a private app file named db.db and reads it back. Saving writes
 * synchronously on the calling thread and replaces any earlier content. Reading runs in a
 * global-scope coroutine and hands back the text, or null on any failure, through a callback.
 */
package com.velvefen.passbase_sdk.model

import android.content.Context

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.OutputStreamWriter

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class LocalDB(private val context: Context?) {
    private val filePath = File(context?.filesDir, "db.db")
    fun saveFileForCustomization(text: String?) {
        // Null or empty text leaves the stored file untouched.
        if (text == null || text.isEmpty()) return
        try {
            val outputStreamWriter = OutputStreamWriter(
                context!!.openFileOutput(
                    filePath.name,
                    Context.MODE_PRIVATE
                )
            )
            outputStreamWriter.write(text)
            outputStreamWriter.close()
        } catch (e: Exception) {
        }
    }

    /**
     * The callback runs on a coroutine worker thread, not the caller's thread. Lines are joined
     * without their line breaks.
     */
    fun readFileForCustomization(onRead: (json: String?) -> Unit) {
        GlobalScope.launch {
            try {
                val responseString = StringBuilder()
                BufferedReader(FileReader(filePath)).use { reader ->
                    var inputLine = reader.readLine()
                    while (inputLine != null) {
                        responseString.append(inputLine)
                        inputLine = reader.readLine()
                    }
                }
                onRead(responseString.toString())
            } catch (e: Exception) {
                onRead(null)
            }
        }
    }
}
