/*
 * Holds the captured data for a main and an additional document: an id, front and back bitmaps,
 * and a JSON string for each.
 */
package com.velvefen.passbase_sdk.view.upload_screen

import android.graphics.Bitmap

data class APIData (var mainId: String? = null,
                    var mainFrontBtm: Bitmap? = null,
                    var mainBackBtm: Bitmap? = null,
                    var mainMicroblinkJson: String? = null,
                    var addId: String? = null,
                    var addFrontBtm: Bitmap? = null,
                    var addBackBtm: Bitmap? = null,
                    var addMicroblinkJson: String? = null) {

    /**
     * Reads the email from the apiData in the data package, not from this class.
     */
    fun getEmailData() = com.velvefen.passbase_sdk.data.apiData.email

    /**
     * Resets the package-wide apiData instance, not the receiver. Ids and JSON become empty
     * strings rather than null, and bitmaps become null.
     */
    fun clearData() {
        apiData.mainId = ""
        apiData.mainMicroblinkJson = ""
        apiData.mainFrontBtm = null
        apiData.mainBackBtm = null
        apiData.addId = ""
        apiData.addMicroblinkJson = ""
        apiData.addFrontBtm = null
        apiData.addBackBtm = null
    }
}
