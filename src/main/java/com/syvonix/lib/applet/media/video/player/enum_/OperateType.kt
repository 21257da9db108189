/*
 * Enumerates video player operations, pairing each constant with a fixed camel-case string in
 * value, such as SEEK with "seek" or SEND_DANMU with "sendDanmu".
 */
package com.syvonix.lib.applet.media.video.player.enum_

enum class OperateType(val value: String) {
    PLAY("play"),
    PAUSE("pause"),
    STOP("stop"),
    SEEK("seek"),
    SEND_DANMU("sendDanmu"),
    PLAYBACK_RATE("playbackRate"),
    REQUEST_FULL_SCREEN("requestFullScreen"),
    EXIT_FULL_SCREEN("exitFullScreen"),
    EXIT_PICTURE_IN_PICTURE("exitPictureInPicture"),
    REQUEST_BACKGROUND_PLAYBACK("requestBackgroundPlayback"),
    EXIT_BACKGROUND_PLAYBACK("exitBackgroundPlayback")
}
