/*
 * STAND-IN for the LPAPI label printer SDK (a Bluetooth device the project cannot have). Printers
 * are found among the bonded Bluetooth devices by name; a label job records what is drawn into it,
 * and committing it logs what would be printed.
 */
package com.syrovia.lpapi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.util.Log;

public class LPAPI {

    private static final String TAG = "LPAPI";

    private String openedPrinter;
    private boolean jobStarted;
    private double jobWidth;
    private double jobHeight;
    private int drawnBitmaps;

    public static final class Factory {
        public static LPAPI createInstance() {
            return new LPAPI();
        }
    }

    /** The name of the first bonded device whose name starts with name, or null. */
    @SuppressLint("MissingPermission")
    public String getFirstPrinter(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || name == null) {
            return null;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String deviceName = device.getName();
            if (deviceName != null && deviceName.startsWith(name)) {
                return deviceName;
            }
        }
        return null;
    }

    public synchronized boolean openPrinterSync(String name) {
        openedPrinter = getFirstPrinter(name);
        return openedPrinter != null;
    }

    public synchronized boolean isPrinterOpened() {
        return openedPrinter != null;
    }

    public synchronized void closePrinter() {
        openedPrinter = null;
    }

    public synchronized boolean startJob(double width, double height, int orientation) {
        jobStarted = true;
        jobWidth = width;
        jobHeight = height;
        drawnBitmaps = 0;
        return true;
    }

    public synchronized boolean drawBitmapWithThreshold(Bitmap bitmap, double x, double y, double width, double height, int threshold) {
        if (!jobStarted || bitmap == null) {
            return false;
        }
        drawnBitmaps++;
        return true;
    }

    public synchronized boolean commitJob() {
        if (openedPrinter == null || !jobStarted || drawnBitmaps == 0) {
            return false;
        }
        Log.i(TAG, "printed on " + openedPrinter + ": label " + jobWidth + "x" + jobHeight + " with " + drawnBitmaps + " bitmap(s)");
        jobStarted = false;
        drawnBitmaps = 0;
        return true;
    }
}
