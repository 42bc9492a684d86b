package com.velvefen.passbase_sdk.model

/**
 * This class is used when sending completely verified scan data.
 *
 *
 * id app specific user identifier i.e. "d8e8fca2dc0f896fd7cb4cb0031ba249"
 *
 *
 * imageData list of APIImageData objects
 *
 *
 * ocrData string with ocr data
 *
 *
 * isMainDoc flag with info about if the document scan is main document, if not, is then additional document i.e. billing document
 *
 */
internal data class APICompleteVerificationData(
    var id: String,
    var imageData: MutableList<APIImageData> = mutableListOf(),
    var ocrData: String = "",
    var isMainDoc: Boolean
) {

    /**
     * Each imageData entry is printed through APIImageData.toString, so the whole list and the
     * full ocrData text end up in the string.
     */
    override fun toString(): String {
        return "id: $id, imageData: $imageData, ocrData: $ocrData, isMainDoc: $isMainDoc"
    }
}
