package com.velvefen.passbase_sdk.ui.identity_document_check

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

internal interface IdentityDocumentView : PassbaseDefaultView {
    /**
     * Lists the main documents the step accepts, one row each.
     */
    fun setDocList()
}
