/*
 * Uploads identity-document pictures, with optional microblink JSON, to the backend as one
 * multipart form and reports the outcome through completionHandler. sendMicroblData builds the
 * text fields and inputParams, then runs three steps in a chain: save the front image, save the
 * back image, then upload. Each image step rotates, scales and writes a PNG on a coroutine,
 * appends a file entry to inputParams and then calls the next step. SendTask posts the form on a
 * background thread and logs size and timing metrics read from companion fields that all instances
 * share.
 */
package com.velvefen.passbase_sdk.microblink

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.AsyncTask
import com.velvefen.passbase_sdk.API
import com.velvefen.passbase_sdk.scaleDown
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class MicroblAPI(
    private val context: Context?,
    private val apiKey: String,
    private val authKey: String,
    private val mainMicroblJson: String?,
    private val mainFrontImg: Bitmap?,
    private val mainBackImg: Bitmap?,
    private val docType: String?,
    private val isAdditionalDocument: Boolean,
    private val completionHandler: (String?, String?) -> Unit
) {

    /**
     * Describes one file part; side is appended to the type value, so "front" gives
     * "authentication_document_picture_front" for a main document.
     */
    class InputDocs (
        var fieldName: String = "",
        var fileName: String = "",
        var fileType: String = "",
        var filePath: String = "",
        var side: String = "",
    )

    /**
     * Holds everything SendTask needs for one upload. mainDoc grows as each image step finishes,
     * so it must be complete before execute is called.
     */
    class InputParams (
        var url: String,
        var params: Array<Pair<String, String>>,
        val isAdditionalDocument: Boolean,
        var mainDoc: Array<InputDocs> = arrayOf(),
        val onResult: (String?, String?) -> Unit,
        var onRedirect: (String) -> Unit
    )

    /**
     * Assigned in sendMicroblData before the image steps run, because those steps append to
     * mainDoc. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var inputParams: InputParams

    companion object {
        /**
         * These are shared by every instance and read by SendTask for the upload metrics. The back
         * size is reset at each upload, so a front-only upload reports no back sizes.
         */
        var frontSizeCompressed: Double = 0.0
        var backSizeCompressed: Double = 0.0
        var frontSizeOriginal: Double = 0.0
        var backSizeOriginal: Double = 0.0
    }

    /**
     * Only the first InputParams passed to execute is used.
     */
    class SendTask : AsyncTask<InputParams, Void, Void>() {
        override fun doInBackground(vararg params: InputParams?): Void? {
            val startUploadTime = System.currentTimeMillis()

            try {
                // A new client is built for each upload, with 60-second connect, read and write
                // limits.
                val client = OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build()

                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)

                API.log(params[0]!!.url)
                for (it in params[0]!!.params) {
                    API.log(it.first)
                    requestBody.addFormDataPart(it.first, it.second)
                }

                for (it in params[0]!!.mainDoc) {
                    val picType = if (params[0]!!.isAdditionalDocument) "additional" else "authentication"
                    // The type field is added just before its file part, so each document_files
                    // entry gets its type followed by its file.
                    requestBody.addFormDataPart("documents[][document_files][][document_file_type]", "${picType}_document_picture_${it.side}")
                    val mediaType = MediaType.parse(it.fileType)
                    requestBody.addFormDataPart(it.fieldName, it.fileName, RequestBody.create(mediaType, File(it.filePath)))
                }

                val request = Request.Builder()
                    .url(params[0]!!.url)
                    .post(requestBody.build())
                    .build()

                val response: Response = client.newCall(request).execute()

                val responseString = StringBuffer()
                // Lines are joined with no separators, so a multi-line body arrives as one line.
                BufferedReader(InputStreamReader(response.body()?.byteStream())).use { br ->
                    var inputLine: String? = br.readLine()
                    while (inputLine != null) {
                        responseString.append(inputLine)
                        inputLine = br.readLine()
                    }
                }

                API.log("RESPONSE CODE 244 " + response.code())
                API.log("RESPONSE MSG " + response.message())
                API.log("RESPONSE : $responseString")

                // Only 200 counts as success. Any other status, and an exception, reports "error".
                if (response.code() == 200) {
                    params[0]!!.onResult(responseString.toString(), null)
                } else {
                    params[0]!!.onResult(null, "error")

                    val picType = if (params[0]!!.isAdditionalDocument) "additional" else "authentication"
                    API.logError(
                        "upload_${picType}_document_picture",
                        API.LogErrorType.ERROR,
                        responseString.toString()
                    )
                }

                val endUploadTime = System.currentTimeMillis()
                val json = JSONObject()
                // Back sizes are sent only when a back image was saved during this call, because
                // sendMicroblData resets backSizeCompressed to 0.0.
                if (backSizeCompressed != 0.0) {
                    // Rounds to two decimals: for example, 1.23456 becomes rint(123.456) = 123,
                    // then 1.23.
                    json.put("back_size_compressed", Math.rint(backSizeCompressed * 100) / 100)
                    json.put("back_size_original", Math.rint(backSizeOriginal * 100) / 100)
                }
                json.put("front_size_compressed", Math.rint(frontSizeCompressed * 100) / 100)
                json.put("front_size_original", Math.rint(frontSizeOriginal * 100) / 100)
                // Elapsed time in seconds; for example, 2500 ms gives 2.5.
                val time = (endUploadTime - startUploadTime) / 1000F
                json.put("uploading_time", time)

                API.logError("picture_uploaded", API.LogErrorType.INFO, json.toString())
            } catch (e: Exception) {
                // Any exception from building, sending or reading the request lands here, and the
                // caller gets "error" with no metrics logged.
                API.log("API: (API:1340) ${e.message} ${params[0]!!.url}")

                params[0]!!.onResult(null, "error")
            }
            return null
        }
    }

    /**
     * Entry point. It builds the text fields, then chains front save, back save and upload, so the
     * upload starts only after both files are written.
     */
    internal fun sendMicroblData() {
        val url = API.DYNAMIC_HOST +"/authentications/resource_files"
        var params = arrayOf(
            Pair("api_key", this.apiKey),
            Pair("key", this.authKey)
        )

        if (mainMicroblJson != null) {
            // The microblink field is sent only when JSON was supplied.
            params += Pair("documents[][microblink_data]", mainMicroblJson)
        }

        // A null docType is sent as an empty string, so the type field is always present.
        params += Pair("documents[][type]", docType ?: "")

        inputParams = InputParams(
            url = url,
            params = params,
            isAdditionalDocument = isAdditionalDocument,
            onResult = { responseStr, error ->
                completionHandler(responseStr, error)
            },
            onRedirect = {}
        )

        // When invoked, this replaces the URL and starts a new upload with the same fields and
        // files.
        inputParams.onRedirect = { url ->
            inputParams.url = url
            SendTask().execute(inputParams)
        }

        // Clears any back size left by an earlier upload, so a front-only upload logs no back
        // sizes.
        backSizeCompressed = 0.0
        addMainFrontImg {
            addMainBackImg {
                send()
            }
        }


    }

    /**
     * With no front image, onDone(null) runs at once and no front part is added.
     */
    private fun addMainFrontImg(onDone: (String?) -> Unit) {
        mainFrontImg?.let { btm ->
            API.log("ADD addFrontImg")
            val photoNameFront = "photo_front.png"
            saveBtm(btm, photoNameFront) { path, sizeBeforeCompress, sizeAfterCompress ->
                frontSizeCompressed = sizeAfterCompress
                frontSizeOriginal = sizeBeforeCompress
                val inputDocs = InputDocs(
                    fieldName = "documents[][document_files][][media_file]",
                    fileName = photoNameFront,
                    fileType = "image/png",
                    filePath = path,
                    side = "front",
                )
                // Array += builds a new array and stores it back into mainDoc.
                inputParams.mainDoc += inputDocs
                onDone(path)
            }
        } ?: onDone(null)
    }

    private fun addMainBackImg(onDone: (String?) -> Unit) {
        mainBackImg?.let { btm ->
            API.log("ADD addBackImg")
            val photoNameBack = "photo_back.png"
            saveBtm(btm, photoNameBack) { path, sizeBeforeCompress, sizeAfterCompress ->
                backSizeCompressed = sizeAfterCompress
                backSizeOriginal = sizeBeforeCompress

                val inputDocs = InputDocs(
                    fieldName = "documents[][document_files][][media_file]",
                    fileName = photoNameBack,
                    fileType = "image/png",
                    filePath = path,
                    side = "back"
                )
                inputParams.mainDoc += inputDocs
                onDone(path)
            }
        } ?: onDone(null)
    }

    private fun saveBtm(btm: Bitmap, name: String, onDone: (String, Double, Double) -> Unit) {
        // Measures the in-memory pixel size in millions of bytes, not the file size. For example,
        // 4000×3000 ARGB_8888 is 48,000,000 bytes, which gives 48.0.
        val sizeBefore = (btm.byteCount) / 1000000.0
        var sizeAfter = 0.0

        GlobalScope.launch {
            val file = File(context?.filesDir, name)
            val photoPath = file.absolutePath
            // The file name is fixed per side, so each call overwrites the file from the last
            // upload.
            val os = FileOutputStream(photoPath)

            // A failure here (e.g. out of memory) closes the file and reports an upload error.
            try {
                // Rotate by 90 degrees, scale down, then store as PNG
                val matrix = Matrix().apply {
                    postRotate(90F)
                }

                // A 90-degree rotation swaps width and height in the result.
                val outBitmap = Bitmap.createBitmap(btm, 0, 0, btm.width, btm.height, matrix, false)

                // If scaleDown returns null, nothing is written, sizeAfter stays 0.0, and onDone
                // still runs with the path.
                val bitmap = outBitmap.scaleDown(1500.0f)
                if (bitmap != null) {
                    sizeAfter = (bitmap.byteCount) / 1000000.0
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)
                }
            } catch (e: Throwable) {
                // Returning here skips onDone, so the chain stops and no upload is sent for this
                // call.
                return@launch completionHandler(null, "error")
            } finally {
                os.close()
            }
            // Runs after the stream is closed, so the next step sees a finished file.
            onDone(photoPath, sizeBefore, sizeAfter)
        }
    }

    private fun send() {
        // A new AsyncTask instance is needed for each execute, because an AsyncTask can run only
        // once.
        SendTask().execute(inputParams)
    }

}
