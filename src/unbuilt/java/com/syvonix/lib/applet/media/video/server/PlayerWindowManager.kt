/*
 * Keeps one full-size player window on top of the activity's content view and uses it to show
 * video, live-player and live-pusher picture-in-picture, and to take a video player fullscreen.
 * Containers are registered per page, and the PiP entry points record the active context for each
 * kind of player. Entering fullscreen first saves the inline orientation and layout. It then opens
 * a new session, moves the player service into the window and tells the registered callbacks.
 * Exiting reverses this under a new session, and the session id lets later asynchronous layout
 * work check that it still belongs to the current transition.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.res.Configuration
import android.graphics.Rect
import android.os.SystemClock
import android.util.SparseArray
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.component.player.PlayerWindow
import com.syvonix.lib.applet.component.player.VideoPlayerContainer
import com.syvonix.lib.applet.component.player.live.pip.LivePlayerContext
import com.syvonix.lib.applet.component.player.live.pip.LivePusherContext
import com.syvonix.lib.applet.component.player.video.pip.VideoPlayerContext
import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.page.Page
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.videoview.VideoPlayer
import com.syvonix.lib.applet.modules.ext.forEachSafely
import com.syvonix.lib.applet.modules.ext.getLocationInAncestor
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.ui.bar.SystemBarHelper
import com.syvonix.lib.applet.utils.ThreadUtils

import java.util.LinkedList

import org.json.JSONObject

/**
 * A process-wide singleton whose state is shared by every caller. Only the session and PiP context
 * fields are volatile, and nothing here synchronizes the other fields or the seed counter.
 */
object PlayerWindowManager {

    private const val TAG = "PlayerWindowManager"

    var pipMode: String = ""

    /**
     * Allowed values for pipMode, which this object never reads or writes itself.
     */
    const val PIP_MODE_MAX = "max"

    const val PIP_MODE_MIN = "min"

    /**
     * Keyed by the container's pageCoreId, so there is one container per page. Registering a
     * second container for the same page replaces the first.
     */
    private val vpcMap: SparseArray<VideoPlayerContainer> = SparseArray()

    /**
     * Each PiP context is set only after the window has started that kind of PiP. isPageNeedKeep
     * and isLaunchPipPage read it to find the page that owns the PiP.
     */
    @Volatile
    var videoPlayerInPipMode: VideoPlayerContext? = null

    @Volatile
    var livePlayerInPipMode: LivePlayerContext? = null

    @Volatile
    var livePusherInPipMode: LivePusherContext? = null

    /**
     * Holds the newest session. It is replaced with a new immutable instance rather than changed
     * in place, so a reader sees either the old snapshot or the new one.
     */
    @Volatile
    private var currentFullscreenSession: FullscreenSession? = null

    /**
     * Set to true after the player has moved into the window, and set back to false as soon as
     * stopFullScreen finds the window in fullscreen.
     */
    private var isFullscreenMode = false

    /**
     * The activity's requested orientation before fullscreen, restored on exit. It stays portrait
     * until fullscreen has been entered once.
     */
    private var notFullscreenOrientation = Configuration.ORIENTATION_PORTRAIT

    /**
     * Starts at 0, so the first session id is 1. Ids only ever increase within the process.
     */
    private var fullscreenSessionIdSeed: Long = 0L

    /** 全屏前记录的内联形态。 */
    private var inlineLayoutSnapshot: InlineLayoutSnapshot? = null

    /** 全屏/内联布局快照，按容器尺寸与坐标保存关键布局。 */
    data class InlineLayoutSnapshot(
        val contentWidth: Int,
        val contentHeight: Int,
        val playerWidth: Int,
        val playerHeight: Int,
        val playerLeft: Int,
        val playerTop: Int
    )

    /** 描述一次视频全屏会话。 */
    data class FullscreenSession(
        val id: Long,
        val pageId: Int,
        val playerId: String,
        val sameLayer: Boolean,
        val target: Target,
        val phase: Phase,
        val createdAtMs: Long = SystemClock.uptimeMillis()
    ) {
        /** 描述当前全屏会话的最终目标状态。 */
        enum class Target {
            /**
             * startFullscreen creates sessions with ENTER_FULLSCREEN, and stopFullScreen creates
             * them with EXIT_FULLSCREEN.
             */
            ENTER_FULLSCREEN,
            EXIT_FULLSCREEN
        }

        /** 分阶段跟踪视频容器迁移与页面 relayout 的进度。 */
        enum class Phase {
            /**
             * Entering moves ENTER_PREPARING to ENTER_WAITING_LAYOUT, and exiting moves
             * EXIT_PREPARING to EXIT_WAITING_LAYOUT. FULLSCREEN_ACTIVE and INLINE_ACTIVE are never
             * assigned in this object and are reached only through updateFullscreenSessionPhase.
             */
            ENTER_PREPARING,
            ENTER_WAITING_LAYOUT,
            FULLSCREEN_ACTIVE,
            EXIT_PREPARING,
            EXIT_WAITING_LAYOUT,
            INLINE_ACTIVE
        }
    }

    /**
     * The list holds no duplicates because registration checks contains first. It is iterated with
     * forEachSafely when fullscreen changes.
     */
    private val fullscreenStateCallbacks = LinkedList<OnFullscreenStateCallback>()

    private fun nextFullscreenSessionId(): Long {
        fullscreenSessionIdSeed += 1
        return fullscreenSessionIdSeed
    }

    /**
     * Installing the new session makes every earlier session id stale, so isFullscreenSessionValid
     * rejects late work that still holds an old id.
     */
    private fun createFullscreenSession(
        pageId: Int,
        playerId: String,
        sameLayer: Boolean,
        target: FullscreenSession.Target,
        phase: FullscreenSession.Phase
    ): FullscreenSession {
        val session = FullscreenSession(
            id = nextFullscreenSessionId(),
            pageId = pageId,
            playerId = playerId,
            sameLayer = sameLayer,
            target = target,
            phase = phase
        )
        currentFullscreenSession = session
        return session
    }

    /**
     * A stale id, or one for another page or player, is ignored. Example: while session 3 is
     * current, a call with id 2 does nothing. copy keeps the id and createdAtMs and changes only
     * the phase.
     */
    fun updateFullscreenSessionPhase(
        sessionId: Long,
        pageId: Int,
        playerId: String,
        phase: FullscreenSession.Phase
    ) {
        if (!isFullscreenSessionValid(sessionId, pageId, playerId)) {
            return
        }
        val session = currentFullscreenSession
        currentFullscreenSession = session?.copy(phase = phase)
    }

    /**
     * Registering the same callback twice has no effect.
     */
    fun registerOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (fullscreenStateCallbacks.contains(callback)) return

        fullscreenStateCallbacks.add(callback)
    }

    fun unregisterOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (!fullscreenStateCallbacks.contains(callback)) return

        fullscreenStateCallbacks.remove(callback)
    }

    /**
     * Replaces any container already stored for the same pageCoreId.
     */
    fun registerVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.put(vpc.pageCoreId, vpc)
    }

    fun unregisterVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.remove(vpc.pageCoreId)
    }

    /**
     * Looks the window up by its fixed id under android.R.id.content and creates it only if it is
     * missing. Because every path comes through here, even the query methods such as
     * isVideoInPipMode can add the window to the activity.
     */
    private fun obtainPlayerWindow(host: Host): PlayerWindow {
        val activity = host.activity

        // The new window is added to the content FrameLayout at MATCH_PARENT in both directions,
        // covering the page.
        fun createPlayerWindow(): PlayerWindow {
            return PlayerWindow(host).also {
                it.id = R.id.fin_applet_player_window
                val view = activity.findViewById<FrameLayout>(android.R.id.content)
                view.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }
        }

        return activity.findViewById<FrameLayout>(android.R.id.content)
            .findViewById<PlayerWindow>(R.id.fin_applet_player_window) ?: createPlayerWindow()

    }

    /**
     * Passes the screen change to the window only while a video PiP context is recorded.
     */
    fun pipViewScreenChange(host: Host) {
        videoPlayerInPipMode?.let {
            obtainPlayerWindow(host).onPipScreenChange()
        }
    }

    fun takeControl(host: Host): PlayerWindow {
        return obtainPlayerWindow(host)
    }

    /**
     * Sends {"type":"enter"|"leave","nativeViewId":...} to the service bridge under one fixed
     * event name for both live components.
     */
    fun liveComponentNotifyEnterOrLeave(host: Host, nativeViewId: String?, isStart: Boolean) {
        val jsonObject = JSONObject()
        if (isStart) {
            jsonObject.put("type", "enter")
        } else {
            jsonObject.put("type", "leave")
        }
        jsonObject.put("nativeViewId", nativeViewId)
        host.sendToServiceJSBridge("liveComponentPictureInPictureStatus", jsonObject.toString(), 0, null)
    }

    /**
     * The event name carries the player id and the type. Example: player "v1" leaving sends
     * "pictureInPictureStatus_v1_leave" with payload {"type":"leave"}.
     */
    fun videoNotifyEnterOrLeave(host: Host, videoPlayerContext: VideoPlayerContext, isStart: Boolean) {
        val jsonObject = JSONObject()
        if (isStart) {
            jsonObject.put("type", "enter")
        } else {
            jsonObject.put("type", "leave")
        }
        host.sendToServiceJSBridge("pictureInPictureStatus_" + videoPlayerContext.playerId() + "_" + jsonObject.getString("type"), jsonObject.toString(), 0, null)
    }

    /**
     * Does nothing if the window already shows a video PiP or the player view is null. The start
     * rect is the view's bounds relative to the content view. Example: a view at (20,100) of size
     * 300x200 gives Rect(20,100,320,300). The JS side is notified before the window starts PiP,
     * and the context is recorded last.
     */
    fun startVideoPipMode(videoPlayerContext: VideoPlayerContext) {
        val host = videoPlayerContext.host()
        if (isVideoInPipMode(host)) return
        val playerWindow = obtainPlayerWindow(host)
        val view = videoPlayerContext.playerView()
        if (view != null) {
            val point = view.getLocationInAncestor(android.R.id.content)
            val rect = Rect(point.x, point.y, point.x + view.width, point.y + view.height)
            videoNotifyEnterOrLeave(host, videoPlayerContext, true)
            playerWindow.startVideoPip(videoPlayerContext, rect)
            val service = videoPlayerContext.playerView().videoPlayerService
            service?.onEnterPip()
            videoPlayerInPipMode = videoPlayerContext
        }
    }

    /**
     * Follows the same steps as video PiP, but sends the live-component event and does not call
     * the player service.
     */
    fun startLivePlayerPipMode(livePlayerContext: LivePlayerContext) {
        val host = livePlayerContext.host()
        if (isLivePlayerInPipMode(host)) return
        val playerWindow = obtainPlayerWindow(host)
        val view = livePlayerContext.playerView()
        if (view != null) {
            val point = view.getLocationInAncestor(android.R.id.content)
            val rect = Rect(point.x, point.y, point.x + view.width, point.y + view.height)
            liveComponentNotifyEnterOrLeave(livePlayerContext.host(), livePlayerContext.nativeViewId(), true)
            playerWindow.startLivePlayerPip(livePlayerContext, rect)
            livePlayerInPipMode = livePlayerContext
        }
    }

    /**
     * Follows the same steps as the live player, applied to the pusher's view and to the window's
     * pusher PiP.
     */
    fun startLivePusherPipMode(livePusherContext: LivePusherContext) {
        val host = livePusherContext.host()
        if (isLivePusherInPipMode(host)) return
        val playerWindow = obtainPlayerWindow(host)
        val view = livePusherContext.playerView()
        if (view != null) {
            val point = view.getLocationInAncestor(android.R.id.content)
            val rect = Rect(point.x, point.y, point.x + view.width, point.y + view.height)
            liveComponentNotifyEnterOrLeave(host, livePusherContext.nativeViewId(), true)
            playerWindow.startLivePusherPip(livePusherContext, rect)
            livePusherInPipMode = livePusherContext
        }
    }

    /**
     * With no recorded context it only clears the field. If the recorded context reports it is no
     * longer in PiP, it returns and leaves the field as it is. Otherwise it stops the window's
     * PiP, sends "leave" and clears the field.
     */
    fun stopVideoPipMode(host: Host) {
        val playerContext = videoPlayerInPipMode
        if (playerContext != null) {
            if (playerContext.isInPip()) {
                val playerWindow = obtainPlayerWindow(host)
                playerWindow.stopVideoPip()
                videoNotifyEnterOrLeave(host, playerContext, false)
            } else {
                return
            }
        }
        videoPlayerInPipMode = null
    }

    /**
     * Unlike video, the live player context is released after the leave event.
     */
    fun stopLivePlayerPipMode(host: Host) {
        val livePlayerContext = livePlayerInPipMode
        if (livePlayerContext != null) {
            if (livePlayerContext.isInPip()) {
                val playerWindow = obtainPlayerWindow(host)
                playerWindow.stopLivePlayerPip()
                liveComponentNotifyEnterOrLeave(host, livePlayerContext.nativeViewId(), false)
                livePlayerContext.release()
            } else {
                return
            }
        }
        livePlayerInPipMode = null
    }

    /**
     * Pushing stops at once, while release is posted to the main handler to run 800 ms later. The
     * field is cleared right away, before that release has run.
     */
    fun stopLivePusherPipMode(host: Host) {
        val livePusherContext = livePusherInPipMode
        if (livePusherContext != null) {
            if (livePusherContext.isInPip()) {
                val playerWindow = obtainPlayerWindow(host)
                playerWindow.stopLivePusherPip()
                liveComponentNotifyEnterOrLeave(livePusherContext.host(), livePusherContext.nativeViewId(), false)
                livePusherContext.stopPush()
                ThreadUtils.mainHandler().postDelayed({
                    livePusherContext.release()
                }, 800)
            } else {
                return
            }
        }
        livePusherInPipMode = null
    }

    /**
     * Unlike stop, close neither checks isInPip nor notifies the JS side, and it always clears the
     * field.
     */
    fun closeVideoPipMode(host: Host) {
        if (videoPlayerInPipMode != null) {
            val playerWindow = obtainPlayerWindow(host)
            playerWindow.closeVideoPip()
        }
        videoPlayerInPipMode = null
    }

    fun closeLivePlayerPipMode(host: Host) {
        if (livePlayerInPipMode != null) {
            obtainPlayerWindow(host).closeLivePlayerPip()
        }
        livePlayerInPipMode = null
    }

    fun closeLivePusherPipMode(host: Host) {
        if (livePusherInPipMode != null) {
            obtainPlayerWindow(host).closeLivePusherPip()
        }
        livePusherInPipMode = null
    }

    /**
     * Closes video, live player and live pusher PiP in that order.
     */
    fun closeAllPipMode(host: Host) {
        closeVideoPipMode(host)
        closeLivePlayerPipMode(host)
        closeLivePusherPipMode(host)
    }

    /**
     * Returns at once if the window is already fullscreen. prepareFullscreen runs before the
     * player lookup, so it still runs when findPlayer returns null and nothing else happens.
     */
    private fun startFullscreen(host: Host, pageId: Int, playerId: String, fullscreenOrientation: Int = Configuration.ORIENTATION_PORTRAIT) {
        val playerWindow = obtainPlayerWindow(host).also {
            if (it.isFullscreen()) return
        }
        vpcMap.get(pageId)?.prepareFullscreen(pageId, playerId)
        val videoPlayer = vpcMap.get(pageId)?.videoPlayerManager?.findPlayer(playerId)
        if (videoPlayer != null) {
            val activity = host.activity
            val playerService = videoPlayer.videoPlayerService
            if (!playerWindow.isFullscreen()) {
                notFullscreenOrientation = activity.requestedOrientation
                val contentView = activity.findViewById<FrameLayout>(android.R.id.content)
                // Uses the content view's size once it has been laid out, and falls back to the
                // configuration otherwise. Example: 1080x2340 counts as vertical, and 2340x1080
                // does not.
                notFullscreenIsVertical = if (contentView != null && contentView.width > 0 && contentView.height > 0) {
                    contentView.height >= contentView.width
                } else {
                    activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                }
                // Margins count only for FrameLayout params. Any other params type records left
                // and top as 0.
                val layoutParams = videoPlayer.layoutParams as? FrameLayout.LayoutParams
                inlineLayoutSnapshot = InlineLayoutSnapshot(
                    contentWidth = contentView?.width ?: 0,
                    contentHeight = contentView?.height ?: 0,
                    playerWidth = videoPlayer.width,
                    playerHeight = videoPlayer.height,
                    playerLeft = layoutParams?.leftMargin ?: 0,
                    playerTop = layoutParams?.topMargin ?: 0
                )
            }
            /** 逻辑部分：进入全屏 */
            val session = createFullscreenSession(
                pageId = pageId,
                playerId = playerId,
                sameLayer = videoPlayer.playerOption.isSameLayer(),
                target = FullscreenSession.Target.ENTER_FULLSCREEN,
                phase = FullscreenSession.Phase.ENTER_PREPARING
            )
            // The !! throws if the player has no service. The window returns the player it shows
            // fullscreen, which is what the callbacks receive.
            val partialFullscreenPlayer = playerWindow.enterFullscreen(playerService!!, session.id)
            videoPlayer.onFullscreenEntered()
            // 此处不直接更新为 FULLSCREEN_ACTIVE
            this.isFullscreenMode = true
            // Orientation is requested only after the fullscreen flag is set, so code reacting to
            // the change sees fullscreen mode.
            activity.requestedOrientation = fullscreenOrientation

            updateFullscreenSessionPhase(
                sessionId = session.id,
                pageId = pageId,
                playerId = playerId,
                phase = FullscreenSession.Phase.ENTER_WAITING_LAYOUT
            )

            /** UI 部分：全屏样式设置 */
            val currentPage = host.currentPage() // 当前展示页面
            // The style change is posted so it runs on a later pass of the page's message queue
            // rather than in the middle of this transition.
            if (currentPage is AppPage) {
                currentPage.post {
                    currentPage.setFullscreenStyle(true, true)
                }
            }
            // Callbacks get the orientation read back from the activity after it was set, along
            // with the session id for checking validity later.
            fullscreenStateCallbacks.forEachSafely {
                it.onFullscreenStateChanged(
                    pageId, partialFullscreenPlayer, playerId, true, activity.requestedOrientation,
                    session.id
                )
            }
        }
    }

    /**
     * Defaults to vertical until the first fullscreen entry measures the inline state.
     */
    private var notFullscreenIsVertical = true

    /** 返回全屏前内联态容器是否为竖屏。 */
    fun isExpectedInlineVertical(): Boolean {
        return notFullscreenIsVertical
    }

    /** 返回当前正在进行的全屏会话；若页面或容器已变化则返回空。 */
    fun getCurrentFullscreenSession(pageId: Int, playerId: String): FullscreenSession? {
        val session = currentFullscreenSession ?: return null
        // A session for another page or player is hidden from this caller, even though it is still
        // current.
        if (session.pageId != pageId || session.playerId != playerId) {
            return null
        }
        return session
    }

    fun getCurrentFullscreenSessionId(pageId: Int, playerId: String): Long? {
        return getCurrentFullscreenSession(pageId, playerId)?.id
    }

    /** 判断异步收到的 sessionId 是否仍对应同一个页面与播放器实例。 */
    fun isFullscreenSessionValid(sessionId: Long?, pageId: Int, playerId: String): Boolean {
        // A null id, which is the result of getCurrentFullscreenSessionId finding no match, is
        // never valid.
        if (sessionId == null) {
            return false
        }
        val session = currentFullscreenSession ?: return false
        return session.id == sessionId && session.pageId == pageId && session.playerId == playerId
    }

    /** 返回最近一次内联布局快照。 */
    fun getInlineLayoutSnapshot(): InlineLayoutSnapshot? {
        return inlineLayoutSnapshot
    }

    /** 允许存在 tolerancePx 以内的布局偏差。 */
    fun isExpectedInlineContentLayout(width: Int, height: Int, tolerancePx: Int = 8): Boolean {
        // A non-positive size never matches. With a snapshot, both sides must be within tolerance.
        // Example: snapshot 1080x2340 and actual 1080x2334 differ by at most 6, so this returns
        // true. Without a snapshot, only the portrait or landscape shape is compared.
        if (width <= 0 || height <= 0) {
            return false
        }
        val snapshot = inlineLayoutSnapshot
        if (snapshot != null) {
            return kotlin.math.abs(width - snapshot.contentWidth) <= tolerancePx &&
                kotlin.math.abs(height - snapshot.contentHeight) <= tolerancePx
        }
        val actualVertical = height >= width
        return actualVertical == notFullscreenIsVertical
    }

    /**
     * All four values must be within tolerance of the snapshot. Without a snapshot the result is
     * always false.
     */
    fun isNearInlinePlayerLayout(width: Int, height: Int, left: Int, top: Int, tolerancePx: Int = 8): Boolean {
        val snapshot = inlineLayoutSnapshot ?: return false
        return kotlin.math.abs(width - snapshot.playerWidth) <= tolerancePx &&
            kotlin.math.abs(height - snapshot.playerHeight) <= tolerancePx &&
            kotlin.math.abs(left - snapshot.playerLeft) <= tolerancePx &&
            kotlin.math.abs(top - snapshot.playerTop) <= tolerancePx
    }

    /**
     * Clears the fullscreen flag before looking for the service, so the flag is reset even when no
     * service or player is found.
     */
    private fun stopFullScreen(host: Host) {
        val playerWindow = obtainPlayerWindow(host)
        if (playerWindow.isFullscreen()) {
            this.isFullscreenMode = false

            val playerService = playerWindow.fullscreenPlayerService()
            if (playerService != null) {
                /** 逻辑部分：退出全屏 */
                val pageId = playerService.pageId()
                val playerId = playerService.playerParams().videoPlayerId
                // Finds the inline player through the container registered for the page the
                // fullscreen service belongs to.
                val videoPlayer = vpcMap.get(pageId)?.videoPlayerManager?.findPlayer(playerId)
                if (videoPlayer != null) {
                    // The new EXIT session makes the enter session's id stale.
                    val session = createFullscreenSession(
                        pageId = pageId,
                        playerId = playerId,
                        sameLayer = videoPlayer.playerOption.isSameLayer(),
                        target = FullscreenSession.Target.EXIT_FULLSCREEN,
                        phase = FullscreenSession.Phase.EXIT_PREPARING
                    )
                    // 切换屏幕方向
                    host.activity.requestedOrientation = notFullscreenOrientation
                    // Gives the service back to the inline player under the exit session id, after
                    // the original orientation has been requested.
                    videoPlayer.attachPlayerService(playerService, session.id)
                    videoPlayer.onFullscreenExited()

                    updateFullscreenSessionPhase(
                        sessionId = session.id,
                        pageId = pageId,
                        playerId = playerId,
                        phase = FullscreenSession.Phase.EXIT_WAITING_LAYOUT
                    )

                    // Callbacks receive the inline player and the restored orientation.
                    fullscreenStateCallbacks.forEachSafely {
                        it.onFullscreenStateChanged(
                            pageId, videoPlayer, playerId, false,
                            notFullscreenOrientation, session.id
                        )
                    }

                    /** UI 部分：全屏样式重置 */
                    val currentPage = host.currentPage() // 当前展示页面
                    // Embedded-fullscreen state is undone only when the page core reports it. The
                    // system bars are refreshed only for an AppHost.
                    if (currentPage is AppPage) {
                        // 当前页面是否需要处理
                        if (currentPage.pageCore.isVideoEmbeddedFullScreen()) {
                            currentPage.pageCore.setVideoEmbeddedFullScreen(false)
                            currentPage.exitVideoFullscreen()
                            currentPage.refreshLayout()

                            if (host is AppHost) {
                                SystemBarHelper.of(host.activity).refresh()
                            }
                        }
                        // The style is always reset for an AppPage, deferred like the enter path.
                        currentPage.post {
                            currentPage.setFullscreenStyle(false, false)
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查当前是否处在全屏模式
     */
    fun isInFullscreenMode(): Boolean {
        return isFullscreenMode
    }

    /**
     * Returns the same global flag as the form without arguments. pageId and playerId do not
     * change the result.
     */
    fun isInFullscreenMode(pageId: Int, playerId: String): Boolean {
        return isFullscreenMode
    }

    /**
     * 检查当前页面是否处在小窗中
     */
    fun isInPipMode(host: Host): Boolean {
        // Asks the window rather than the recorded context fields, so the answer reflects what the
        // window is showing.
        return isVideoInPipMode(host) || isLivePlayerInPipMode(host) || isLivePusherInPipMode(host)
    }

    /**
     * 检查当前视频是否处在小窗中
     */
    fun isVideoInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).isVideoInPip()
    }

    /**
     * 检查当前直播放是否处在小窗中
     */
    fun isLivePlayerInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).isLivePlayerInPip()
    }

    /**
     * 检查当前直播推流是否处在小窗中
     */
    fun isLivePusherInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).isLivePusherInPip()
    }

    /**
     * A null context field compares unequal to the page's core, so only a recorded PiP owner
     * matches.
     */
    fun isPageNeedKeep(page: Page): Boolean {
        return videoPlayerInPipMode?.pageCore() == page.pageCore
                || livePlayerInPipMode?.pageCore() == page.pageCore
                || livePusherInPipMode?.pageCore() == page.pageCore
    }

    /**
     * Checks video, live player and live pusher in turn and returns true on the first one whose
     * page core matches.
     */
    fun isLaunchPipPage(pageCore: PageCore): Boolean {
        if (videoPlayerInPipMode?.pageCore() == pageCore) {
            return true
        }
        if (livePlayerInPipMode?.pageCore() == pageCore) {
            return true
        }
        if (livePusherInPipMode?.pageCore() == pageCore) {
            return true
        }
        return false
    }

    /**
     * Logs the request and delegates. The orientation defaults to portrait.
     */
    fun startFullscreenMode(host: Host, pageId: Int, playerId: String, fullscreenOrientation: Int = Configuration.ORIENTATION_PORTRAIT) {
        FLog.i(TAG, "startFullscreenMode pageId = $pageId, playerId = $playerId")
        startFullscreen(host, pageId, playerId, fullscreenOrientation)
    }

    fun stopFullscreenMode(host: Host) {
        FLog.i(TAG, "stopFullscreenMode")
        stopFullScreen(host)
    }

    /**
     * On entry videoPlayer is the player the window shows fullscreen, and on exit it is the inline
     * player that took the service back.
     */
    interface OnFullscreenStateCallback {
        fun onFullscreenStateChanged(pageId: Int, videoPlayer: VideoPlayer, playerId: String, isFullscreen: Boolean, orientation: Int, sessionId: Long)
    }

}
