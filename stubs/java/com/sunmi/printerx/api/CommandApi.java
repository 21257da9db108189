/*
 * STAND-IN (Sunmi printer SDK): sends raw ESC/POS bytes to the printer, here logged in hex.
 */
package com.sunmi.printerx.api;

import android.util.Log;

import com.sunmi.printerx.SdkException;

public class CommandApi {

    public void sendEscCommand(byte[] command) throws SdkException {
        StringBuilder hex = new StringBuilder();
        for (byte b : command) {
            hex.append(String.format("%02x", b));
        }
        Log.i("SunmiPrinter", "esc " + hex);
    }
}
