/*
 * Insurance-card screen contract, adding nothing to PassbaseDefaultView's members.
 */
package com.velvefen.passbase_sdk.ui.insurance_card_scan

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface InsuranceCardView: PassbaseDefaultView {
}
