/*
 * Two verification flows; default() returns SIGNUP and isReAuth() tests for RE_AUTH.
 */
package com.velvefen.passbase_sdk.model

enum class VerificationType {
    RE_AUTH, SIGNUP;

    companion object {
        fun default(): VerificationType {
            return VerificationType.SIGNUP
        }
    }
    fun isReAuth(): Boolean = this == RE_AUTH
}
