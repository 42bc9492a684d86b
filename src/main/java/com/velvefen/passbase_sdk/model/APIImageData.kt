package com.velvefen.passbase_sdk.model

/**
 * Object represents one image to upload on API
 *
 *
 * path path of image file
 *
 *
 * isBackSide flag with info if this file is front or back
 *
 *
 * name name of image file i.e document-front-0
 *
 *
 * contentType content type of image file i.e. "image/png"
 *
 */
internal data class APIImageData(
    val path: String,
    val isBackSide: Boolean,
    val name: String,
    val contentType: String = "image/png"
) {
    /**
     * Labels isBackSide as "isBack". contentType is "image/png" unless the caller passes another
     * value.
     */
    override fun toString(): String {
        return "path: $path, isBack: $isBackSide, name: $name, contentType: $contentType"
    }
}
