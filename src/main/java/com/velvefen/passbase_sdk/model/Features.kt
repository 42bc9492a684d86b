/*
 * Holds two mutable boolean flags, liveness and facematch, with data-class equality, copy and
 * toString.
 */
package com.velvefen.passbase_sdk.model

internal data class Features(
    var liveness: Boolean,
    var facematch: Boolean
)
