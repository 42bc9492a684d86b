/*
 * Runs UI commands at once while active and queues them otherwise; activating drains the queue
 * first-in first-out, and reset discards it.
 */
package com.velvefen.passbase_sdk.ui.base.ui_commander

import java.util.LinkedList

abstract class BaseUICommander : IBaseUICommander {

    val commandList = LinkedList<() -> Unit>()

    var active = false

    override fun activate() {
        // The flag is set before draining, so commands issued during the drain run immediately.
        active = true
        dispatch()
    }

    override fun deactivate() {
        active = false
    }

    override fun process(command: () -> Unit) {
        if (active) command() else commandList.add(command)
    }

    override fun reset() {
        active = false
        commandList.clear()
    }

    private fun dispatch() {
        while (commandList.isNotEmpty())
            commandList.removeFirst().invoke()
    }
}
