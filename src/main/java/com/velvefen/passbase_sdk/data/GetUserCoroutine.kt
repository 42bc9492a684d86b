/*
 * Passes the email and key for a user lookup to GetUserAsyncResult, awaits the body and status
 * code, and reports them to the callback.
 */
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

        val response = GlobalScope.async { GetUserAsyncResult(this@GetUserCoroutine).execute() }.await()

        result.sender(response.first, APIRequest.isHttpCodeOk(response.second), null)
    }
}
