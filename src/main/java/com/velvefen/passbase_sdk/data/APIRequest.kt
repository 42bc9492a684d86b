/*
 * Runs OkHttp requests synchronously with 60-second timeouts and turns any thrown exception into a
 * null result. Failures are logged through APILog unless the same URL also failed on the previous
 * attempt.
 */
package com.velvefen.passbase_sdk.data

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal class APIRequest {

    companion object {

        /**
         * Shared by all instances and cleared on any success. For example, A fails and is logged,
         * A fails again and stays silent, then B fails and is logged.
         */
        var lastTryUrl: String = ""

        /**
         * The 2xx range is inclusive, so 200 and 299 pass while 300 and null fail.
         */
        fun isHttpCodeOk(code: Int?): Boolean = code != null && (200 <= code && 299 >= code)
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Blocks the calling thread until the response arrives, and a null request gives null.
     */
    fun newCall(request: Request?): Response? {

        return request?.let {

            return try {
                client.newCall(request).execute().also { lastTryUrl = "" }
            } catch (e: Exception) {

                // Report a failing URL only once in a row
                if (lastTryUrl == request.url().toString()) return null

                lastTryUrl = request.url().toString()

                val jsonData = JSONObject().apply {
                    put("url", request.url().toString())
                    put("headers", request.headers().toMultimap())
                    put("method", request.method())
                }

                APILog().sendMessage(
                    "request error ${e.message}",
                    APILog.APILogType.ERROR,
                    jsonData
                )

                null
            }
        }
    }
}
