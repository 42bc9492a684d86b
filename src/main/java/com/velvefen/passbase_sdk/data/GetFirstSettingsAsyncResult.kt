/*
 * Fetches the settings with a blocking GET to API.HOST + "/settings", sending the SDK version, the
 * bearer key and the device info as headers. It logs the request and the response, then returns
 * the body text together with the HTTP status.
 */
package com.velvefen.passbase_sdk.data

import okhttp3.Request

internal class GetFirstSettingsAsyncResult(
    private val ctx: GetFirstSettingsCoroutine
) {

    /**
     * The status in the pair is null when newCall returns no response.
     */
    fun execute(): Pair<String, Int?> {
        val request = Request.Builder()
            .header(ctx.api.sdkVersionHeaderKey, ctx.api.sdkVersionHeaderValue)
            .header(ctx.api.authorizationHeaderKey, ctx.api.authorizationHeaderBearer + ctx.apiKey)
            .header(ctx.api.deviceInfoKey, ctx.api.deviceInfo)
            .url(API.HOST + "/settings")
            .get()
            .build()
        val response = APIRequest().newCall(request)
        val responseString: String = ctx.api.getResponseFromHttpURLConnection(response?.body()?.byteStream())
        APILog().sendRequest(request, null, APILog.APILogType.DEBUG)
        APILog().sendResponse(responseString, response?.code())

        return Pair(responseString, response?.code())
    }
}
