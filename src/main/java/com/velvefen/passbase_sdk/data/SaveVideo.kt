package com.velvefen.passbase_sdk.data

import java.io.File
import kotlin.Pair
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

    // Records only field names and short values for the debug log. The video itself is logged by
    // file name alone.
    val requests = LinkedHashMap<String, String>()
    val url = "https://api.velvefen.com/verification/v2/users"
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
    // The file is read when the body is written, so it must still exist until the call sends it.
    val postBody = RequestBody.create(mediaType, videoFile)

    body.addFormDataPart("verification_session_id", sessionId)
    body.addFormDataPart("email", email)
    body.addFormDataPart("face_video", videoFile.name, postBody)
    // The same markers string is sent and logged, keeping the log in step with the request.
    body.addFormDataPart("face_video_markers", APILog.videoTimestampJson.toString())


    requests["verification_session_id"] = sessionId
    requests["email"] = email
    requests["face_video"] = videoFile.name
    requests["face_video_markers"] = APILog.videoTimestampJson.toString()

    val request: Request = builder
            .post(body.build())
            .build()

    val payload = APIRequest().newCall(request)
    val responseString = api.getResponseFromHttpURLConnection(payload?.body()?.byteStream())
    APILog().sendRequest(request, requests, APILog.APILogType.DEBUG)
    APILog().sendResponse(responseString, payload?.code())
    // The code is null when newCall yields no payload.
    return Pair(responseString, payload?.code())
}
