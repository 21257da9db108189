/*
 * Writes a tagged debug line to android.util.Log.
 */
package com.syrovia.common;

import android.util.Log;

public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger create(String tag) {
        return new Logger(tag);
    }

    public void log(String msg) {
        Log.d(tag, msg);
    }
}
