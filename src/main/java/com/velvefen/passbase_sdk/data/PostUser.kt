/*
 * Registers a user by posting a multipart form to the users endpoint, carrying the email and, when
 * one is given, a consent timestamp. The request is built and sent inside a GlobalScope async
 * block. The suspending caller waits for that block, then hands the body text, an OK flag and the
 * HTTP code to the result callback.
 */
package com.velvefen.passbase_sdk.data

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.MultipartBody
import okhttp3.Request

internal suspend fun postUser(
    api: API,
    apiKey: String,
    email: String,
    consentTimestamp: String?,
    result: API.ResponseLambda
) {

    // Runs in GlobalScope, so the request is not cancelled along with the caller; postUser itself
    // resumes only once the await below returns.
    val responseDeferred = GlobalScope.async(start = CoroutineStart.DEFAULT) {
        val requests = LinkedHashMap<String, String>()
        val url = API.HOST + "/users"
        val builder =
            Request.Builder()
                .header(api.sdkVersionHeaderKey, api.sdkVersionHeaderValue)
                .header(api.authorizationHeaderKey, api.authorizationHeaderBearer + apiKey)
                .header("Content-Type", "application/octet-stream")
                .header(api.deviceInfoKey, api.deviceInfo)
                .header(
                    api.clientInformationKey,
                    APILog.clientInformationValue.toString()
                )
                .url(url)
        val formBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            addFormDataPart(
                "email",
                email
            )
            // A null, empty or whitespace-only timestamp leaves this part out entirely, and the
            // log map applies the same test so the log matches the body.
            if (!consentTimestamp.isNullOrBlank()) addFormDataPart(
                "user_consent_timestamp",
                consentTimestamp
            )
        }
        requests["email"] = email
        if (!consentTimestamp.isNullOrBlank()) requests["user_consent_timestamp"] = consentTimestamp
        val request: Request = builder
            .post(formBody.build())
            .build()

        val payload = APIRequest().newCall(request)
        // When newCall returns null, both the stream passed here and the logged and returned code
        // are null.
        val responseString = api.getResponseFromHttpURLConnection(payload?.body()?.byteStream())
        APILog().sendRequest(request, requests, APILog.APILogType.DEBUG)
        APILog().sendResponse(responseString, payload?.code())
        return@async Pair(responseString, payload?.code())
    }

    // The callback gets the raw body, isHttpCodeOk's verdict on the code (which may be null) and
    // the code itself.
    val response: Pair<String?, Int?> = responseDeferred.await()
    result.sender.invoke(
        response.first,
        APIRequest.isHttpCodeOk(response.second),
        response.second
    )


}
