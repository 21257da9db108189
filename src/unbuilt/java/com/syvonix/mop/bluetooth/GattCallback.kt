/*
 * Receives GATT events for one connection attempt and turns them into plugin events, callback
 * results and updates to the plugin's shared maps. Connection changes emit
 * onBLEConnectionStateChange, start service discovery on success and cancel the timeout task that
 * ConnectDeviceAction armed. A failed status tears the gatt down and fails callback, while
 * finished service discovery completes it with ok. Characteristic reads and writes report through
 * plugin.readCallback and plugin.writeCallback on the main handler, then post the next queued task
 * 200 ms later.
 */
package com.syvonix.mop.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.util.Base64
import android.util.Log
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class GattCallback(
    private val plugin: BluetoothPlugin,
    private val deviceId: String,
    private val callback: ICallback
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        Log.d(
            "BluetoothPlugin",
            "onConnectionStateChange deviceId:$deviceId;status:$status(${plugin.gattStatusName(status)});newState:$newState(${plugin.connectionStateName(newState)});gatt:${gatt.hashCode()};device:${gatt.device.address};name:${gatt.device.name};type:${plugin.deviceTypeName(gatt.device.type)};bondState:${plugin.bondStateName(gatt.device.bondState)}"
        )
        // Sent for every state change, failures included, with connected true only for
        // STATE_CONNECTED.
        plugin.sendEvent("onBLEConnectionStateChange", JSONObject().apply {
            put("deviceId", gatt.device.address)
            put("connected", newState == BluetoothProfile.STATE_CONNECTED)
        })
        // Discovery starts only when the status is success and the state is connected; removing
        // the task from timeoutTasks and from the handler keeps the pending timeout from closing
        // this gatt.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            val started = gatt.discoverServices()
            Log.d(
                "BluetoothPlugin",
                "onConnectionStateChange discoverServices(start) deviceId:$deviceId;result:${started};gatt:${gatt.hashCode()}"
            )
            // 记录已连接的 GATT 会话
            plugin.connectedGatts[deviceId] = gatt
            // 连接已建立，移除超时任务
            plugin.timeoutTasks.remove(gatt)?.let { task -> plugin.mainHandler.removeCallbacks(task) }
        } else if (plugin.connectedGatts[deviceId] === gatt) {
            plugin.connectedGatts.remove(deviceId)
        }

        // 连接失败
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // 清除超时任务
            plugin.timeoutTasks.remove(gatt)?.let { task -> plugin.mainHandler.removeCallbacks(task) }
            if (plugin.bluetoothGatts[deviceId] === gatt) {
                plugin.bluetoothGatts.remove(deviceId)
            }
            if (plugin.connectedGatts[deviceId] === gatt) {
                plugin.connectedGatts.remove(deviceId)
            }
            // Disconnect and close are each wrapped on their own, so a throw from one still lets
            // the other run and the failure reach callback.
            try {
                gatt.disconnect()
            } catch (e: Exception) {
            }
            try {
                gatt.close()
            } catch (e: Exception) {
            }
            plugin.activity.runOnUiThread {
                // Statuses 133 and GATT_FAILURE both fail with connectionFailed; every other
                // non-success status fails with unknownStatus.
                when (status) {
                    133 -> {
                        Log.e(
                            "BluetoothPlugin",
                            "Connection failed with status 133 - possible device not in range or busy"
                        )
                        callback.onFail(BluetoothPlugin.connectionFailed().toResult())
                    }

                    BluetoothGatt.GATT_FAILURE -> {
                        callback.onFail(BluetoothPlugin.connectionFailed().toResult())
                    }

                    else -> {
                        Log.e("BluetoothPlugin", "Connection failed with unknown status: $status")
                        callback.onFail(BluetoothPlugin.unknownStatus().toResult())
                    }
                }
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        Log.d("BluetoothPlugin", "createBLEConnection onServicesDiscovered gatt:${gatt.hashCode()}")
        // services may be null, which gives a null list in the log and a count of 0.
        val serviceUuids =
            gatt.services?.joinToString { it.uuid.toString().formatStandardUUID() }
        Log.d(
            "BluetoothPlugin",
            "onServicesDiscovered deviceId:${gatt.device.address};status:$status(${plugin.gattStatusName(status)});serviceCount:${gatt.services?.size ?: 0};services:$serviceUuids"
        )
        // callback succeeds here whatever the status is, since status is only logged; the connect
        // request completes on discovery, not when the link itself comes up.
        plugin.activity.runOnUiThread {
            callback.onSuccess(BluetoothPlugin.ok().toResult())
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        Log.d("BluetoothPlugin", "createBLEConnection onCharacteristicChanged gatt:${gatt.hashCode()}")
        plugin.sendEvent("onBLECharacteristicValueChange", JSONObject().apply {
            put("deviceId", gatt.device.address)
            put("serviceId", characteristic.service.uuid.toString().formatStandardUUID())
            put("characteristicId", characteristic.uuid.toString().formatStandardUUID())
            // NO_WRAP keeps the Base64 text on one line inside the JSON value.
            put("value", Base64.encodeToString(characteristic.value, Base64.NO_WRAP))
        })
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        Log.d("BluetoothPlugin", "createBLEConnection onReadRemoteRssi gatt:${gatt.hashCode()}")
        // The callback is looked up by device address; with none registered the reading is
        // dropped, and the entry is not removed here.
        val cb = plugin.rssiCallbacks[gatt.device.address]
        Log.d("BluetoothPlugin", "onReadRemoteRssi:${gatt.device.address},$rssi")
        cb?.onSuccess(JSONObject().put("RSSI", rssi))
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        Log.d("BluetoothPlugin", "onCharacteristicRead status:$status")
        // Results go through the main handler, and readCallback is cleared only after it has been
        // called, so each read result is delivered once.
        plugin.mainHandler.post {
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    plugin.readCallback?.onSuccess(BluetoothPlugin.ok().toResult())
                    // 读取成功也发送事件
                    plugin.sendEvent("onBLECharacteristicValueChange", JSONObject().apply {
                        put("deviceId", gatt.device.address)
                        put("serviceId", characteristic.service.uuid.toString().formatStandardUUID())
                        put("characteristicId", characteristic.uuid.toString().formatStandardUUID())
                        put("value", Base64.encodeToString(characteristic.value, Base64.NO_WRAP))
                    })
                }

                BluetoothGatt.GATT_FAILURE -> {
                    plugin.readCallback?.onFail(BluetoothPlugin.operationFailed().toResult())
                }

                else -> {
                    plugin.readCallback?.onFail(BluetoothPlugin.operationFailed().toResult())
                }
            }
            plugin.readCallback = null
        }

        // The next queued read is taken in FIFO order, recorded as currentReadTask and run 200 ms
        // later, whatever this read's status was.
        if (plugin.readQueue.isNotEmpty()) {
            plugin.mainHandler.postDelayed(plugin.readQueue.removeAt(0).apply {
                plugin.currentReadTask = this
            }, 200)
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        Log.d("BluetoothPlugin", "onCharacteristicWrite status:$status")
        // Write results are delivered the same way as reads: writeCallback is called on the main
        // handler and then cleared.
        plugin.mainHandler.post {
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    plugin.writeCallback?.onSuccess(BluetoothPlugin.ok().toResult())
                }

                BluetoothGatt.GATT_FAILURE -> {
                    plugin.writeCallback?.onFail(BluetoothPlugin.operationFailed().toResult())
                }

                else -> {
                    plugin.writeCallback?.onFail(BluetoothPlugin.operationFailed().toResult())
                }
            }
            plugin.writeCallback = null
        }
        // Queued writes continue the same way, one 200 ms after each completion.
        if (plugin.writeQueue.isNotEmpty()) {
            plugin.mainHandler.postDelayed(plugin.writeQueue.removeAt(0).apply {
                plugin.currentWriteTask = this
            }, 200)
        }
    }
}
