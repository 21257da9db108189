package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/**
 * Answer of ImageLoader.load, on the main thread.
 */
interface BitmapCallback {

    fun onLoadSuccess(bitmap: Bitmap)

    fun onLoadFailure()
}
