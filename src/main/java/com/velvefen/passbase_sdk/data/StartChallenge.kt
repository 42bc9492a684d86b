/*
 * Runs the challenge-start request in the background and delivers the body, a success flag and the
 * HTTP code to the caller's lambda on the main thread.
 */
package com.velvefen.passbase_sdk.data

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Starts the challenge in the background and reports the result through [API.ResponseLambda.sender].
 */
@OptIn(DelicateCoroutinesApi::class)
internal fun API.startChallengeCoroutine(
    sessionId: String,
    api: String,
    result: API.ResponseLambda,
) {
    GlobalScope.launch(Dispatchers.Main) {
        // Without a dispatcher, GlobalScope uses Dispatchers.Default, which keeps the blocking
        // request off Main while launch suspends on await.
        val asyncResult = GlobalScope.async {
            startChallengeAsyncResult(sessionId, api)
        }.await()
        result.sender(asyncResult.first, APIRequest.isHttpCodeOk(asyncResult.second), asyncResult.second)
    }
}
