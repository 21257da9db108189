/*
 * Runnable wrapper that runs a ConnectDeviceAction when it is posted or executed.
 */
package com.syvonix.mop.bluetooth

internal class ConnectDeviceTask(
    private val action: ConnectDeviceAction
) : Runnable {
    override fun run() {
        action.invoke()
    }
}
