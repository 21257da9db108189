/*
 * Concrete MediaFactory whose createMedia builds an AndroidMedia around the supplied callback.
 */
package com.syvonix.lib.applet.media.video.player.factory

import com.syvonix.lib.applet.media.video.player.media.AndroidMedia
import com.syvonix.lib.applet.media.video.player.media.BaseMedia
import com.syvonix.lib.applet.media.video.player.media.IMediaCallback

internal class AndroidMediaFactory : MediaFactory() {

    /**
     * Each call constructs a new AndroidMedia; nothing is cached or shared.
     */
    override fun createMedia(iMediaCallback: IMediaCallback): BaseMedia {
        return AndroidMedia(iMediaCallback)
    }
}
