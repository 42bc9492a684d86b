/*
 * Sends a GET to the users endpoint filtered by the email from GetUserCoroutine, with the version,
 * authorization, device and client headers, then logs and returns the body and status code.
 */
package com.velvefen.passbase_sdk.data

import okhttp3.Request

internal class GetUserAsyncResult(
    private val ctx: GetUserCoroutine
) {

    suspend fun execute(): Pair<String, Int?> {
        // emailInUtf is appended verbatim, so any character with meaning in a URL query must
        // already be escaped by the caller.
        val url = API.HOST + "/users?email=" + ctx.emailInUtf

        val requestBuilder: Request.Builder = Request.Builder()
            .header(ctx.api.sdkVersionHeaderKey, ctx.api.sdkVersionHeaderValue)
            .header(ctx.api.authorizationHeaderKey, ctx.api.authorizationHeaderBearer + ctx.apiKey)
            .header(ctx.api.deviceInfoKey, ctx.api.deviceInfo)
            .header(ctx.api.clientInformationKey, APILog.clientInformationValue.toString())
            .url(url)

        requestBuilder.get()
        val request = requestBuilder.build()
        val response = APIRequest().newCall(request)
        val responseString: String = ctx.api.getResponseFromHttpURLConnection(response?.body()?.byteStream())
        APILog().sendRequest(request, null, APILog.APILogType.DEBUG)
        APILog().sendResponse(responseString, response?.code())

        return Pair(responseString, response?.code())
    }
}
