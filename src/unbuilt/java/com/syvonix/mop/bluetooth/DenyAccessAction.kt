/*
 * Takes no arguments and fails callback with BluetoothPlugin.unauthorized() whenever invoked.
 */
package com.syvonix.mop.bluetooth

import com.syvonix.lib.applet.interfaces.ICallback

internal class DenyAccessAction(
    private val callback: ICallback
) : () -> Unit {
    override fun invoke() {
        callback.onFail(BluetoothPlugin.unauthorized().toResult())
    }
}
