/*
 * Posts the verification session id as multipart form data to the challenges start endpoint with
 * bearer, device and client headers. It then reads the reply as a string, logs the request and
 * response, and returns the body paired with the HTTP code. newCall hands back a finished
 * response, so this blocks the calling thread.
 */
package com.velvefen.passbase_sdk.data

import okhttp3.MultipartBody
import okhttp3.Request

internal fun API.startChallengeAsyncResult(
    sessionId: String,
    api: String
): Pair<String?, Int?> {
    val url = API.HOST + "/challenges/start"
    val body: MultipartBody.Builder = MultipartBody.Builder().setType(MultipartBody.FORM)
    val bodyForLog = LinkedHashMap<String?, Any?>()

    body.addFormDataPart("verification_session_id", sessionId)

    val requestBuilder: Request.Builder = Request.Builder()
        .header(authorizationHeaderKey, authorizationHeaderBearer + api)
        .header(deviceInfoKey, deviceInfo)
        .header(clientInformationKey, APILog.clientInformationValue.toString())
        .url(url)
        .post(body.build())

    val request: Request = requestBuilder.build()
    val responseClient = APIRequest().newCall(request)

    val inputStream = responseClient?.body()?.byteStream()
    val responseASString = getResponseFromHttpURLConnection(inputStream)

    APILog().sendRequest(request, bodyForLog, APILog.APILogType.DEBUG)
    APILog().sendResponse(responseASString, responseClient?.code())

    // The code is null when newCall yields no response.
    return Pair(responseASString, responseClient?.code())
}
