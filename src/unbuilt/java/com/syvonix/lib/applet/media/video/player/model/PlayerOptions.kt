/*
 * Holds a video player's settings, builds them from JSON and applies later partial updates to a
 * live instance. fromJson parses with Gson, then rewrites src through handleVideoUrl and
 * normalizes playBtnPosition and pictureInPictureMode. mergeOptions copies fields from a patch
 * instance by reflection and reports each change through callbacks, so callers react only to
 * fields that actually moved. Poster paths are resolved only when requested, against the Host's
 * app config.
 */
package com.syvonix.lib.applet.media.video.player.model

import android.graphics.Color
import android.util.Patterns
import android.webkit.URLUtil
import com.syvonix.lib.applet.m.a.a
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.enum_.DecoderType
import com.syvonix.lib.applet.modules.ext.h
import com.syvonix.lib.applet.modules.ext.n
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.d1
import com.syvonix.lib.applet.utils.h1
import com.syvonix.lib.applet.utils.j
import com.google.gson.Gson
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Every var here is a candidate for mergeOptions, which walks the declared fields by name, so
 * renaming a property changes which patch keys match.
 */
data class PlayerOptions(
    var isSameLayer: Boolean = false,
    var videoPlayerId: String = "",
    var position: Position? = null,
    var style: Style? = null,

    var src: String = "",
    var duration: Long = 0,
    var autoplay: Boolean = false,
    var loop: Boolean = false,
    var muted: Boolean = false,
    var initialTime: Float = 0f,
    var poster: String = "",
    var title: String = "",

    var controls: Boolean = true,
    var showProgress: Boolean = true,
    var showFullscreenBtn: Boolean = true,
    var showPlayBtn: Boolean = true,
    var showCenterPlayBtn: Boolean = true,
    var showMuteBtn: Boolean = false,

    var showBottomProgress: Boolean = true,
    var showCastingButton: Boolean = false,
    var showScreenLockButton: Boolean = false,
    var showSnapshotButton: Boolean = false,
    var showBackgroundPlaybackButton: Boolean = true,

    var danmuList: List<DanmakuItem> = emptyList(),
    var danmuBtn: Boolean = false,
    var enableDanmu: Boolean = false,

    var enableProgressGesture: Boolean = true,
    var enablePlayGesture: Boolean = false,
    var vslideGesture: Boolean = false,
    var vslideGestureInFullscreen: Boolean = true,

    var direction: Int? = null,
    var enableAutoRotation: Boolean = false,

    var playBtnPosition: String = PlayBtnPosition.BOTTOM.value,
    var objectFit: String = ObjectFit.CONTAIN.value,

    var autoPauseIfNavigate: Boolean = true,
    var autoPauseIfOpenNative: Boolean = true,

    var pictureInPictureMode: List<String>? = null,
    var pictureInPictureShowProgress: Boolean = false,
    var pictureInPictureInitPosition: String = "",

    var backgroundPoster: String = "",

    var decoderType: DecoderType = DecoderType.MEDIA_PLAYER
) {

    // A null mode list counts as neither pop nor push.
    val isPopMode: Boolean
        get() = pictureInPictureMode?.contains("pop") ?: false

    val isPushMode: Boolean
        get() = pictureInPictureMode?.contains("push") ?: false

    data class Style(
            var borderRadius: Float?,
            var borderWidth: Float?
    )

    data class DanmakuItem(
        var text: String = "",
        var time: Long = 0,
        var color: String = ""
    ) {

        /**
         * Any parse failure, including an empty color string, falls back to white rather than
         * propagating.
         */
        val colorValue: Int
            get() {
                return try {
                    ColorUtil.parseColor(color)
                } catch (e: Throwable) {
                    Color.WHITE
                }
            }

        /**
         * Scales time by 1000, so a time of 3 gives 3000.
         */
        val timeInMills get() = time * 1000

    }

    enum class PlayBtnPosition(val value: String) {
        BOTTOM("bottom"),
        CENTER("center")
    }

    enum class ObjectFit(val value: String) {
        CONTAIN("contain"),
        FILL("fill"),
        COVER("cover")
    }

    // Mutates patchOptions as well as this instance, and reports through the callbacks
    // synchronously, in field declaration order.
    fun mergeOptions(
        patchOptions: PlayerOptions,
        keys: List<String>? = null,
        onValueChanged: (String, Any?) -> Unit,
        onComplete: ((Int, PlayerOptions) -> Unit)? = null
    ) {
        // Keeps the current start offset when a new source arrives, e.g. current src "a.mp4" with
        // initialTime 12.5 and patch src "b.mp4" makes the patch carry 12.5 instead of its own
        // value.
        if (patchOptions.src.isNotEmpty() && patchOptions.src != src && initialTime > 0) {
            patchOptions.initialTime = initialTime
        }
        // Named keys with no matching declared field are silently dropped; null or empty keys
        // means every declared field.
        val selectedKeys = if (keys.isNullOrEmpty())
            PlayerOptions::class.java.declaredFields.toList()
        else
            keys.mapNotNull { PlayerOptions::class.java.declaredFields.find { field -> field.name == it } }

        val changedFields = mutableListOf<Field>()
        selectedKeys.forEach {
            // Final fields, such as the static SRC_NOT_EXISTS constant, are never copied.
            if (Modifier.isFinal(it.modifiers)) {
                return@forEach
            }
            it.isAccessible = true
            val patchValue = it.get(patchOptions)
            val value = it.get(this)
            // direction is copied even when the patch sets it to null, initialTime whenever
            // non-null even if unchanged, and everything else only when non-null and different.
            if ((it.name == "direction" && patchValue != value) ||
                (it.name == "initialTime" && patchValue != null) ||
                (patchValue != null && patchValue != value)
            ) {
                it.set(this, patchValue)
                onValueChanged(it.name, patchValue)
                changedFields.add(it)
            }
            it.isAccessible = false
        }
        // The count lets callers skip work when the patch changed nothing.
        onComplete?.invoke(changedFields.size, this)
    }

    private fun resolveLocalImagePath(host: Host, path: String): String {
        // Blank, network and j.a-accepted paths are returned untouched.
        if (path.isBlank() || URLUtil.isNetworkUrl(path) || j.a(path)) {
            return path
        }
        val appConfig = host.appConfig
        val localPath = appConfig.getLocalFileAbsolutePath(host.activity.applicationContext, path)
        if (!localPath.isNullOrEmpty()) {
            return localPath
        }
        // 以 / 开头的路径，再到 d1.c 对应的目录中查找
        if (path.startsWith("/") && a.a(appConfig.appId)) {
            val file = d1.c(host, path.removePrefix("/"))
            if (file.exists()) {
                return file.absolutePath
            }
        }
        // Falls back to the unresolved input so callers always get a string.
        return path
    }

    fun getBackgroundPoster(host: Host): String = resolveLocalImagePath(host, backgroundPoster)

    fun getPoster(host: Host): String = resolveLocalImagePath(host, poster)

    companion object {

        // Prefixed to the requested src when no local file is found, so consumers can detect the
        // failure and still read the original path.
        const val SRC_NOT_EXISTS = "src not exists@"

        fun fromJson(host: Host, json: String, gson: Gson): PlayerOptions {
            return gson.fromJson(json, PlayerOptions::class.java).apply {
                src = handleVideoUrl(host, src)
                // Any value other than "center", such as "top", becomes "bottom".
                if (playBtnPosition != PlayBtnPosition.CENTER.value) {
                    playBtnPosition = PlayBtnPosition.BOTTOM.value
                }
                // Guarantees a non-null list, so isPopMode and isPushMode need not handle a
                // missing field.
                if (pictureInPictureMode == null) {
                    pictureInPictureMode = emptyList()
                }
            }
        }

        fun handleVideoUrl(host: Host, src: String?): String {
            FLog.d("PlayerOptions", "handleVideoUrl src = $src")
            // Null and empty sources both yield an empty string.
            if (src.isNullOrEmpty()) {
                return ""
            }
            val appConfig = host.appConfig
            val tempSrc = h1.a(src)
            FLog.d("PlayerOptions", "handleVideoUrl tempSrc = $tempSrc")
            // video src 支持网络地址
            if (Patterns.WEB_URL.matcher(tempSrc).matches()) {
                // The check runs on the h1.a result, but the original src is returned.
                return src
            }
            // When a.a accepts the appId, d1.c is tried first and the app config is only a
            // fallback.
            val file = if (a.a(appConfig.appId)) {
                var file = d1.c(host, src)
                if (!file.exists()) {
                    // 兜底：从 appConfig 获取本地文件
                    file = appConfig.getLocalFile(host.activity, src)
                }
                file
            } else {
                appConfig.getLocalFile(host.activity, src)
            }
            // When n.f reports the file, the prefixed marker is returned instead of a path.
            if (n.f(file)) {
                FLog.e("PlayerOptions", "handleVideoUrl: file not exists, src = $src")
                return SRC_NOT_EXISTS + src
            }

            val mimeType = file?.let { n.d(it) }
            // isNotVideo depends on both mime-type checks passing through h.a; when true the
            // caller keeps the original src rather than an absolute path.
            val isNotVideo = h.a(mimeType?.startsWith("video")) && h.a(mimeType?.startsWith("audio"))
            if (isNotVideo) {
                return src
            }
            return file!!.absolutePath
        }

    }
}
