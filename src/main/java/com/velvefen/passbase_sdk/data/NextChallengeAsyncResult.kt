/*
 * Posts the challenge id from NextChallengeCoroutine as a multipart form to the next-challenge
 * endpoint, reads the reply into a string, logs the request and response, and returns the body
 * with the status code, which is null when newCall gives no response.
 */
package com.velvefen.passbase_sdk.data

import okhttp3.MultipartBody
import okhttp3.Request

internal class NextChallengeAsyncResult(
    private val ctx: NextChallengeCoroutine
) {

    suspend fun execute(): Pair<String, Int?> {

        val url = API.HOST + "/challenges/next"

        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        val requestBodyListForLog: MutableMap<String, String?> = mutableMapOf()
        requestBody.addFormDataPart("challenge_id", ctx.challengeId)
        requestBodyListForLog["challenge_id"] = ctx.challengeId

        // Unlike the other requests, no SDK version header is set here; only authorization, device
        // info and client information go out.
        val requestBuilder: Request.Builder = Request.Builder()
            .header(ctx.api.authorizationHeaderKey, ctx.api.authorizationHeaderBearer + ctx.apiKey)
            .header(ctx.api.deviceInfoKey, ctx.api.deviceInfo)
            .header(ctx.api.clientInformationKey, APILog.clientInformationValue.toString())
            .url(url)

        requestBuilder.post(requestBody.build())

        val request = requestBuilder.build()
        val response = APIRequest().newCall(request)
        val responseString: String = ctx.api.getResponseFromHttpURLConnection(response?.body()?.byteStream())
        APILog().sendRequest(request, requestBodyListForLog, APILog.APILogType.DEBUG)
        APILog().sendResponse(responseString, response?.code())

        return Pair(responseString, response?.code())
    }
}
