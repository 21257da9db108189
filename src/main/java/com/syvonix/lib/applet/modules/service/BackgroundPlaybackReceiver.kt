/*
 * Passes taps on the background-playback notification's control button to
 * BackgroundPlaybackService. It reacts only to the control broadcast action, and it hands the
 * button's code to the service with startService.
 */
package com.syvonix.lib.applet.modules.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.modules.log.FLog

class BackgroundPlaybackReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BackgroundPlaybackReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            "com.syvonix.lib.applet.media.video.background.ACTION_CONTROL" -> {
                // A missing extra gives -1, which the service's onStartCommand treats as carrying
                // no control code.
                val action = intent.getIntExtra("action", -1)
                FLog.d(TAG, "Received background control action: $action")

                val serviceIntent = Intent(context, BackgroundPlaybackService::class.java)
                serviceIntent.putExtra("control_action", action)
                context?.startService(serviceIntent)
            }
        }
    }
}
