/*
 * Wraps the verification server's HTTP endpoints in callback-style methods. Every entry method
 * first checks that the API key is not blank; if it is, the method calls the ResponseLambda at
 * once with (null, false, null) and sends nothing. Otherwise it launches a coroutine on
 * Dispatchers.Main and either performs the call itself or hands off to a private suspend helper.
 * Requests are built with OkHttp using the header fields below. Response bodies are read to text
 * by getResponseFromHttpURLConnection, logged through APILog, and judged successful by
 * APIRequest.isHttpCodeOk on the status code.
 */
package com.velvefen.passbase_sdk.data

import com.velvefen.passbase_sdk.PassbaseSDK
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.SDKSource
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import okhttp3.Request

class API {
    internal val deviceInfoKey = "User-Agent"
    internal val authorizationHeaderKey = "X-API-KEY"
    internal val authorizationHeaderBearer = ""
    internal val sdkVersionHeaderKey = "sdk-version"
    /**
     * Evaluated once when the API instance is constructed, so a change to PassbaseSDK.source
     * afterwards does not reach this header on an existing instance.
     */
    internal val sdkVersionHeaderValue = "${SDKSource.getName(PassbaseSDK.source)} ${SDK_VERSION_NAME}"
    /**
     * Sent under deviceInfoKey, so it replaces the default User-Agent on every request built here.
     */
    internal val deviceInfo = "passbase-sdk-android@${SDK_VERSION_NAME}"

    internal val clientInformationKey = "X-CLIENT-INFORMATION"

    companion object {
        /**
         * The system property sdk.api.host, read on every use, points the SDK at another server.
         */
        val HOST: String
            get() = System.getProperty("sdk.api.host", "https://api.velvefen.com/verification/v2")
    }

    // firstSettings
    fun getFirstSettings(api: String, result: ResponseLambda) {
        // A blank key calls back synchronously on the caller's thread, before any coroutine is
        // started.
        if (api.isBlank())
            result.sender(null, false, null)
        else {
            // The outer launch runs on Main, while GlobalScope.async without a dispatcher runs on
            // Dispatchers.Default, so the blocking network call stays off the main thread and the
            // callback resumes on Main after await.
            GlobalScope.launch(Dispatchers.Main) {
                val firstSettingsResult = GlobalScope.async {
                    val url = "$HOST/settings"
                    val request = Request.Builder()
                        .header(sdkVersionHeaderKey, sdkVersionHeaderValue)
                        .header(authorizationHeaderKey, authorizationHeaderBearer + api)
                        .header(deviceInfoKey, deviceInfo)
                        .url(url)
                        .get()
                    val call = request.build()
                    val response = APIRequest().newCall(call)

                    // If newCall returns null, the stream is null, the body becomes "" and the
                    // code is null, and that pair still goes to the callback.
                    val inputStream = response?.body()?.byteStream()
                    val result = getResponseFromHttpURLConnection(inputStream)
                    APILog().sendRequest(call, null, APILog.APILogType.DEBUG)
                    APILog().sendResponse(result, response?.code())
                    return@async result to response?.code()
                }

                firstSettingsResult.await().let {
                    // Unlike saveVideoCoroutine, the status code is not passed through here; the
                    // third argument is always null.
                    result.sender(it.first, APIRequest.isHttpCodeOk(it.second), null)
                }
            }
        }
    }

    // saveUser
    fun saveUser(api: String, email: String, facemapId: String, data: String, zoomSessionId: String, consentTimestamp: String?, result: ResponseLambda) {
        if (api.isBlank())
            result.sender(null, false, null)
        else {
            GlobalScope.launch(Dispatchers.Main) {
                saveUserCoroutine(api, consentTimestamp, email, facemapId, zoomSessionId, data, result)
            }
        }
    }

    fun saveVideo(api: String, email: String, sessionId: String, videoFile: File?, result: ResponseLambda) {
        // Beyond the key, this also requires a non-blank email and a file that exists on disk at
        // call time.
        if (api.isBlank() || email.isBlank() || videoFile == null || !videoFile.exists())
            result.sender(null, false, null)
        else {
            videoFile.let {
                GlobalScope.launch(Dispatchers.Main) {
                    saveVideoCoroutine(api, it, sessionId, email, result)
                }
            }
        }
    }

    // postUser
    fun postUser(api: String, email: String, consentTimestamp: String?, result: ResponseLambda) {
        if (api.isBlank())
            result.sender(null, false, null)
        else {
            GlobalScope.launch(Dispatchers.Main) {
                postUserCoroutine(api, email, consentTimestamp, result)
            }
        }
    }

    // getUser
    fun getUser(api: String, email: String, result: ResponseLambda) {
        val emailInUTF = try {
            URLEncoder.encode(email, Charsets.UTF_8.toString())
        } catch (e: Exception) {
            APILog().sendMessage("API.getUser error in URLEncoder.encode $email", APILog.APILogType.ERROR)
            null
        }
        if (api.isBlank() || email.isBlank() || emailInUTF == null)
            result.sender(null, false, null)
        else {
            GlobalScope.launch(Dispatchers.Main) {
                getUserCoroutine(emailInUTF, api, result)
            }
        }
    }

    // completeVerification
    internal fun completeVerification(
        api: String,
        email: String?,
        identityAccessKey: String?,
        country: String?,
        imageData: List<APICompleteVerificationData>,
        result: ResponseLambda
    ) {
        if (api.isBlank())
            result.sender(null, false, null)
        else {
            GlobalScope.launch(Dispatchers.Main) {
                val completeVerificationResult = GlobalScope.async {
                    val url = "$HOST/identities"
                    val request = Request.Builder()
                        .header(sdkVersionHeaderKey, sdkVersionHeaderValue)
                        .header(authorizationHeaderKey, authorizationHeaderBearer + api)
                        .header(deviceInfoKey, deviceInfo)
                        .header(clientInformationKey, APILog.clientInformationValue.toString())
                        .url(url)

                    // Replaced by the mapper's log map, which is passed to APILog in place of the
                    // multipart body.
                    var requestBodyForLog: Map<String, Any?> = mutableMapOf()
                    var requestBody = MultipartBody.Builder()

                    requestBody.setType(MultipartBody.FORM)

                    APIMapper().mapCompleteVerification(email, identityAccessKey, country, imageData).let {
                        requestBodyForLog = it.second
                        // Each mapped triple gives the field name and a value. When the third
                        // element is present, it is used as the part body and the second element
                        // becomes the filename; otherwise the second element is sent as a plain
                        // form value.
                        it.first.forEachIndexed { _, data ->
                            data.third?.let { requestBody.addFormDataPart(data.first, data.second, it) } ?: run { requestBody.addFormDataPart(data.first, data.second) }
                        }

                    }

                    // The multipart body is always built, but when email, identityAccessKey and
                    // country are all null, no request is sent. The pair (null, null) then reaches
                    // the callback as data null and isHttpCodeOk(null).
                    return@async requestBody.build().let { postData ->
                        if (email == null && identityAccessKey == null && country == null) {
                            null to null
                        } else {

                            // Attaching the body makes the method POST; it must happen before
                            // request.build(), so that the built call carries it.
                            request.post(postData)
                            val call = request.build()
                            val response = APIRequest().newCall(call)

                            val inputStream = response?.body()?.byteStream()
                            val result = getResponseFromHttpURLConnection(inputStream)
                            // The request is logged only after the response has been read, so the
                            // request and response logs appear one after the other.
                            APILog().sendRequest(call, requestBodyForLog, APILog.APILogType.DEBUG)
                            APILog().sendResponse(result, response?.code())
                            return@let result to response?.code()
                        }


                    }
                }

                completeVerificationResult.await().let {
                    result.sender(it.first, APIRequest.isHttpCodeOk(it.second), null)
                }
            }
        }
    }

    // getIdentities
    fun getIdentities(api: String, email: String, identityAccessToken: String?, result: ResponseLambda) {
        // An empty email is rejected here before the coroutine starts; identityAccessToken may be
        // null and is passed on as is.
        if (api.isBlank() || email.isBlank())
            result.sender(null, false, null)
        else {
            GlobalScope.launch(Dispatchers.Main) {
                getIdentitiesCoroutine(email, identityAccessToken, api, result)
            }
        }
    }

    /**
     * Only the key is checked; sessionId is forwarded even when blank.
     */
    fun startChallenge(api: String, sessionId: String, result: ResponseLambda) {
        if (api.isBlank())
            result.sender(null, false, null)
        else {
            GlobalScope.launch(Dispatchers.Main) {
                startChallengeCoroutine(sessionId, api, result)
            }
        }
    }

    fun nextChallenge(api: String, challengeId: String, result: ResponseLambda) {
        if (api.isBlank())
            result.sender(null, false, null)
        else {
            GlobalScope.launch(Dispatchers.Main) {
                nextChallengeCoroutine(challengeId, api, result)
            }
        }
    }
    // functions

    private suspend fun saveUserCoroutine(api: String, consentTimestamp: String?, email: String, facemapId: String, zoomSessionId: String, data: String, result: ResponseLambda) =
        saveUser(this, api, consentTimestamp, email, facemapId, zoomSessionId, data, result)

    private suspend fun saveVideoCoroutine(api: String, videoFile: File, sessionId: String, email: String, result: ResponseLambda) {
        // saveVideoRequest yields a (body, code) pair and is awaited off the main thread. The
        // callback then receives the raw code as its third argument as well as the success flag.
        val response = GlobalScope.async { saveVideoRequest(this@API, api, sessionId, email, videoFile) }.await()
        result.sender(response.first, APIRequest.isHttpCodeOk(response.second), response.second)
    }

    private suspend fun postUserCoroutine(api: String, email: String, consentTimestamp: String?, result: ResponseLambda) =
        postUser(this, api, email, consentTimestamp, result)

    private suspend fun getUserCoroutine(emailInUTF: String, api: String, result: ResponseLambda) =
        GetUserCoroutine(this, emailInUTF, api, result).execute()

    private suspend fun getIdentitiesCoroutine(email: String, identityAccessToken: String?, api: String, result: ResponseLambda) =
        GetIdentitiesCoroutine(this, email, identityAccessToken, api, result).execute()

    private suspend fun nextChallengeCoroutine(challengeId: String, api: String, result: ResponseLambda) =
        NextChallengeCoroutine(this, challengeId, api, result).execute()

    /**
     * Returns "" both for a null stream and for any read failure, so callers cannot tell an empty
     * body from an error by the text alone.
     */
    internal fun getResponseFromHttpURLConnection(inStream: InputStream?): String {
        if (inStream == null) return ""
        try {
            val reader = BufferedReader(InputStreamReader(inStream))
            val stringBuilder = StringBuilder()
            // readLine strips line terminators, so the lines are joined without separators. For
            // example, a body "a\nb" becomes "ab".
            var line: String? = reader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = reader.readLine()
            }
            reader.close()
            return stringBuilder.toString()
        } catch (e: Exception) {
            APILog().sendMessage("API method getResponseFromHttpURLConnection ${e.message}", APILog.APILogType.ERROR)
            return ""
        } finally {
            // Runs on success and on failure alike. On success the reader has already closed the
            // stream through its close chain, so this is a second close.
            inStream.close()
        }
    }

    /**
     * The callback receives the response text (or null), a success flag, and an optional HTTP
     * status code. Only saveVideo fills in the code.
     */
    class ResponseLambda(val sender: (data: String?, success: Boolean, code: Int?) -> Unit)

}
