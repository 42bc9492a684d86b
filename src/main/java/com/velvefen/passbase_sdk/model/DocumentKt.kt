package com.velvefen.passbase_sdk.model

import android.content.Context
import com.velvefen.passbase_sdk.extension.toLowerCaseDefault

/**
 * Compares ids after toLowerCaseDefault on both sides. A null id or an unknown id gives false.
 */
internal fun Array<Document>.isNeedBack(id: String?): Boolean {
    return firstOrNull {
        it.id.toLowerCaseDefault() == id?.toLowerCaseDefault()
    }?.isNeedBackSide ?: false
}

/**
 * Returns null for a null id or when no document matches.
 */
internal fun Array<Document>.getName(context: Context, id: String?): String? {
    return firstOrNull {
        it.id.toLowerCaseDefault() == id?.toLowerCaseDefault()
    }?.name(context)
}
