package com.velvefen.passbase_sdk.model

/**
 * Represents challenge frame sample parameters
 *
 *
 * distance distance parameter
 *
 *
 * timeout timeout parameter
 *
 *
 * validationDuration validation duration parameter
 *
 */
internal data class ChallengeParameters(
    var distance: String?,
    var timeout: Int?,
    var validationDuration: Double?
) {
    override fun toString(): String {
        return "distance:$distance timeout:$timeout validationDuration:$validationDuration"
    }

    /**
     * Checks only that all three fields are set. A zero timeout or an empty distance still counts
     * as valid.
     */
    fun isValid(): Boolean {
        return distance != null && timeout != null && validationDuration != null
    }
}
