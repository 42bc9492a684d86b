/*
 * Sends a multipart POST to the identities endpoint with the email and optional access key from
 * GetIdentitiesCoroutine, whose API headers and key it also reads. It reads the body into a
 * string, logs the request and response, and returns the body with the status code, which is null
 * when newCall yields no response.
 */
package com.velvefen.passbase_sdk.data

import okhttp3.MultipartBody
import okhttp3.Request

internal class GetIdentitiesAsyncResult(
    private val ctx: GetIdentitiesCoroutine
) {

    suspend fun execute(): Pair<String, Int?> {

        val url = API.HOST + "/identities"

        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Logged copy of the form fields; the email is keyed email here, though the form part is
        // user_email.
        val requestBodyListForLog: MutableMap<String, String?> = mutableMapOf()
        requestBody.addFormDataPart("user_email", ctx.email)
        requestBodyListForLog["email"] = ctx.email

        // Without a token the part is left out rather than sent empty.
        ctx.identityAccessToken?.let {
            requestBody.addFormDataPart("identity_access_key", it)
            // The access key is a credential, so only a mask goes into the log
            requestBodyListForLog["identity_access_key"] = "***"
        }

        val requestBuilder: Request.Builder = Request.Builder()
            .header(ctx.api.sdkVersionHeaderKey, ctx.api.sdkVersionHeaderValue)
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
