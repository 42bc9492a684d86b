/*
 * Builds analytics and debug log events for the verification SDK and posts them as JSON to an HTTP
 * log intake; the sendMessage path can also append them to a local file log. Each event is
 * assembled from buildLogUrl, which sets the status, service and environment tags, and
 * buildBaseLogParams, which gathers session, project and device fields. sendLog then adds the
 * shared client information and enqueues an asynchronous POST. The companion object holds state
 * shared by every instance: session and screen start times, the current step and resource type,
 * and project fields. logStartScreen must be called on each step change so the previous step's
 * leave event and duration get sent.
 */
package com.velvefen.passbase_sdk.data

import android.os.Build
import com.velvefen.passbase_sdk.PassbaseSDK
import com.velvefen.passbase_sdk.extension.toFormatDate
import com.velvefen.passbase_sdk.model.GetChallengeResponse
import com.velvefen.passbase_sdk.model.SDKSource
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.Okio
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances hold no state of their own, so any instance reads and changes the same companion
 * fields.
 */
class APILog {

    companion object {
        const val TAG = "APILog"
        const val TAG_INFO = "TAG_INFO"

        /**
         * Built once, when the class is first initialized, and attached to every event by sendLog,
         * so a later change to PassbaseSDK.source or the version is not reflected. A null name
         * from SDKSource.getName throws at that point because of the non-null assertion.
         */
        val clientInformationValue = JSONObject().apply {
            put("useragent", "passbase-sdk-android@$SDK_VERSION_NAME")
            put(
                "passbase_sdk", JSONObject().apply {
                    put("version", SDK_VERSION_NAME)
                    put("library", SDKSource.getName(PassbaseSDK.source)!!.lowercase(Locale.getDefault()))
                }
            )
            put(
                "useragent_details", JSONObject().apply {
                    put("browser", JSONObject().apply {
                        // org.json drops a key put with a null value, so the browser object is
                        // sent empty.
                        put("family", null)
                        put("version", null)
                    })
                    put("device", JSONObject().apply {
                        put("brand", Build.MANUFACTURER)
                        put("category", "Mobile")
                        put("family", Build.BRAND)
                        put("model", Build.MODEL)
                    })
                    put("os", JSONObject().apply {
                        put("family", "Android")
                        put("version", Build.VERSION.SDK_INT)
                    })
                }
            )
        }

        /**
         * Epoch milliseconds set by logSessionStart and reset to 0 on cancel or completion.
         */
        var startSessionTime = 0L
        var startScreenTime = 0L
        /**
         * Holds the converted step name, not the raw screen name; empty means no step has been
         * entered yet.
         */
        var startScreenName = ""
        /**
         * Resource type of the current step after convertResourceName, or null when the step has
         * none.
         */
        var screenRes: String? = null
        var projectId: String? = null
        var slug: String? = null
        var environment: String? = null
        var features: JSONObject? = null
        /**
         * Only initialized here; nothing in this class reads or changes it.
         */
        var videoTimestampJson = JSONArray()
    }

    enum class APILogType {
        DEBUG, INFO, WARNING, ERROR
    }

    /**
     * Logs the request line, host and headers as one message, then the multipart fields as a
     * separate event when multipartBody is non-null.
     */
    fun sendRequest(
        request: Request,
        multipartBody: Map<*, *>? = null,
        type: APILogType
    ) {
        var message = "REQUEST:\n"
        message += "https://${request.url().host()}${request.url().uri().path}\n\n" +
                "${request.method()}: ${request.url().uri().path}\n\n" +
                "HOST:${request.url().host()}\n"
        // Header values come from toMultimap, so each one prints as a list such as [a, b].
        request.headers().toMultimap().forEach {
            // Credential headers are masked before the text reaches both the remote log and the
            // file log.
            val value = if (isCredentialHeader(it.key)) "[redacted]" else it.value.toString()
            message += "${it.key}: $value\n"
        }

        sendMessage(message, type, enableCache = true)
        multipartBody?.also { sendParams(request, it, type) }
    }

    /**
     * Matches the four header names case-insensitively, so "authorization" is masked too.
     */
    private fun isCredentialHeader(name: String): Boolean {
        return name.equals("Authorization", ignoreCase = true) ||
                name.equals("Proxy-Authorization", ignoreCase = true) ||
                name.equals("Cookie", ignoreCase = true) ||
                name.equals("Set-Cookie", ignoreCase = true)
    }

    private fun sendParams(request: Request, multipartBody: Map<*, *>, type: APILogType) {
        val result = JSONObject()
        // Keys are stringified; values are stored as given, so their JSON form depends on what
        // org.json makes of each type.
        multipartBody.forEach { param ->
            result.put(param.key.toString(), param.value)
        }

        val message = "[PARAMS] ${request.method()} ${request.url().uri().path}"
        sendMessage(message, type, result, enableCache = true)
    }

    /**
     * Any code other than 200, including null, counts as an error and the body is also copied into
     * an [ERROR] part.
     */
    fun sendResponse(response: String, code: Int?) {
        var error: String? = null
        if (code != 200) {
            error = response
        }
        var message = "RESPONSE:\n"
        if (error != null)
            message += "[ERROR]: $error"
        message += "[CODE]: $code\n" + "[DATA]: $response"
        sendMessage(message, APILogType.DEBUG, enableCache = true)
    }

    /**
     * Reports how long the current step has been open, in seconds as a float: a step started 4500
     * ms ago gives 4.5. Nothing is sent until a step is recorded with a nonzero start time, and
     * the screen state is left unchanged.
     */
    fun startTimeForActivity(screenTag: String) {
        if (startScreenName.isNotEmpty() && startScreenTime != 0L) {
            val endTimerForActivityLong = System.currentTimeMillis()
            val screenTime = (endTimerForActivityLong - startScreenTime) / 1000f

            val json = JSONObject()
            json.put("screen_duration", screenTime)
            json.put("screen", startScreenName)

            sendMessage("screen_duration", APILogType.DEBUG, json)
        }
    }

    /**
     * Overload for events without extra JSON; it passes a typed null so the private String variant
     * is chosen.
     */
    fun sendMessage(
        message: String,
        type: APILogType,
        action: (isSuccessCode: Boolean) -> Unit = {},
        enableCache: Boolean = true
    ) = sendMessage(message, type, null as String?, action, enableCache)

    /**
     * Serializes the extra JSON to a string, which the private overload parses back into a
     * JSONObject.
     */
    fun sendMessage(
        message: String,
        type: APILogType,
        addJson: JSONObject? = null,
        action: (isSuccessCode: Boolean) -> Unit = {},
        enableCache: Boolean = true
    ) = sendMessage(message, type, addJson?.toString(), action, enableCache)

    /**
     * Writes to the file log first when enableCache is set, then sends the remote event; action
     * receives the outcome of the HTTP call.
     */
    private fun sendMessage(
        message: String,
        type: APILogType,
        addJson: String? = null,
        action: (isSuccessCode: Boolean) -> Unit,
        enableCache: Boolean = true
    ) {
        if (enableCache) addToFileLog(message)

        val url = buildLogUrl(type)
        val params = buildBaseLogParams()
        params.put("message", message)
        // An empty or null string adds no "json" field; a non-empty string that is not a JSON
        // object makes the JSONObject constructor throw.
        if (!addJson.isNullOrEmpty())
            params.put("json", JSONObject(addJson))

        sendLog(url, params, action)
    }

    /**
     * Example: WARNING with source FLUTTER and no environment gives status=warning,
     * service=Flutter and ddtags=env:sandbox.
     */
    private fun buildLogUrl(type: APILogType): String {
        val logType = when (type) {
            APILogType.DEBUG -> "debug"
            APILogType.INFO -> "info"
            APILogType.WARNING -> "warning"
            APILogType.ERROR -> "error"
        }
        // The RN and Flutter sources are reported under their own service names; every other
        // value, including unset ones, is reported as "Android".
        val sdkType = when (PassbaseSDK.source) {
            SDKSource.RN -> "RN"
            SDKSource.FLUTTER -> "Flutter"
            else -> "Android"
        }
        // A null environment is tagged as sandbox.
        val env = environment ?: "sandbox"

        // The system property sdk.log.host points the logs at another intake.
        val host = System.getProperty("sdk.log.host", "https://mobile-http-intake.logs.datadoghq.eu")
        return "$host/v1/input/<DATADOG_CLIENT_TOKEN>/?ddsource=Android&service=$sdkType&status=$logType&ddtags=env:$env"
    }

    /**
     * Builds a new object per event with the current time and locale. Null fields such as
     * projectId or slug are dropped by org.json, while the access key falls back to an empty
     * string so its keys are always present.
     */
    private fun buildBaseLogParams(): JSONObject {
        return JSONObject().apply {
            this.put("sdk_version", SDK_VERSION_NAME)
            this.put("verification_session_id", apiData.sessionId)
            this.put("project_id", projectId)
            this.put("project_public_api_key", apiData.apiKey)
            this.put("organization_id", apiData.organization)
            this.put("event_timestamp", System.currentTimeMillis())
            this.put("os", "${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})")
            this.put("device", Build.MANUFACTURER)
            this.put("model", Build.MODEL)
            this.put("bundle", PassbaseSDK.bundleName)
            this.put("identity_access_key", apiData.identityAccessKey ?: "")
            this.put("auth_key ", apiData.identityAccessKey ?: "")
            this.put("language", Locale.getDefault().language)
            this.put("country", Locale.getDefault().country)
            this.put("slug", slug)
            if (features != null) this.put("features", features)
        }
    }

    /**
     * Adds client information to params in place, then posts asynchronously with a new
     * OkHttpClient for each call. The callback runs on OkHttp's threads, not on the caller's.
     */
    private fun sendLog(
        url: String,
        params: JSONObject,
        resultCallback: (isSuccessCode: Boolean) -> Unit = {}
    ) {
        val mediaType = MediaType.parse("application/json; charset=utf-8")

        params.put("client_information", clientInformationValue)

        val requestBody = RequestBody.create(mediaType, params.toString())

        // The progress listener is empty, so the wrapper only passes the body through.
        val progressRequestBody = ProgressRequestBody(requestBody,
            object : ProgressRequestBody.Listener {
                override fun onUploadProgressChanged(bytesWritten: Long, totalBytes: Long) {
                }
            })

        val request = Request.Builder()
            .header("Content-Type", "application/json")
            .url(url)
            .post(progressRequestBody)
            .build()

        val client = OkHttpClient()
        client.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    resultCallback.invoke(false)
                }

                // Any HTTP response, whatever its status code, reports true; only a transport
                // failure reports false. Closing the response frees its connection.
                override fun onResponse(call: Call, response: Response) {
                    response.close()
                    resultCallback.invoke(true)
                }
            })
    }

    /**
     * Maps internal step names to the names used in logs. Several steps share one name:
     * insurance_card_scan, Microbl, address_verification and liveness_check all become
     * resource_explanation, and unknown steps pass through unchanged.
     */
    private fun convertStep(step: String): String {
        return when (step) {
            "insurance_card_scan",
            "Microbl",
            "address_verification",
            "liveness_check" -> "resource_explanation"

            "liveness_check_reauth" -> "resource_choice"

            "finish" -> "finish"
            "email" -> "email"
            "error" -> "error"
            "start" -> "start"
            "terms" -> "consent"
            "country" -> "country_selection"
            "identity_document_check" -> "resource_choice"
            "animation" -> "initial"
            "uploading" -> "summary"
            "close_confirmation" -> "close"
            else -> step
        }
    }

    /**
     * Turns upper-case resource names into camel case; unknown names and null are returned as
     * given.
     */
    private fun convertResourceName(rawName: String?): String? {
        return when (rawName) {
            "NATIONAL_ID_CARD" -> "nationalIDCard"
            "HEALTH_INSURANCE_CARD" -> "healthInsuranceCard"
            "DRIVERS_LICENSE" -> "driversLicense"
            "PROOF_OF_ADDRESS" -> "proofOfAddress"
            "PASSPORT" -> "passport"
            else -> rawName
        }
    }

    /**
     * Prefixes each line with a formatted time and the session id; the line is dropped silently
     * when no context is available.
     */
    fun addToFileLog(message: String) {
        val timestamp = System.currentTimeMillis().toFormatDate()
        val log = "$timestamp ${apiData.sessionId} $message"

        if (router.getContext != null)
            LocalDB(router.getContext!!).addToFileForLog(log)
    }

    /**
     * Request body wrapper that reports the number of bytes written to the listener.
     */
    class ProgressRequestBody(
        private val requestBody: RequestBody,
        private val listener: Listener
    ) : RequestBody() {

        override fun contentType(): MediaType? = requestBody.contentType()

        override fun contentLength(): Long = requestBody.contentLength()

        /**
         * Streams the wrapped body through a counting stream; the flush pushes bytes still held in
         * the Okio buffer into the counter before writeTo returns.
         */
        override fun writeTo(sink: BufferedSink) {
            val progressStream = ProgressStream(sink.outputStream(), contentLength())
            val progressSink = Okio.buffer(Okio.sink(progressStream))
            requestBody.writeTo(progressSink)
            progressSink.flush()
        }

        /**
         * Counts bytes as they pass to the underlying stream and reports the running total against
         * the wrapped body's length.
         */
        private inner class ProgressStream(
            private val stream: OutputStream,
            private val totalBytes: Long
        ) : OutputStream() {
            private var bytesSent = 0L

            override fun write(b: ByteArray, off: Int, len: Int) {
                stream.write(b, off, len)
                // Adds len when it is smaller than the array, otherwise the full array size; with
                // off 0 and len equal to the array size both give the same count.
                bytesSent += if (len < b.size) len.toLong() else b.size.toLong()
                listener.onUploadProgressChanged(bytesSent, totalBytes)
            }

            override fun write(b: Int) {
                stream.write(b)
                bytesSent += 1L
                listener.onUploadProgressChanged(bytesSent, totalBytes)
            }
        }

        interface Listener {
            fun onUploadProgressChanged(bytesWritten: Long, totalBytes: Long)
        }
    }

    private fun devLog(url: String, params: JSONObject) {
    }

    /**
     * Starts the session clock that logSessionCompleted later subtracts from.
     */
    fun logSessionStart() {
        startSessionTime = System.currentTimeMillis()

        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "Verification flow starts"
        params.put("message", message)
        devLog(url, params)
        sendLog(url, params)
    }

    /**
     * Reports the step the user was on when cancelling and stops the session clock.
     */
    fun logSessionCancelled() {
        startSessionTime = 0L
        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "Verification flow cancelled"
        params.put("step", startScreenName)
        params.put("message", message)
        devLog(url, params)
        sendLog(url, params)
    }

    /**
     * Duration is measured from startSessionTime, so it is meaningful only after logSessionStart;
     * the clock is then reset to 0.
     */
    fun logSessionCompleted() {
        val duration = System.currentTimeMillis() - startSessionTime
        startSessionTime = 0L
        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "Verification flow completed"
        params.put("duration", duration) //ms
        params.put("message", message)
        devLog(url, params)
        sendLog(url, params)
    }

    /**
     * Ignores repeated calls for the same converted step: if the current step is consent, a call
     * with "terms" returns at once, as does moving between two screens that both map to
     * resource_explanation. Otherwise it closes the previous step before recording and reporting
     * the new one.
     */
    fun logStartScreen(screenName: String, resourceNameRaw: String? = null) {
        if (convertStep(screenName) == startScreenName) return

        // Runs before the fields are overwritten so the leave event carries the old step, start
        // time and resource type.
        if (startScreenName.isNotEmpty()) logFinishScreen()

        startScreenTime = System.currentTimeMillis()
        startScreenName = convertStep(screenName)
        screenRes = convertResourceName(resourceNameRaw)

        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "User enters step: $startScreenName"
        params.put("step", startScreenName)
        screenRes?.let { params.put("resource_type", it) }
        params.put("message", message)
        devLog(url, params)
        sendLog(url, params)
    }

    /**
     * Duration in milliseconds comes from startScreenTime, set when this step was entered.
     */
    private fun logFinishScreen() {
        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "User leaves step: $startScreenName"
        val duration = System.currentTimeMillis() - startScreenTime
        params.put("step", startScreenName)
        params.put("duration", duration) //ms
        screenRes?.let { params.put("resource_type", it) }
        params.put("message", message)
        devLog(url, params)
        sendLog(url, params)
    }

    fun logStartManualSelfieRecord(retryCount: Int) {
        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "Manual selfie video recording starts"
        params.put("retry_count", retryCount)
        params.put("message", message)
        devLog(url, params)
        sendLog(url, params)
    }

    fun logStopManualSelfieRecord(retryCount: Int, duration: Long) {
        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "Manual selfie video recording ends"
        params.put("retry_count", retryCount)
        params.put("duration", duration)
        params.put("message", message)
        devLog(url, params)
        sendLog(url, params)
    }

    /**
     * A failed upload is tagged as a warning instead of info; the raw server response goes into
     * "result".
     */
    fun logManualSelfieUploaded(
        success: Boolean,
        rawResponse: String,
        retryCount: Int,
        duration: Long,
        fileSizeKB: Int,
    ) {
        val url = when (success) {
            true -> buildLogUrl(APILogType.INFO)
            false -> buildLogUrl(APILogType.WARNING)
        }
        val params = buildBaseLogParams()
        val message = "Selfie video uploaded"
        params.put("duration", duration)
        params.put("retry_count", retryCount)
        params.put("result", rawResponse)
        params.put("success", success)
        params.put("file_size", fileSizeKB) //kb
        params.put("message", message)
        devLog(url, params)
        sendLog(url, params)
    }

    /**
     * Always tagged as info whatever success holds; the outcome is carried only in the "success"
     * field.
     */
    fun logZoomUploadingTime(
        success: Boolean,
        rawResponse: String,
        retryCount: Int,
        duration: Long,
        fileSizeKB: Int,
    ) {
        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "Selfie images uploaded"
        params.put("duration", duration)
        params.put("retry_count", retryCount)
        params.put("result", rawResponse)
        params.put("success", success)
        params.put("file_size", fileSizeKB) //kb
        params.put("message", message)
        devLog(url, params)
        sendLog(url, params)
    }

    /**
     * Sizes are in kilobytes as passed in; the count is the number of files uploaded.
     */
    fun logFinalResourceUploading(
        success: Boolean,
        rawResponse: String,
        retryCount: Int,
        duration: Long,
        filesSizeKB: Int,
        filesCount: Int
    ) {
        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "Resources uploaded"
        params.put("duration", duration)
        params.put("retry_count", retryCount)
        params.put("result", rawResponse)
        params.put("success", success)
        params.put("resources_size", filesSizeKB) //kb
        params.put("resources_number", filesCount)
        params.put("message", message)
        devLog(url, params)
        sendLog(url, params)
    }

    /**
     * Duration runs from the caller's start timestamp to now, in milliseconds.
     */
    internal fun logChallengeDuration(startTimeStamp: Long, challenge: GetChallengeResponse) {
        val duration = System.currentTimeMillis() - startTimeStamp

        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "Challenge passed"
        params.put("duration", duration) //ms
        params.put("challenge_type", challenge.type)

        // Missing challenge parameters give null values, which org.json drops, so the object can
        // be sent empty.
        val challengeParameters = JSONObject().apply {
            put("distance", challenge.parameters?.distance)
            put("timeout", challenge.parameters?.timeout)
            put("validation_duration", challenge.parameters?.validationDuration)
        }

        params.put("challenge_parameters", challengeParameters)
        params.put("reason", message)
        params.put("message", "Challenge passed")
        devLog(url, params)
        sendLog(url, params)
    }

    /**
     * Sent as info with the reason naming the per-challenge timeout, while the message is shared
     * with logTotalChallengeTimeout.
     */
    internal fun logChallengeTimeout(challenge: GetChallengeResponse) {
        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "challenge timeout exceeded"
        params.put("challenge_type", challenge.type)

        val challengeParameters = JSONObject().apply {
            put("distance", challenge.parameters?.distance)
            put("timeout", challenge.parameters?.timeout)
            put("validation_duration", challenge.parameters?.validationDuration)
        }

        params.put("challenge_parameters", challengeParameters)
        params.put("reason", message)
        params.put("message", "Active liveness timed out")
        devLog(url, params)
        sendLog(url, params)
    }

    /**
     * Same event as logChallengeTimeout except the reason, which marks that the overall recording
     * time ran out.
     */
    internal fun logTotalChallengeTimeout(challenge: GetChallengeResponse) {
        val url = buildLogUrl(APILogType.INFO)
        val params = buildBaseLogParams()
        val message = "total recording duration exceeded"
        params.put("challenge_type", challenge.type)

        val challengeParameters = JSONObject().apply {
            put("distance", challenge.parameters?.distance)
            put("timeout", challenge.parameters?.timeout)
            put("validation_duration", challenge.parameters?.validationDuration)
        }

        params.put("challenge_parameters", challengeParameters)
        params.put("reason", message)
        params.put("message", "Active liveness timed out")
        devLog(url, params)
        sendLog(url, params)
    }
}
