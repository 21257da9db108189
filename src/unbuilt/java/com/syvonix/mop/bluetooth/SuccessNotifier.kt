/*
 * Sends the plugin's OK result as JSON to the callback, doing nothing when it is null.
 */
package com.syvonix.mop.bluetooth

import com.syvonix.lib.applet.interfaces.ICallback

internal class SuccessNotifier(private val callback: ICallback?) {
    operator fun invoke() {
        callback?.onSuccess(BluetoothPlugin.okResult().toJson())
    }
}
