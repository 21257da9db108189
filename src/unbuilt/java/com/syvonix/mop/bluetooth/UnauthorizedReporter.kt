/*
 * Callable that takes the denied permissions and passes them unchanged, along with callback and
 * deviceId, to the library's unauthorized function.
 */
package com.syvonix.mop.bluetooth

import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class UnauthorizedReporter(
    private val callback: ICallback,
    private val deviceId: String
) : (Array<String>) -> Unit {
    override fun invoke(permissions: Array<String>) {
        reportUnauthorized(permissions)
    }

    private fun reportUnauthorized(permissions: Array<String>) {
        unauthorized(
            callback,
            deviceId,
            permissions
        )
    }
}
