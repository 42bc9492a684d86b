package com.velvefen.passbase_sdk.data

import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Uploads the video in the background and reports the result through [API.ResponseLambda.sender].
 */
@OptIn(DelicateCoroutinesApi::class)
internal fun API.saveVideo(
    api: String,
    videoFile: File,
    sessionId: String,
    email: String,
    result: API.ResponseLambda
) {
    // The outer coroutine runs on Main so the callback lands on the main thread, while async
    // without a dispatcher runs the blocking upload on Dispatchers.Default.
    GlobalScope.launch(Dispatchers.Main) {
        val asyncResult = GlobalScope.async {
            saveVideoAsyncResult(api, videoFile, sessionId, email)
        }.await()
        result.sender(asyncResult.first, APIRequest.isHttpCodeOk(asyncResult.second), asyncResult.second)
    }
}

private fun API.saveVideoAsyncResult(
    api: String,
    videoFile: File,
    sessionId: String,
    email: String
): Pair<String?, Int?> {
    val url = "https://api.velvefen.com/verification/v2/identities/attributes/videos"

    val videoMediaType = "video/mp4".toMediaTypeOrNull()

    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("content", "content", videoFile.asRequestBody(videoMediaType))
        .addFormDataPart("verification_session_id", sessionId)

    // unique_id is sent only when an email is given, but the log map below always records it, even
    // when empty.
    if (email.isNotEmpty()) {
        body.addFormDataPart("unique_id", email)
    }

    // The log map leaves out the video part, so the file contents are never logged.
    val bodyForLog = linkedMapOf<String, Any>(
        "verification_session_id" to sessionId,
        "unique_id" to email
    )

    val request = Request.Builder()
        .url(url)
        .header(authorizationHeaderKey, authorizationHeaderBearer + api)
        .header(deviceInfoKey, deviceInfo)
        .header(clientInformationKey, APILog.clientInformationValue.toString())
        .post(body.build())
        .build()

    val responseFromRequest = APIRequest().newCall(request)
    // With no response, both the body stream and the status code are null, and the null code is
    // passed on to the caller.
    val responseAsString = getResponseFromHttpURLConnection(responseFromRequest?.body?.byteStream())

    // Logging happens only after the call has finished, so it adds to the upload's delay.
    APILog().sendRequest(request, bodyForLog, APILog.APILogType.DEBUG)
    APILog().sendResponse(responseAsString, responseFromRequest?.code)

    return Pair(responseAsString, responseFromRequest?.code)
}
