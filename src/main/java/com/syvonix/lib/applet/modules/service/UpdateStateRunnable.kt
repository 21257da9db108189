/*
 * Carries the extras of an update_state command until the handler runs it, then passes them to
 * updatePlaybackState through the companion function.
 */
package com.syvonix.lib.applet.modules.service

internal class UpdateStateRunnable(
    private val isPlaying: Boolean,
    private val title: String?,
    private val posterUrl: String?,
    private val service: BackgroundPlaybackService
) : Runnable {
    override fun run() {
        BackgroundPlaybackService.updatePlaybackStateFor(
            service,
            isPlaying,
            title,
            posterUrl
        )
    }
}
