/*
 * Lets whoever installed an uncaught-exception handler remove it again.
 */
package com.velvefen.passbase_sdk.utils.exception_handler

interface IPassbaseExceptionHandler {
    fun release()
}
