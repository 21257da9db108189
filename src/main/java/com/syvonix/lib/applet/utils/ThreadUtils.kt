package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {

    /**
     * A Handler on the main thread.
     */
    fun getHandler(): Handler = Handler(Looper.getMainLooper())
}
