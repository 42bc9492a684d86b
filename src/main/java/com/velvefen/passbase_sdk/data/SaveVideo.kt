/*
 * Uploads a recorded face video as a multipart form, in two variants. One request posts to the
 * users endpoint along with the email and the video markers. It returns the body and code straight
 * to its caller once the response is in. The other posts to the video attributes endpoint, running
 * the network call in a GlobalScope async block launched on the main dispatcher. It reports the
 * body, an OK flag and the code through the result callback. Both variants take their header
 * values from API and send their field values to APILog's debug log after reading the response.
 */
package com.velvefen.passbase_sdk.data

import java.io.File
import kotlin.Pair
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

@Suppress("EXPERIMENTAL_API_USAGE")
internal fun saveVideoRequest(
        api: API,
        apiKey: String,
        sessionId: String,
        email: String,
        videoFile: File
): Pair<String, Int?> {

    // Only names and scalar values go into this log map; the video is recorded by its file name,
    // not its bytes.
    val requests = LinkedHashMap<String, String>()
    val url = API.HOST + "/users"
    val builder =
            Request.Builder()
                    .header(api.authorizationHeaderKey, api.authorizationHeaderBearer + apiKey)
                    .header(api.deviceInfoKey, api.deviceInfo)
                    .header(
                            api.clientInformationKey,
                            APILog.clientInformationValue.toString()
                    )
                    .url(url)

    val mediaType = MediaType.parse("video/mp4")

    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
    // The file is wrapped rather than read here, so its contents are streamed when OkHttp writes
    // the request body.
    val postBody = RequestBody.create(mediaType, videoFile)

    body.addFormDataPart("verification_session_id", sessionId)
    body.addFormDataPart("email", email)
    body.addFormDataPart("face_video", videoFile.name, postBody)
    body.addFormDataPart("face_video_markers", APILog.videoTimestampJson.toString())


    requests["verification_session_id"] = sessionId
    requests["email"] = email
    requests["face_video"] = videoFile.name
    requests["face_video_markers"] = APILog.videoTimestampJson.toString()

    val request: Request = builder
            .post(body.build())
            .build()

    // newCall's result is used directly, so this function returns only after the response has
    // arrived.
    val payload = APIRequest().newCall(request)
    val responseString = api.getResponseFromHttpURLConnection(payload?.body()?.byteStream())
    APILog().sendRequest(request, requests, APILog.APILogType.DEBUG)
    APILog().sendResponse(responseString, payload?.code())
    return Pair(responseString, payload?.code())
}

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
    // The outer coroutine runs on the main dispatcher, so the callback below is invoked there. The
    // upload itself runs in an async block that GlobalScope dispatches to Dispatchers.Default.
    GlobalScope.launch(Dispatchers.Main) {
        val asyncResult = GlobalScope.async {
            saveVideoAsyncResult(api, videoFile, sessionId, email)
        }.await()
        result.sender(asyncResult.first, APIRequest.isHttpCodeOk(asyncResult.second), asyncResult.second)
    }
}

/**
 * Builds the request from the receiver's header settings, appending the string api to the bearer
 * prefix as the token.
 */
private fun API.saveVideoAsyncResult(
    api: String,
    videoFile: File,
    sessionId: String,
    email: String
): Pair<String?, Int?> {
    val url = API.HOST + "/identities/attributes/videos"

    val videoMediaType = MediaType.parse("video/mp4")

    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("content", "content", RequestBody.create(videoMediaType, videoFile))
        .addFormDataPart("verification_session_id", sessionId)

    // An empty email leaves unique_id out of the form, yet the log map below still records it, as
    // an empty string in that case.
    if (email.isNotEmpty()) {
        body.addFormDataPart("unique_id", email)
    }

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

    // A null response gives a null code here, which saveVideo then passes to isHttpCodeOk and to
    // the callback.
    val responseFromRequest = APIRequest().newCall(request)
    val responseAsString = getResponseFromHttpURLConnection(responseFromRequest?.body()?.byteStream())

    APILog().sendRequest(request, bodyForLog, APILog.APILogType.DEBUG)
    APILog().sendResponse(responseAsString, responseFromRequest?.code())

    return Pair(responseAsString, responseFromRequest?.code())
}
