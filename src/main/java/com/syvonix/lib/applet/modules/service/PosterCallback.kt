/*
 * Completes a poster load started by updatePlaybackState. On success the bitmap goes into the
 * RemoteViews captured when the load began. On failure the cover gets the launcher icon, or the
 * system play drawable if setting the icon throws. Either way the service then rebuilds its
 * foreground notification.
 */
package com.syvonix.lib.applet.modules.service

import android.graphics.Bitmap
import android.widget.RemoteViews
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.log.FLog

class PosterCallback(
    private val views: RemoteViews,
    private val service: BackgroundPlaybackService,
    isPlaying: Boolean,
    title: String?,
    posterUrl: String?
) : BitmapCallback {
    override fun onLoadSuccess(bitmap: Bitmap) {
        FLog.d(TAG, "Poster image updated successfully")
        // refreshNotification rebuilds from the service's current remoteViews, so this bitmap
        // appears only while those are still the captured instance.
        views.setImageViewBitmap(com.syvonix.lib.applet.R.id.fin_applet_video_cover, bitmap)
        BackgroundPlaybackService.refreshNotification(service)
    }

    override fun onLoadFailure() {
        FLog.e(TAG, "load cover failed")
        val iconResourceId =
            service.packageManager.getApplicationInfo(service.packageName, 0).icon
        try {
            views.setImageViewResource(com.syvonix.lib.applet.R.id.fin_applet_video_cover, iconResourceId)
            FLog.d(TAG, "Using app icon: $iconResourceId")
        } catch (e: Exception) {
            views.setImageViewResource(
                com.syvonix.lib.applet.R.id.fin_applet_video_cover,
                android.R.drawable.ic_media_play
            )
            FLog.d(TAG, "Using system default icon")
        }
        BackgroundPlaybackService.refreshNotification(service)
    }

    companion object {
        private const val TAG = "PlaybackService"
    }
}
