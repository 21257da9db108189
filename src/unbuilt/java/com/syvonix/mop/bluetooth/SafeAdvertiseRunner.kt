/*
 * Runs a StartAdvertisingTask and turns any exception it throws synchronously into a failure on
 * the given callback.
 */
package com.syvonix.mop.bluetooth

import android.util.Log

import com.syvonix.lib.applet.interfaces.ICallback

internal class SafeAdvertiseRunner(
    private val task: StartAdvertisingTask,
    private val callback: ICallback
) {
    operator fun invoke() {
        try {
            task.invoke()
        } catch (e: Exception) {
            Log.e("BluetoothPlugin", "invoke", e)
            // IllegalArgumentException, which includes NumberFormatException from bad hex and
            // malformed UUID errors, maps to invalid-param; JSONException and all others map to
            // system error.
            if (e is IllegalArgumentException) {
                callback.onFail(BluetoothPlugin.invalidParamError().toJson())
            } else {
                callback.onFail(BluetoothPlugin.systemError().toJson())
            }
        }
    }
}
