/*
 * Abstract factory: subclasses decide which BaseMedia implementation createMedia builds around the
 * supplied callback.
 */
package com.syvonix.lib.applet.media.video.player.factory

import com.syvonix.lib.applet.media.video.player.media.BaseMedia
import com.syvonix.lib.applet.media.video.player.media.IMediaCallback

internal abstract class MediaFactory {
    abstract fun createMedia(iMediaCallback: IMediaCallback): BaseMedia
}
