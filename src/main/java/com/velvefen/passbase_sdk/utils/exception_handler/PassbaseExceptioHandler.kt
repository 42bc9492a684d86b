package com.velvefen.passbase_sdk.utils.exception_handler

import com.velvefen.passbase_sdk.data.APILog

/**
 * Logs an uncaught exception before handing it on to the handler that was installed before this
 * one. release puts that handler back.
 */
class PassbaseExceptioHandler private constructor() : IPassbaseExceptionHandler, Thread.UncaughtExceptionHandler {
    private val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        APILog().sendMessage("Uncaught exception ${throwable.stackTraceToString()}", APILog.APILogType.ERROR)
        previous?.uncaughtException(thread, throwable)
    }

    override fun release() {
        if (Thread.getDefaultUncaughtExceptionHandler() === this) Thread.setDefaultUncaughtExceptionHandler(previous)
    }

    companion object {
        fun create(): IPassbaseExceptionHandler =
            PassbaseExceptioHandler().also { Thread.setDefaultUncaughtExceptionHandler(it) }
    }
}
