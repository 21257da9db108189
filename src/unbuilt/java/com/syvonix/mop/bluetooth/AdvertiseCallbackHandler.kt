/*
 * Receives the asynchronous result of startAdvertising and forwards it to the originating task's
 * callback. A failure is logged with the system error code and reported with no payload. Success
 * is reported with an empty JSON object.
 */
package com.syvonix.mop.bluetooth

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.util.Log

import org.json.JSONObject

internal class AdvertiseCallbackHandler(
    private val task: StartAdvertisingTask
) : AdvertiseCallback() {
    override fun onStartFailure(errorCode: Int) {
        super.onStartFailure(errorCode)
        Log.e("BluetoothPlugin", "startBlePeripheralAdvertising failed:$errorCode")
        task.callback.onFail()
    }

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        super.onStartSuccess(settingsInEffect)
        Log.d("BluetoothPlugin", "startBlePeripheralAdvertising success")
        task.callback.onSuccess(JSONObject())
    }
}
