/*
 * STAND-IN (Sunmi printer SDK): prints line by line; in trans mode the lines are queued and
 * printTrans prints the queue and reports its result code (0 for success).
 */
package com.sunmi.printerx.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.style.BaseStyle;
import com.sunmi.printerx.style.BitmapStyle;

import java.util.ArrayList;
import java.util.List;

public class LineApi {

    private boolean transMode;
    private final List<String> queue = new ArrayList<>();

    public void initLine(BaseStyle style) throws SdkException {
        queue.clear();
    }

    public void enableTransMode(boolean enable) throws SdkException {
        transMode = enable;
    }

    public void printBitmap(Bitmap bitmap, BitmapStyle style) throws SdkException {
        String line = "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " as " + style;
        if (transMode) {
            queue.add(line);
        } else {
            Log.i("SunmiPrinter", "printed " + line);
        }
    }

    public void printTrans(PrintResult result) throws SdkException {
        if (!transMode || queue.isEmpty()) {
            result.onResult(-1, "nothing queued");
            return;
        }
        for (String line : queue) {
            Log.i("SunmiPrinter", "printed " + line);
        }
        queue.clear();
        result.onResult(0, "success");
    }
}
