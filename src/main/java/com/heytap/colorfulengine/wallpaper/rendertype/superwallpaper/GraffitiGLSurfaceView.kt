/*
 * GL wallpaper view that draws through a GraffitiRenderer on request and reacts when a system
 * setting for the lock-screen clock position changes. init must run first: it installs the
 * renderer that every later cast to GraffitiRenderer relies on, and it registers an observer whose
 * callbacks run on the main looper. When the setting changes, the renderer's default height is
 * reset, and stage 1 is restarted if the tracked wallpaper state is 2. release frees the renderer
 * on the GL thread and unregisters the observer.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import app.common.LogUtils
import app.common.ScreenUtil
import com.heytap.colorfulengine.wallpaper.services.BaseSuperWallpaperService

/**
 * 使用OpenGL渲染涂鸦壁纸
 */
open class GraffitiGLSurfaceView(context: Context) :
    BaseSuperWallpaperGLSurfaceView(context) {

    private var settingsObserver: SettingsValueChangeContentObserver? = null
    override fun init(context: Context) {
        super.init(context)
        renderer = GraffitiRenderer(context)
        setRenderer(renderer)
        // 手动驱动刷新循环
        renderMode = RENDERMODE_WHEN_DIRTY

        // 注册锁屏自适应高度变化监听器
        val observer = SettingsValueChangeContentObserver(Handler(context.mainLooper))
        settingsObserver = observer
        // notifyForDescendants is true, so changes to URIs below this setting's URI also trigger
        // onChange.
        context.contentResolver.registerContentObserver(
            Settings.System.getUriFor("oplus_keyguardstyle_clock_bottom_position"),
            true, observer
        )
    }

    inner class SettingsValueChangeContentObserver(handler: Handler) :
        ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // The value is only logged here and is not passed to the renderer.
            val lockMarginTop = ScreenUtil.getClockBottomPosition(context)
            LogUtils.debug(TAG, "lockMarginTop:$lockMarginTop")
            (renderer as GraffitiRenderer).resetDefaultHeight()

            // 当前状态为 2 时，重新启动阶段 1
            if (BaseSuperWallpaperService.StateTracker.lastState == 2) {
                this@GraffitiGLSurfaceView.startStage(1, true)
            }
        }
    }

    fun getAodToLockVideoTid(): Int? {
        return (renderer as GraffitiRenderer).getAodToLockVideoTid()
    }

    fun getLockToAodVideoTid(): Int? {
        return (renderer as GraffitiRenderer).getLockToAodVideoTid()
    }

    fun release() {
        LogUtils.debug(TAG, "GraffitiGLSurfaceView released!!!")
        // Renderer cleanup is queued to the GL thread, where its context is current, while the
        // observer is removed at once on the calling thread.
        queueEvent {
            renderer?.release()
        }
        settingsObserver?.let {
            context.contentResolver.unregisterContentObserver(it)
        }
        // Clearing the field makes a second release skip unregistering.
        settingsObserver = null
    }

    companion object {
        private const val TAG = "GraffitiGLSurfaceView"
    }
}
