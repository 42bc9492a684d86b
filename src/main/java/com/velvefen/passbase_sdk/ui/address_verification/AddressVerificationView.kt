package com.velvefen.passbase_sdk.ui.address_verification

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

/**
 * view (screen) actions interface of Address verification screen
 */
interface AddressVerificationView : PassbaseDefaultView
