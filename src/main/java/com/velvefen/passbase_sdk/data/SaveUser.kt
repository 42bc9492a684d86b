/*
 * Uploads a user's face-scan results to the users endpoint as one multipart form. The form holds
 * an optional consent timestamp, the email, the facemap and session ids, and the audit-trail data
 * as a file part. As in postUser, the work runs in a GlobalScope async block. Its Pair of body
 * text and status code is awaited and forwarded to the result callback's sender.
 */
package com.velvefen.passbase_sdk.data

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

@Suppress("EXPERIMENTAL_API_USAGE")
internal suspend fun saveUser(
    api: API,
    apiKey: String,
    consentTimestamp: String?,
    email: String,
    facemapId: String,
    zoomSessionId: String,
    data: String,
    result: API.ResponseLambda
) {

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
        // apply returns the builder itself, so formBody stays a MultipartBody.Builder that can
        // still take parts further down.
        val formBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            if (!consentTimestamp.isNullOrBlank()) addFormDataPart(
                "user_consent_timestamp",
                consentTimestamp
            )
            addFormDataPart("email", email)
            addFormDataPart("facemap_id", facemapId)
            addFormDataPart("zoom_session_id", zoomSessionId)
        }

        // requests mirrors the form fields in insertion order for logging only; the audit-trail
        // data is never added to it, so the debug log leaves that payload out.
        if (!consentTimestamp.isNullOrBlank()) requests["user_consent_timestamp"] = consentTimestamp
        requests["email"] = email
        requests["facemap_id"] = facemapId
        requests["zoom_session_id"] = zoomSessionId

        val mediaType =
                MediaType.parse("form-data")
        val auditTrailBody = RequestBody.create(
                mediaType, data
        )
        // Appended after the ids, so it is the last part in the form; giving it the filename
        // zoom_audit_trail makes it a file part rather than a plain field.
        formBody.addFormDataPart("face_images", "zoom_audit_trail", auditTrailBody)

        val request: Request = builder
                .post(formBody.build())
                .build()

        val payload = APIRequest().newCall(request)
        val responseString = api.getResponseFromHttpURLConnection(payload?.body()?.byteStream())
        APILog().sendRequest(request, requests, APILog.APILogType.DEBUG)
        APILog().sendResponse(responseString, payload?.code())
        return@async Pair(responseString, payload?.code())
    }

    // Suspends until the request has finished; the pair is then unpacked into body, OK flag and
    // code for the callback.
    val response: Pair<String?, Int?> = responseDeferred.await()
    result.sender.invoke(
            response.first,
            APIRequest.isHttpCodeOk(response.second),
            response.second
    )


}
