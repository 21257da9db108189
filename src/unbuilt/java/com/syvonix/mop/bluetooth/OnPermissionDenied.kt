/*
 * Reports a denied BLUETOOTH_CONNECT request as a failure of the handler's apiName, ignoring which
 * permissions were listed; nothing is sent when callback is null.
 */
package com.syvonix.mop.bluetooth

internal class OnPermissionDenied(private val handler: ConnectPermissionHandler) {
    fun onDenied(permissions: Array<out String>) {
        handler.callback?.onFail(
            com.syvonix.lib.applet.api.apiFail(
                handler.apiName,
                "bluetooth_connect permission fail"
            )
        )
    }
}
