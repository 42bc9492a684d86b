/*
 * Holds the mutable state of one verification flow: credentials, user details, the chosen document
 * and the captured document entries in apiDocData. Entries are split by their isMainDoc flag into
 * a main document and additional ones. The id and remove helpers act on either group, and the two
 * existence checks confirm that the expected image files are on disk.
 */
package com.velvefen.passbase_sdk.data

import com.velvefen.passbase_sdk.model.APICompleteVerificationData
import com.velvefen.passbase_sdk.model.Document
import com.velvefen.passbase_sdk.model.Features
import com.velvefen.passbase_sdk.model.isNeedBack
import java.io.File

internal data class APIData(
    var apiKey: String = "",
    var email: String = "",
    var isPrefillEmail: Boolean = false,
    var country: String = "",
    var identityAccessToken: String? = null,
    var identityAccessKey: String? = null,
    var sessionId: String = "",
    var zoomFacemapId: String = "",
    var selectedDoc: Document? = null,
    var features: Features = Features(false, false),
    var apiDocData: MutableList<APICompleteVerificationData> = mutableListOf(),
    var consentTimestamp: String? = null,
    var organization: String? = null
) {
    /**
     * Checks additional (non-main) entries: one image is expected when isNeedBack is false for the
     * id, and more than one when it is true, with every listed file present. The flag is
     * reassigned for each entry that matches a branch, so the result comes from the last such
     * entry. An empty list gives false.
     */
    fun isAddDocExist(): Boolean {
        var isExists = false
        if (apiDocData.isNotEmpty()) {
            apiDocData.forEach { apiDocData ->
                if (!documents.isNeedBack(apiDocData.id) && apiDocData.imageData.size == 1 && !apiDocData.isMainDoc
                ) {
                    isExists = true
                    if (!File(apiDocData.imageData.first().path).exists()) {
                        isExists = false
                    }
                } else if (documents.isNeedBack(apiDocData.id)
                    && apiDocData.imageData.size > 1
                    && !apiDocData.isMainDoc
                ) {
                    isExists = true
                    apiDocData.imageData.forEach { image ->
                        if (!File(image.path).exists()) {
                            isExists = false
                        }
                    }
                }
            }
        }
        return isExists
    }

    /**
     * Applies the same per-entry test as isAddDocExist to main and additional entries alike, but
     * only when the first entry has at least one image; a first entry with no images yields false
     * even if later entries are complete.
     */
    fun isDocsExists(): Boolean {
        var isExists = false
        if (apiDocData.isNotEmpty()) {
            if (apiDocData.first().imageData.isNotEmpty()) {
                apiDocData.forEach { apiDocData ->
                    if (documents.isNeedBack(apiDocData.id) && apiDocData.imageData.size > 1
                    ) {
                        isExists = true
                        apiDocData.imageData.forEach { image ->
                            if (!File(image.path).exists()) {
                                isExists = false
                            }
                        }
                    } else if (!documents.isNeedBack(apiDocData.id) && apiDocData.imageData.size == 1
                    ) {
                        isExists = true
                        if (!File(apiDocData.imageData.first().path).exists()) {
                            isExists = false
                        }
                    }
                }
            }
        }
        return isExists
    }

    fun getMainDocId(): String? {
        return apiDocData.find { it.isMainDoc }?.id
    }

    fun getAddDocId(): String? {
        return apiDocData.find { !it.isMainDoc }?.id
    }

    fun removeMainDocs() {
        apiDocData.removeAll { it.isMainDoc }
    }

    fun removeAddDocs() {
        apiDocData.removeAll { !it.isMainDoc }
    }

    /**
     * Only these four fields are printed; tokens, session id and document data are left out.
     */
    override fun toString(): String {
        return "apikey $apiKey| email $email| country $country| identityAccessKey $identityAccessKey"
    }
}
