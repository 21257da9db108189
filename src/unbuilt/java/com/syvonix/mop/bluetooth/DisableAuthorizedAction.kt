/*
 * No-argument action that forwards callback and deviceId to the library's disableAuthorized
 * function when invoked.
 */
package com.syvonix.mop.bluetooth

import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class DisableAuthorizedAction(
    private val callback: ICallback,
    private val deviceId: String
) : () -> Unit {
    override fun invoke() {
        disableAuthorized(
            callback,
            deviceId
        )
    }
}
