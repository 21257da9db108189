/*
 * Turns a boolean permission result into either onGranted(true) or an unavailable-error failure
 * sent to the optional callback.
 */
package com.syvonix.mop.bluetooth

import com.syvonix.lib.applet.interfaces.ICallback

internal class PermissionResultHandler(
    private val onGranted: (Boolean) -> Unit,
    private val callback: ICallback?
) {
    fun onResult(result: Boolean) {
        if (result) {
            onGranted.invoke(true)
        } else {
            callback?.onFail(BluetoothPlugin.unavailableError().toJson())
        }
    }
}
