package com.velvefen.passbase_sdk.data

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal class GetUserCoroutine(
    val api: API,
    val emailInUtf: String,
    val apiKey: String,
    private val result: API.ResponseLambda
) {

    suspend fun execute() {

        val def = GlobalScope.async { GetUserAsyncResult(this@GetUserCoroutine).execute() }.await()

        // Only the body and an OK flag reach the callback; the status code is dropped.
        result.sender(def.first, APIRequest.isHttpCodeOk(def.second), null)
    }
}
