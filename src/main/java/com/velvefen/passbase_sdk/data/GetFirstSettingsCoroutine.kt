/*
 * Starts the first-settings request in GetFirstSettingsAsyncResult, suspends until its body and
 * status code arrive, then reports the body and the isHttpCodeOk verdict to the callback.
 */
package com.velvefen.passbase_sdk.data

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal class GetFirstSettingsCoroutine(
    val api: API,
    val apiKey: String,
    private val result: API.ResponseLambda
) {

    suspend fun execute() {

        val response = GlobalScope.async { GetFirstSettingsAsyncResult(this@GetFirstSettingsCoroutine).execute() }.await()

        result.sender(response.first, APIRequest.isHttpCodeOk(response.second), null)
    }
}
