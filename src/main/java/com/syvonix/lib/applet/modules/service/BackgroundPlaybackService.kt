/*
 * Runs a started service that shows one ongoing notification with a custom layout of title, cover
 * image and play/pause button, and keeps itself in the foreground for media playback.
 * onStartCommand takes either an integer control code, which comes through
 * BackgroundPlaybackReceiver when the button is tapped, or a string command. It hands string
 * commands 100 ms later to ShowNotificationRunnable or UpdateStateRunnable, and these call back
 * through the companion functions. showNotification builds the RemoteViews and stores them in
 * remoteViews. updatePlaybackState and the poster callbacks only edit that stored instance, so a
 * show must come first. Every path ends in updateNotification, which rebuilds the Notification
 * from remoteViews and calls startForeground, while releaseResources clears the shared state.
 */
package com.syvonix.lib.applet.modules.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ThreadUtils

class BackgroundPlaybackService : Service() {

    private var notificationManager: NotificationManager? = null
    /**
     * The layout shared by all update paths. It is null before the first show and after
     * releaseResources; then edits are skipped and updateNotification only logs a warning.
     */
    private var remoteViews: RemoteViews? = null
    private var posterBitmap: Bitmap? = null
    /**
     * Receives true for code 1 and false for code 2; nothing happens while it is null.
     */
    private var controlCallback: ((Boolean) -> Unit)? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        FLog.d(TAG, "BackgroundPlaybackService created, API level: ${Build.VERSION.SDK_INT}")
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
        FLog.d(TAG, "BackgroundPlaybackService destroyed")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FLog.d(TAG, "BackgroundPlaybackService started with intent: $intent")

        // A control code takes priority. The method returns before the string command is read, so
        // one intent never triggers both.
        if (intent != null) {
            val controlAction = intent.getIntExtra("control_action", -1)
            if (controlAction != -1) {
                handleControlAction(controlAction)
                return START_NOT_STICKY
            }
        }

        if (intent != null) {
            val action = intent.getStringExtra("action")
            when (action) {
                "show_notification" -> {
                    val title = intent.getStringExtra("title") ?: "视频播放"
                    val posterUrl = intent.getStringExtra("posterUrl")
                    val duration = intent.getIntExtra("duration", 0)
                    val isPlaying = intent.getBooleanExtra("isPlaying", false)
                    FLog.d(TAG, "Processing show_notification action: title=$title, posterUrl=$posterUrl, isPlaying=$isPlaying")
                    // The work is posted to the ThreadUtils handler with a 100 ms delay rather
                    // than done here. The runnable holds this service until it runs.
                    ThreadUtils.getHandler().postDelayed(
                        ShowNotificationRunnable(
                            title = title,
                            posterUrl = posterUrl,
                            duration = duration,
                            isPlaying = isPlaying,
                            service = this
                        ),
                        100
                    )
                }
                "update_state" -> {
                    val isPlaying = intent.getBooleanExtra("isPlaying", false)
                    // Title and poster URL may be null here, and null leaves the title and cover
                    // already in the views unchanged.
                    val title = intent.getStringExtra("title")
                    val posterUrl = intent.getStringExtra("posterUrl")
                    FLog.d(TAG, "Processing update_state action: isPlaying=$isPlaying, title=$title, posterUrl=$posterUrl")
                    ThreadUtils.getHandler().postDelayed(
                        UpdateStateRunnable(
                            isPlaying = isPlaying,
                            title = title,
                            posterUrl = posterUrl,
                            service = this
                        ),
                        100
                    )
                }
            }
        }

        return START_NOT_STICKY
    }

    /**
     * The codes match those built by createControlIntent: 1 resumes, 2 pauses and 3 stops. Any
     * other value is ignored.
     */
    private fun handleControlAction(action: Int) {
        when (action) {
            1 -> controlCallback?.invoke(true) // resume
            2 -> controlCallback?.invoke(false) // pause
            3 -> { // stop
                // Release comes before stopSelf, so the notification is cancelled and remoteViews
                // is null for any poster callback still pending.
                releaseResources()
                stopSelf()
            }
        }
    }

    private fun updateNotification() {
        val iconResourceId = packageManager.getApplicationInfo(packageName, 0).icon
        remoteViews?.let { views ->
            FLog.d(TAG, "Updating notification with custom RemoteViews")

            // From API 26 a notification needs a channel, so the channel is registered again on
            // each rebuild.
            val notification: Notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
                Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(iconResourceId)
                    .setCustomContentView(views)
                    .setStyle(Notification.DecoratedCustomViewStyle())
                    .setOngoing(true)
                    .build()
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
                    .setSmallIcon(iconResourceId)
                    .setContent(views)
                    .setOngoing(true)
                    .build()
            }

            FLog.d(TAG, "Starting foreground service with notification, API level: ${Build.VERSION.SDK_INT}")

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FLog.d(TAG, "Using foreground service type: FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK")
                    startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    )
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
                FLog.d(TAG, "Foreground service started successfully with notification")
            } catch (e: Exception) {
                // If startForeground throws, the error is logged and the service stops itself.
                FLog.e(TAG, "Failed to start foreground service with notification", e)
                stopSelf()
            }
        } ?: FLog.w(TAG, "RemoteViews is null, cannot update notification")
    }

    /**
     * The request code is the action, so the play intent (1) and the pause intent (2) stay
     * separate PendingIntents. With a shared code they would match as equal intents, because
     * extras are not compared, and FLAG_UPDATE_CURRENT would overwrite one extra with the other.
     * Setting the package keeps the broadcast inside this app.
     */
    private fun createControlIntent(action: Int): PendingIntent {
        val intent = Intent(ACTION_CONTROL).apply {
            putExtra("action", action)
            `package` = packageName
        }
        return PendingIntent.getBroadcast(
            this,
            action,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Puts the launcher icon in the cover slot, and uses the system play drawable if that call
     * throws. It only edits the views, so the caller must still rebuild the notification.
     */
    private fun setCoverIcon() {
        val iconResourceId = packageManager.getApplicationInfo(packageName, 0).icon
        try {
            remoteViews?.setImageViewResource(com.syvonix.lib.applet.R.id.fin_applet_video_cover, iconResourceId)
            FLog.d(TAG, "Using app icon: $iconResourceId")
        } catch (e: Exception) {
            remoteViews?.setImageViewResource(
                com.syvonix.lib.applet.R.id.fin_applet_video_cover,
                android.R.drawable.ic_media_play
            )
            FLog.d(TAG, "Using system default icon")
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with sound, vibration and lights off, keeps updates silent; the
            // notification is fully visible on the lock screen.
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "视频后台播放通知"
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            notificationManager?.createNotificationChannel(channel)
            FLog.d(TAG, "Notification channel created: $CHANNEL_ID")
        }
    }

    /**
     * Cancels the notification and drops the views, poster bitmap and callback. It runs on the
     * stop code and again in onDestroy, and a repeat run changes nothing because every field is
     * null-checked.
     */
    private fun releaseResources() {
        notificationManager?.cancel(NOTIFICATION_ID)
        remoteViews = null
        posterBitmap?.recycle()
        posterBitmap = null
        controlCallback = null
    }

    /**
     * Builds fresh views and starts the foreground notification. On API 33 and above without
     * POST_NOTIFICATIONS it returns before building anything, so remoteViews and the foreground
     * state stay as they were.
     */
    private fun showNotification(title: String, posterUrl: String?, duration: Int, isPlaying: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                FLog.w(TAG, "POST_NOTIFICATIONS permission not granted, cannot show notification")
                return
            }
        }
        val views = RemoteViews(packageName, com.syvonix.lib.applet.R.layout.fin_applet_video_notification)

        views.setTextViewText(com.syvonix.lib.applet.R.id.fin_applet_video_title, title)
        views.setImageViewResource(
            com.syvonix.lib.applet.R.id.fin_applet_video_action_btn,
            if (isPlaying) com.syvonix.lib.applet.R.drawable.fin_ic_pause
            else com.syvonix.lib.applet.R.drawable.fin_ic_play
        )

        // The button sends the opposite of the current state: while playing it shows the pause
        // icon and sends 2, and while paused it shows the play icon and sends 1.
        val pendingIntent = createControlIntent(if (isPlaying) 2 else 1) // 2 for pause, 1 for play
        views.setOnClickPendingIntent(
            com.syvonix.lib.applet.R.id.fin_applet_video_action_btn,
            pendingIntent
        )

        // Stored before the poster load starts, so the callbacks and later update_state commands
        // find these views.
        this.remoteViews = views

        if (StringUtils.isNotNullOrEmpty(posterUrl)) {
            // The load is asynchronous, so the notification below first appears without the
            // poster; the callback then sets the bitmap and rebuilds it. The callback reads
            // remoteViews when it fires, so it edits whatever views are current at that moment, or
            // none if they were released.
            ImageLoader.get(baseContext).load(posterUrl, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    FLog.d(TAG, "Poster image loaded successfully")
                    getRemoteViews(this@BackgroundPlaybackService)?.setImageViewBitmap(
                        com.syvonix.lib.applet.R.id.fin_applet_video_cover,
                        bitmap
                    )
                    refreshNotification(this@BackgroundPlaybackService)
                }

                override fun onLoadFailure() {
                    FLog.e(TAG, "load cover failed")
                    refreshCoverIcon(this@BackgroundPlaybackService)
                    refreshNotification(this@BackgroundPlaybackService)
                }
            })
        } else {
            setCoverIcon()
        }
        updateNotification()
    }

    /**
     * Edits the stored views in place and rebuilds the notification. It never creates views, so
     * without an earlier show it only logs a warning.
     */
    private fun updatePlaybackState(isPlaying: Boolean, title: String?, posterUrl: String?) {
        remoteViews?.let { views ->
            views.setImageViewResource(
                com.syvonix.lib.applet.R.id.fin_applet_video_action_btn,
                if (isPlaying) com.syvonix.lib.applet.R.drawable.fin_ic_pause
                else com.syvonix.lib.applet.R.drawable.fin_ic_play
            )

            val pendingIntent = createControlIntent(if (isPlaying) 2 else 1)
            views.setOnClickPendingIntent(
                com.syvonix.lib.applet.R.id.fin_applet_video_action_btn,
                pendingIntent
            )

            if (title != null) {
                views.setTextViewText(
                    com.syvonix.lib.applet.R.id.fin_applet_video_title,
                    title
                )
            }

            // A null or empty URL keeps the current cover. Otherwise PosterCallback holds the
            // views captured here, not the field.
            if (StringUtils.isNotNullOrEmpty(posterUrl)) {
                ImageLoader.get(baseContext).load(posterUrl, PosterCallback(
                    views = views,
                    service = this,
                    isPlaying = isPlaying,
                    title = title,
                    posterUrl = posterUrl
                ))
            }
        }
        // Rebuilt right away with the new button state; a requested poster triggers another
        // rebuild once it loads.
        updateNotification()
    }

    /**
     * These functions give the runnables, image callbacks and PosterCallback access to the
     * service's private members.
     */
    companion object {
        private const val TAG = "PlaybackService"
        private const val CHANNEL_ID = "Media"
        private const val CHANNEL_NAME = "Media"
        /**
         * startForeground and cancel use the same ID, so each rebuild replaces the one
         * notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_CONTROL =
            "com.syvonix.lib.applet.media.video.background.ACTION_CONTROL"

        fun getRemoteViews(service: BackgroundPlaybackService): RemoteViews? {
            return service.remoteViews
        }

        fun refreshCoverIcon(service: BackgroundPlaybackService) {
            service.setCoverIcon()
        }

        fun refreshNotification(service: BackgroundPlaybackService) {
            service.updateNotification()
        }

        fun showNotificationFor(
            service: BackgroundPlaybackService,
            title: String,
            posterUrl: String?,
            duration: Int,
            isPlaying: Boolean
        ) {
            service.showNotification(title, posterUrl, duration, isPlaying)
        }

        fun updatePlaybackStateFor(
            service: BackgroundPlaybackService,
            isPlaying: Boolean,
            title: String?,
            posterUrl: String?
        ) {
            service.updatePlaybackState(isPlaying, title, posterUrl)
        }

        /**
         * Stops the service through the system, which leads to onDestroy and releaseResources.
         */
        fun stop(context: Context) {
            val serviceIntent = Intent(context, BackgroundPlaybackService::class.java)
            context.stopService(serviceIntent)
        }
    }

}
