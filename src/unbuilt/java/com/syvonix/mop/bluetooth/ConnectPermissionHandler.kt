/*
 * Gates a Bluetooth connect action behind permission checks, where onResult receives the outcome
 * of an earlier check. On Android 12 and later it also requests BLUETOOTH_CONNECT at runtime. The
 * grant and the denial go to OnPermissionGranted and OnPermissionDenied, which read this handler's
 * plugin, onGranted, callback and apiName.
 */
package com.syvonix.mop.bluetooth

import android.os.Build

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.askForPermissions

internal class ConnectPermissionHandler(
    val plugin: BluetoothPlugin,
    val onGranted: () -> Unit,
    val callback: ICallback?,
    val apiName: String
) {
    fun onResult(granted: Boolean) {
        if (granted) {
            // Android 12 and later need the runtime BLUETOOTH_CONNECT permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The !! throws if no bean is registered under this scope key; the bean only
                // supplies the localized text shown with the request.
                val bean = AppletScopeBean.getBean("scope.bluetooth")!!
                val detailDesc = bean.getDetailDesc(BluetoothPlugin.getLanguage(plugin))
                askForPermissions(
                    BluetoothPlugin.getActivity(plugin),
                    detailDesc,
                    "android.permission.BLUETOOTH_CONNECT"
                )
                    .onGranted(OnPermissionGranted(this)::invoke)
                    .onDenied(OnPermissionDenied(this)::onDenied)
                    .go()
            } else {
                // No runtime request exists below Android 12, so the flag is set here exactly as
                // OnPermissionGranted sets it.
                BluetoothPlugin.setConnectPermissionGranted(plugin, true)
                onGranted()
            }
        } else {
            callback?.onFail(BluetoothPlugin.unavailableError().toJson())
        }
    }
}
