/*
 * Carries the extras of a show_notification command until the service's handler runs it, then
 * passes them to showNotification through the companion function.
 */
package com.syvonix.lib.applet.modules.service

internal class ShowNotificationRunnable(
    private val title: String,
    private val posterUrl: String?,
    private val duration: Int,
    private val isPlaying: Boolean,
    private val service: BackgroundPlaybackService
) : Runnable {
    override fun run() {
        BackgroundPlaybackService.showNotificationFor(
            service,
            title,
            posterUrl,
            duration,
            isPlaying
        )
    }
}
