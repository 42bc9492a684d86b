/*
 * Screen contract that adds a way to prefill the email field.
 */
package com.velvefen.passbase_sdk.ui.email_screen

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface EmailView : PassbaseDefaultView {
    fun setEmail(email: String)
}
