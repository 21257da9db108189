/*
 * Marks the connect permission granted on the handler's plugin, then runs the handler's onGranted
 * action.
 */
package com.syvonix.mop.bluetooth

internal class OnPermissionGranted(private val handler: ConnectPermissionHandler) {
    operator fun invoke() {
        BluetoothPlugin.setConnectPermissionGranted(handler.plugin, true)
        handler.onGranted()
    }
}
