/*
 * Opens a GATT connection to one device when invoked, trying LE transport first and falling back
 * to the default connect call if that throws. The new gatt is stored in plugin.bluetoothGatts
 * under deviceId. A positive timeout also arms a main-handler task, kept in plugin.timeoutTasks
 * keyed by the gatt, so GattCallback can cancel it once the link comes up or fails. The caller
 * hears back through callback, here only on timeout and otherwise from GattCallback.
 */
package com.syvonix.mop.bluetooth

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.syvonix.lib.applet.interfaces.ICallback

internal class ConnectDeviceAction(
    private val plugin: BluetoothPlugin,
    private val deviceId: String,
    private val timeout: Long,
    private val device: BluetoothDevice,
    private val gattCallback: GattCallback,
    private val callback: ICallback
) : () -> Unit {
    override fun invoke() {
        Log.d(
            "BluetoothPlugin",
            "connectDevice start deviceId:$deviceId;autoConnect:false;transport:LE;timeout:${timeout}ms;isScanning:${plugin.isScanning}"
        )

        val gatt = try {
            // 首选 LE 传输
            device.connectGatt(plugin.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            // 兜底再走自动传输
            Log.w("BluetoothPlugin", "LE transport failed, trying auto transport", e)
            device.connectGatt(plugin.context, false, gattCallback)
        }

        Log.d("BluetoothPlugin", "createBLEConnection new bluetoothGatt:${gatt.hashCode()}")

        // 创建超时任务
        if (timeout > 0) {
            val timeoutTask = Runnable {
                Log.e(
                    "BluetoothPlugin",
                    "createBLEConnection timeout deviceId:$deviceId;gatt:${gatt.hashCode()};connected:${plugin.connectedGatts.containsKey(deviceId)};timeout:${timeout}ms"
                )
                gatt.disconnect()
                gatt.close()
                // Identity checks stop an older attempt's timeout from removing a newer gatt
                // stored for the same deviceId.
                if (plugin.bluetoothGatts[deviceId] === gatt) {
                    plugin.bluetoothGatts.remove(deviceId)
                }
                if (plugin.connectedGatts[deviceId] === gatt) {
                    plugin.connectedGatts.remove(deviceId)
                }
                Log.d("BluetoothPlugin", "createBLEConnection bluetoothGatts.REMOVED!!!")
                plugin.timeoutTasks.remove(gatt)
                callback.onFail(BluetoothPlugin.timeout().toResult())
            }
            plugin.mainHandler.postDelayed(timeoutTask, timeout)
            plugin.timeoutTasks[gatt] = timeoutTask
        }

        plugin.bluetoothGatts[deviceId] = gatt
        Log.d(
            "BluetoothPlugin",
            "createBLEConnection:$deviceId bluetoothGatts.keys:[${plugin.bluetoothGatts.keys.joinToString()}]"
        )
    }
}
