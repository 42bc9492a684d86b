/*
 * Holds the inputs for an identities lookup, runs GetIdentitiesAsyncResult with itself as context,
 * awaits its body and status code, and reports both to the callback.
 */
package com.velvefen.passbase_sdk.data

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal class GetIdentitiesCoroutine(
    val api: API,
    val email: String,
    val identityAccessToken: String?,
    val apiKey: String,
    private val result: API.ResponseLambda
) {

    suspend fun execute() {

        val response = GlobalScope.async { GetIdentitiesAsyncResult(this@GetIdentitiesCoroutine).execute() }.await()

        result.sender(response.first, APIRequest.isHttpCodeOk(response.second), null)
    }
}
