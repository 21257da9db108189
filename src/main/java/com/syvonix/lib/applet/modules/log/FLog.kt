/*
 * The SDK's log: tagged lines to android.util.Log.
 */
package com.syvonix.lib.applet.modules.log

import android.util.Log

object FLog {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String, e: Throwable? = null) {
        Log.e(tag, msg, e)
    }
}
