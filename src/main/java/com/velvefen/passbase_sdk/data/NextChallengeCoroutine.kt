/*
 * Runs NextChallengeAsyncResult for one challenge id, awaits it, and reports the body, the
 * isHttpCodeOk verdict and the raw status code to the callback.
 */
package com.velvefen.passbase_sdk.data

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal class NextChallengeCoroutine(
    val api: API,
    val challengeId: String,
    val apiKey: String,
    private val result: API.ResponseLambda
) {

    suspend fun execute() {

        val response = GlobalScope.async { NextChallengeAsyncResult(this@NextChallengeCoroutine).execute() }.await()

        result.sender(response.first, APIRequest.isHttpCodeOk(response.second), response.second)
    }
}
