/*
 * Defines the events a media player reports back to its owner: preparation, completion, info,
 * errors, size changes, buffering progress and seek completion. Every method receives the
 * IMediaControl that raised the event, so one callback object can tell several players apart,
 * while info and error each carry two integer codes, what and extra.
 */
package com.syvonix.lib.applet.media.video.player.media

internal interface IMediaCallback {

    /***
     * Invoked when player is prepared.
     * @param iMediaControl the IMediaControl that is ready for playback.
     */
    fun onPrepared(iMediaControl: IMediaControl)

    /***
     * Invoked when the end of a media source has been reached during playback.
     * @param iMediaControl the IMediaControl that reached the end of the file.
     */
    fun onCompletion(iMediaControl: IMediaControl)

    /***
     * Invoked to communicate some info.
     */
    fun onInfo(iMediaControl: IMediaControl, what: Int, extra: Int)

    /***
     * Invoked to indicate an error.
     */
    fun onError(iMediaControl: IMediaControl, what: Int, extra: Int)

    /***
     * Called to indicate the video width & height or its SAR changes.
     * @param iMediaControl the IMediaControl associated with this callback.
     * @param width the width of the video.
     * @param height the height of the video.
     */
    fun onVideoSizeChanged(iMediaControl: IMediaControl, width: Int, height: Int)

    /**
     * Reports buffering progress; percent is typed Float, so fractional values can be passed
     * rather than only whole numbers.
     */
    fun onBufferingUpdate(iMediaControl: IMediaControl, percent: Float)

    /***
     * Called to indicate the completion of a seek operation.
     * @param iMediaControl the IMediaControl that issued the seek operation.
     */
    fun onSeekComplete(iMediaControl: IMediaControl)
}
