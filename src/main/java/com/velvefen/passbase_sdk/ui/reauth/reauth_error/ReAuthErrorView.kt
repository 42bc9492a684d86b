/*
 * A public view contract that adds no members to PassbaseDefaultView.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_error

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface ReAuthErrorView : PassbaseDefaultView
