/*
 * Pairs Bluetooth devices through the hidden setPin and createBond methods of the device class,
 * called by reflection.
 */
package com.zentabex;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

public class BlutoothPariUtils {

    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
        Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class);
        return (Boolean) setPinMethod.invoke(btDevice, pin.getBytes());
    }

    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }
}
