/*
 * Loads an image from an http(s) URL, with OkHttp, or from a local file path, decodes it off the
 * main thread and answers on the main thread; any failure gives onLoadFailure.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ThreadUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * The constructor is private, so the only instance is the one get creates lazily and then returns
 * on every later call.
 */
class ImageLoader private constructor() {

    /**
     * One OkHttpClient serves every load, since all loads go through the single instance.
     */
    private val client = OkHttpClient()

    fun load(url: String?, callback: BitmapCallback) {
        // A null or empty url fails without any I/O.
        if (url.isNullOrEmpty()) {
            answer(callback, null)
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Building a Request throws on a URL that OkHttp cannot parse; runCatching turns that
            // into null, and the call ends with a failure.
            val request = runCatching { Request.Builder().url(url).build() }.getOrNull()
                ?: return answer(callback, null)
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    FLog.e(TAG, "load $url failed", e)
                    answer(callback, null)
                }

                override fun onResponse(call: Call, response: Response) {
                    val bytes = runCatching {
                        // use closes the response on every path; a non-2xx status gives null
                        // bytes, and decodeByteArray gives null for bytes that are not an image,
                        // so both reach onLoadFailure.
                        response.use { if (it.isSuccessful) it.body?.bytes() else null }
                    }.getOrNull()
                    answer(callback, bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
                }
            })
        } else {
            // Any other string is taken as a file path and decoded on a new thread; decodeFile
            // returns null for a missing or undecodable file.
            Thread { answer(callback, BitmapFactory.decodeFile(url)) }.start()
        }
    }

    private fun answer(callback: BitmapCallback, bitmap: Bitmap?) {
        // Every answer is posted, even one made on the main thread, so callbacks run on the main
        // thread and never inside load itself.
        ThreadUtils.getHandler().post {
            if (bitmap != null) callback.onLoadSuccess(bitmap) else callback.onLoadFailure()
        }
    }

    companion object {
        private const val TAG = "ImageLoader"
        private val instance by lazy { ImageLoader() }

        fun get(context: Context): ImageLoader = instance
    }
}
