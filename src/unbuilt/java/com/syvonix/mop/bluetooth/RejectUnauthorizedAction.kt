/*
 * Permission-denial handler that ignores which permissions were denied and always fails callback
 * with BluetoothPlugin.unauthorized().
 */
package com.syvonix.mop.bluetooth

import com.syvonix.lib.applet.interfaces.ICallback

internal class RejectUnauthorizedAction(
    private val callback: ICallback
) : (Array<String>) -> Unit {
    override fun invoke(permissions: Array<String>) {
        rejectUnauthorized(permissions)
    }

    private fun rejectUnauthorized(permissions: Array<String>) {
        callback.onFail(BluetoothPlugin.unauthorized().toResult())
    }
}
