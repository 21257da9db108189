/*
 * Record of one player command, with the player id and its parameters.
 */
package com.syvonix.lib.applet.media.video.player.model

data class PlayerOperation(
    val videoPlayerId: String,
    var type: String,
    val position: Int,
    val rate: Float,
    val direction: Int?,
    val text: String,
    val color: String
)
