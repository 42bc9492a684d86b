/*
 * View contract that adds prefilling of the email field.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_email

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface ReAuthEmailView : PassbaseDefaultView {
    fun setEmail(email: String)
}
