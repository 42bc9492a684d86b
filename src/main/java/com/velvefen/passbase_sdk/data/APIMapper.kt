/*
 * Builds the multipart form for completing a verification, paired with a string map of the same
 * fields for logging. Optional user fields are added only when non-null. Then each document entry
 * with a non-empty id contributes its type, its raw OCR data and one page block per image file.
 */
package com.velvefen.passbase_sdk.data

import com.velvefen.passbase_sdk.extension.Multipart
import com.velvefen.passbase_sdk.extension.add
import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File

internal class APIMapper {

    fun mapCompleteVerification(
        email: String?,
        identityAccessKey: String?,
        country: String?,
        imageData: List<APICompleteVerificationData>
    ): Pair<List<Multipart>, Map<String, String>> {
        val logMap: MutableMap<String, String> = mutableMapOf()
        val mList: MutableList<Multipart> = mutableListOf()
        email?.let {
            mList.add("user_email", it)
            logMap["user_email"] = it
        }
        identityAccessKey?.let {
            mList.add("identity_access_key", it)
            logMap["identity_access_key"] = it
        }
        country?.let {
            mList.add("country", it)
            logMap["country"] = it
        }
        // The repeated bracketed keys carry no index, so each resource's type, raw data and files
        // are appended consecutively in list order.
        imageData.forEachIndexed { _, data ->
            if (data.id.isNotEmpty()) {
                mList.add("resources[][type]", data.id)
                mList.add("resources[][resource_raw_data]", data.ocrData)
                data.imageData.forEachIndexed { index, image ->
                    if (image.path.isNotEmpty()) {
                        val requestBody =
                            RequestBody.create(MediaType.parse(image.contentType), File(image.path))
                        // Pages are numbered from 1 by image position, and skipped empty paths
                        // still use up a number: images with paths "" and "b.jpg" send page "2".
                        mList.add("resources[][resource_files][][page]", (index + 1).toString())
                        mList.add(
                            "resources[][resource_files][][type]",
                            "document_image"
                        )
                        mList.add("resources[][resource_files][][file]", image.name, requestBody)
                        // Log keys take the image index as a suffix, so a later entry's pages
                        // overwrite an earlier entry's log values at the same index.
                        logMap["resources[][resource_files][][page]_" + index] =
                            (index + 1).toString()
                        logMap["resources[][resource_files][][type]_" + index] =
                            "document_image"
                        logMap["resources[][resource_files][][file]_" + index] = image.name
                    }
                }
                logMap["resources[][type]"] = data.id
            }
        }
        return Pair(mList, logMap)
    }
}
