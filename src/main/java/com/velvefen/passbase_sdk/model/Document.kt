package com.velvefen.passbase_sdk.model

import android.content.Context
import androidx.annotation.StringRes

/**
 *
 * Represents one document
 *
 *
 * [id] document backend id
 *
 *
 * [iconResDropdown] dropdown icon res id
 *
 *
 * [iconResDropdownDark] dark variant of dropdown icon res id
 *
 *
 * [isNeedBackSide] define if document has back side or not
 *
 *
 * [stringRes] document translation string res id
 *
 *
 * [isMainDoc] define if it is main document or an additional document
 *
 */
internal class Document(
    val id: String,
    val iconResDropdown: Int,
    val iconResDropdownDark: Int,
    val isNeedBackSide: Boolean,
    val isBigCornerMode: Boolean,
    @StringRes val stringRes: Int,
    val isMainDoc: Boolean,
    var isAvailable: Boolean = true

) {
    /**
     * Looks up stringRes on every call, so the name follows the locale of the given context.
     */
    fun name(context: Context): String = context.getString(stringRes)
}
