/*
 * Starts BLE peripheral advertising from a JSON request. It reads the power level, connectable
 * flag, device name, service UUIDs and manufacturer data from params, then builds
 * AdvertiseSettings and AdvertiseData and starts the adapter's advertiser. The outcome arrives
 * later through AdvertiseCallbackHandler, which reports to this task's callback property.
 * Exceptions thrown while parsing or starting propagate to the caller, such as
 * SafeAdvertiseRunner.
 */
package com.syvonix.mop.bluetooth

import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.os.ParcelUuid
import android.util.Base64
import android.util.Log

import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

internal class StartAdvertisingTask(
    private val plugin: BluetoothPlugin,
    private val params: JSONObject,
    val callback: ICallback
) {
    operator fun invoke() {
        val powerLevel = params.optString("powerLevel", "medium")
        // getJSONObject throws JSONException when advertiseRequest is absent, unlike the opt reads
        // around it, which fall back to defaults.
        val advertiseRequest = params.getJSONObject("advertiseRequest")
        val connectable = advertiseRequest.optBoolean("connectable", true)
        val deviceName = advertiseRequest.optString("deviceName")
        val serviceUUIDs = advertiseRequest.optJSONArray("serviceUuids")?.let { array ->
            (0 until array.length()).map { index -> array.getString(index) }
        }
        val manufacturerData = advertiseRequest.optJSONArray("manufacturerData")?.let { array ->
            (0 until array.length()).map { index -> array.getJSONObject(index) }
        }

        BluetoothPlugin.getBluetoothAdapter(plugin).bluetoothLeAdvertiser.also { advertiser ->
            if (deviceName != null && deviceName.isNotEmpty()) {
                // setIncludeDeviceName below broadcasts the adapter's own name, so the name is
                // changed on the adapter itself, not per advertisement.
                BluetoothPlugin.getBluetoothAdapter(plugin).name = deviceName
            }
            // This local shadows the callback property; the handler still reports through
            // task.callback, which is the property.
            val callback = AdvertiseCallbackHandler(this)
            // One powerLevel string picks both settings: "high" gives low-latency mode with high
            // TX power, and any unknown value gets the same balanced/medium pair as "medium".
            val setting =
                AdvertiseSettings.Builder()
                    .setConnectable(connectable)
                    .setAdvertiseMode(
                        when (powerLevel) {
                            "low" -> AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
                            "medium" -> AdvertiseSettings.ADVERTISE_MODE_BALANCED
                            "high" -> AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                            else -> AdvertiseSettings.ADVERTISE_MODE_BALANCED
                        }
                    ).setTxPowerLevel(
                        when (powerLevel) {
                            "low" -> AdvertiseSettings.ADVERTISE_TX_POWER_LOW
                            "medium" -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                            "high" -> AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
                            else -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                        }
                    ).build()

            val data = AdvertiseData.Builder().apply {
                if (deviceName != null && deviceName.isNotEmpty()) {
                    setIncludeDeviceName(true)
                }
                // Each UUID passes through BluetoothUuidFormatter.format before parsing;
                // ParcelUuid.fromString throws IllegalArgumentException on a malformed result.
                serviceUUIDs?.forEach { uuid ->
                    addServiceUuid(
                        ParcelUuid.fromString(
                            BluetoothUuidFormatter.format(
                                uuid
                            )
                        )
                    )
                }
                manufacturerData?.forEach {
                    val manufacturerId = it.getString("manufacturerId")
                    val manufacturerSpecificData = it.getString("manufacturerSpecificData")
                    // manufacturerId is read as hex with an optional 0x prefix, so "0x004C"
                    // becomes 76, and bad text throws NumberFormatException. The payload is
                    // decoded as Base64 with default flags.
                    addManufacturerData(
                        manufacturerId.removePrefix("0x").toInt(16),
                        Base64.decode(manufacturerSpecificData, Base64.DEFAULT)
                    )
                }
            }.build()

            advertiser!!.startAdvertising(setting, data, callback)
            // The callback is added to the plugin's list only after startAdvertising returns
            // without throwing.
            BluetoothPlugin.getAdvertiseCallbacks(plugin).add(callback)

            Log.d("BluetoothPlugin", "startBlePeripheralAdvertising:$advertiseRequest")
        }
    }
}
