/*
 * Contract for deferring UI commands until a view becomes active.
 */
package com.velvefen.passbase_sdk.ui.base.ui_commander

interface IBaseUICommander {

    fun activate()

    fun deactivate()

    fun process(command: () -> Unit)

    fun reset()
}
