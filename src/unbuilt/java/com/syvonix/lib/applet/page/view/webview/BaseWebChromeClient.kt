/*
 * Shows a WebView's fullscreen video view by wrapping it in a black container added to the
 * activity's decor view, and removes it again when the page leaves fullscreen. Before showing, it
 * records the requested orientation and the system UI visibility so that hiding can restore them.
 * FullscreenHelper is told on entry and exit when a host is set. After the view is shown, a script
 * asks the page whether the fullscreen video is taller than it is wide, and the activity is
 * rotated to match. A non-null customView marks fullscreen as active, so show and hide work as a
 * pair.
 */
package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.CustomViewCallback
import android.widget.FrameLayout

import com.syvonix.lib.applet.fullscreen.FullscreenHelper
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.webview.WebChromeClient

abstract class BaseWebChromeClient(protected val activity: Activity) : WebChromeClient() {

    /**
     * These fields hold the fullscreen state between show and hide; -1 means that no value has
     * been saved.
     */
    private var customViewCallback: CustomViewCallback? = null
    private var customView: View? = null
    private var fullscreenContainer: FrameLayout? = null
    private var originalSystemUiVisibility: Int = -1
    private var screenOrientation: Int = -1

    internal var host: Host? = null

    override fun getVideoLoadingProgressView(): View? {
        // A blank, full-size frame is used as the loading view for video.
        return FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * 检测全屏 video 的实际方向：返回 "portrait" 或 "landscape"，
     * 返回 "" 表示本次不需调整方向。
     */
    private val jsFullscreenVideoOrientation = """
            (function() {
                try {
                    var d = document, el = d.fullscreenElement || d.webkitFullscreenElement;
                    if (!el) return "";
                    var v = el.tagName === "VIDEO" ? el
                        : (el.getElementsByTagName ? el.getElementsByTagName("video")[0] : null);
                    if (!v) return "";
                    var w = v.videoWidth, h = v.videoHeight;
                    if (!w || !h) {
                        var r = v.getBoundingClientRect();
                        w = r.width, h = r.height;
                    }
                    return w && h ? (h > w ? "portrait" : "landscape") : "";
                } catch (e) {
                    return "";
                }
            })();
        """

    private fun applyFullscreenOrientation() {
        // Only a FinHTMLWebChromeClient with a webview can run the script; otherwise the
        // orientation stays as it was.
        val executor = (this as? FinHTMLWebChromeClient)?.webview ?: return
        executor.executeJavaScript(jsFullscreenVideoOrientation, object : ValueCallback<String?> {
            override fun onReceiveValue(result: String?) {
                // The result is trimmed of double quotes, so a quoted "portrait" compares equal to
                // portrait; an empty or unexpected result keeps the current orientation.
                val orientation = result?.trim('"')
                if (orientation == "portrait" || orientation == "landscape") {
                    val ori = if (orientation == "portrait")
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    activity.runOnUiThread { applyOrientation(ori) }
                } else {
                    FLog.d(TAG, "applyFullscreenOrientation keep, result=$result")
                }
            }
        })
    }

    /** JS 回调已切回 UI 线程，直接换向。 */
    private fun applyOrientation(orientation: Int) {
        // The script answers asynchronously, so fullscreen may already have ended; it is also
        // skipped when the orientation already matches.
        if (customView == null || activity.requestedOrientation == orientation) {
            return
        }
        FLog.d(TAG, "applyFullscreenOrientation orientation=$orientation")
        activity.requestedOrientation = orientation
    }

    private fun hideCustomView() {
        if (customView == null) {
            return
        }
        val decor = activity.window.decorView as FrameLayout
        // The saved visibility is restored once and reset to -1, so a repeated hide cannot reapply
        // a stale value.
        if (this.originalSystemUiVisibility != -1) {
            decor.systemUiVisibility = this.originalSystemUiVisibility
            this.originalSystemUiVisibility = -1
        }
        fullscreenContainer?.setBackgroundColor(Color.WHITE)
        decor.removeView(fullscreenContainer)
        fullscreenContainer = null
        this.customView = null
        // The WebView is told the view is gone only after the container has been detached and the
        // state cleared.
        this.customViewCallback?.onCustomViewHidden()

        if (activity.requestedOrientation != screenOrientation) {
            // 退出全屏时恢复进入全屏前的屏幕方向
            activity.requestedOrientation = screenOrientation
        }

        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        (this as? FinHTMLWebChromeClient)?.webview?.webView?.clearFocus()
        host?.let {
            FullscreenHelper.onExitFullscreen(activity, it)
        }
    }

    private fun showCustomView(view: View, callback: CustomViewCallback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            // A second fullscreen request while one is active is dismissed at once, keeping the
            // first.
            callback.onCustomViewHidden()
            return
        }

        // This is captured before any change so that hideCustomView can restore the pre-fullscreen
        // orientation.
        screenOrientation = activity.requestedOrientation
        val decor = activity.window.decorView as FrameLayout
        originalSystemUiVisibility = decor.systemUiVisibility
        fullscreenContainer = FullscreenContainer(activity).apply {
            addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        fullscreenContainer?.setBackgroundColor(Color.BLACK)
        decor.addView(fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        customView = view
        customViewCallback = callback

        host?.let {
            FullscreenHelper.onEnterFullscreen(activity, it)
        }

        // This runs last because applyOrientation does nothing until customView has been set.
        applyFullscreenOrientation()
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        showCustomView(view, callback)
    }

    override fun onHideCustomView() {
        hideCustomView()
    }

    companion object {
        private const val TAG = "BaseWebChromeClient"
    }
}
