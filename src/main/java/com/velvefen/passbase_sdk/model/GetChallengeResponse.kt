/*
 * Holds a challenge's id, type and parameters, each nullable and mutable.
 */
package com.velvefen.passbase_sdk.model

internal data class GetChallengeResponse(
    var id: String?,
    var type: String?,
    var parameters: ChallengeParameters?
)
