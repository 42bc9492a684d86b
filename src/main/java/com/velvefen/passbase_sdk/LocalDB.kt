/*
 * Persists one customization string in the app-private file db.db: saving writes it synchronously,
 * and reading runs on a GlobalScope coroutine and hands the result to a callback on that
 * background thread.
 */
package com.velvefen.passbase_sdk

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.OutputStreamWriter
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LocalDB(private val context: Context) {
    private val filePath: File = File(context.filesDir, "db.db")

    fun saveFileForCustomization(text: String) {
        try {
            // MODE_PRIVATE overwrites the file each time; write errors are dropped silently.
            val outputStreamWriter =
                OutputStreamWriter(context.openFileOutput(filePath.name, Context.MODE_PRIVATE))
            outputStreamWriter.use { it.write(text) }
        } catch (e: Exception) {
        }
    }

    fun readFileForCustomization(onRead: (String?) -> Unit) {
        GlobalScope.launch {
            try {
                val response = StringBuilder()
                BufferedReader(FileReader(filePath)).use { reader ->
                    var line = reader.readLine()
                    while (line != null) {
                        // Line breaks are dropped, so "a\nb" is read back as "ab"; a missing file
                        // yields null.
                        response.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                }
                onRead(response.toString())
            } catch (e: Exception) {
                onRead(null)
            }
        }
    }
}
