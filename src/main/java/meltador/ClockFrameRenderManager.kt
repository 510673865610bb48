/*
 * Manages the lock-screen clock renders, one per config flag, inside a keyed registry whose
 * listeners forward surface, fold, visibility and display-state events to every render.
 * setRenderConfigs detaches all surfaces, creates or updates a render for each config and hooks
 * system time updates to every render's video renderer. onSceneChange stores the scene id and
 * panoramic-AOD flag that the surface listener later reads, so the scene should be set before
 * surfaces arrive. release tears down the keyguard clock manager and then flushes the registry.
 */
package meltador

import android.app.Application
import android.view.Surface
import cache.KeyedCache
import app.clock.ClockFrameController
import app.clockframe.render.ClockFrameRenderConfig
import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import app.common.LogUtils
import config.ConfigUtil
import app.wallpaper.message.WallpaperEventMessage
import app.wallpaper.message.WallpaperVisibleMessage
import app.render.RenderGroupImpl
import app.clock.MeltaDor as ClockRender
import screeninfo.FoldScreenInfo
import app.storage.KeyguardClockManager


/**
 * 锁屏时钟Render管理器
 */
class ClockFrameRenderManager {
    /**
     * Read by the surface listener at call time; stays -1 until onSceneChange runs.
     */
    private var sceneId = INVALID_SCENE_ID
    private var isPanoramicAod = false
    /**
     * The listeners below call snapshot() and so loop over whatever renders the registry holds
     * when each event fires.
     */
    private val renderRegistry: KeyedCache<ClockRender> = RenderGroupImpl<ClockRender>().apply {
        create()
        setSurfaceListener { render, message: WallpaperEventMessage, surface: Surface? ->
            render.videoRenderer.setSurface(
                surface,
                message.width,
                message.height,
                sceneId,
                isPanoramicAod
            )
            LogUtils.debug(TAG, "setSurface $surface, flags:" + message.flag)
        }
        setReleaseListener { render ->
            render.release()
            render.videoRenderer.release()
        }
        // On a fold change each render gets the new fold info and its surface is detached with a
        // zero size and the invalid scene id.
        setFoldListener { foldScreenInfo: FoldScreenInfo ->
            snapshot().forEach { (flag, render) ->
                LogUtils.debug(
                    TAG,
                    "onFoldStateChange [foldScreenInfo:$foldScreenInfo, flags:$flag]"
                )
                render.videoRenderer.setListener(foldScreenInfo)
                render.videoRenderer.setSurface(null, 0, 0, INVALID_SCENE_ID, false)
            }
        }
        setVisibleListener { view, wallpaperVisibleMessage: WallpaperVisibleMessage ->
            LogUtils.debug(
                TAG,
                "onVisibleChange [visible:" + wallpaperVisibleMessage.visible + ", flags:" + wallpaperVisibleMessage.flag + "]"
            )
            view.videoRenderer.setMute(wallpaperVisibleMessage.visible)
        }
        setDisplayStateListener(object : ConfigUtil.DisplayStateCallback {
            // Hides each render and then starts its video renderer.
            override fun onDisplayOff() {
                snapshot().forEach { (flag, render) ->
                    LogUtils.debug(TAG, "onDisplayOff [flags:$flag]")
                    render.hide()
                    render.videoRenderer.start()
                }
            }

            override fun onDisplayOn() {
                snapshot().forEach { (flag, render) ->
                    LogUtils.debug(TAG, "onDisplayOn [flags:$flag]")
                    render.show()
                }
            }
        })
    }

    companion object {
        private const val TAG = "ClockFrameRenderManager"
        private const val INVALID_SCENE_ID = -1
    }

    /**
     * Example: if configs have flags [1, 2] and flag 2 is already registered, render 2 is updated
     * in place and render 1 is newly created.
     */
    fun setRenderConfigs(
        application: Application,
        renderConfigs: ArrayList<ClockFrameRenderConfig>
    ) {
        val createFlags: List<Int> = renderConfigs.map { it.flag }
        LogUtils.debug(TAG, "create flags:$createFlags")
        // Surfaces of all registered renders are detached before the registry is changed.
        renderRegistry.snapshot().forEach { (flag, render) ->
            render.videoRenderer.setSurface(null, 0, 0, INVALID_SCENE_ID, false)
        }
        renderRegistry.evictPages(createFlags)
        renderConfigs.forEach {
            createOrRebuildRender(application, it)
        }
        KeyguardClockManager.getInstance(application).bindSystemUi()
        // Setting the listener replaces any earlier one, so repeated calls do not stack listeners;
        // null times are skipped.
        KeyguardClockManager.getInstance(application).timeListener = KeyguardClockManager.SystemTimeListener {
            renderRegistry.snapshot().forEach { (flag, render) ->
                it?.let { millis: Long ->
                    render.videoRenderer.onPosition(true, millis)
                }
            }
        }
    }

    private fun createOrRebuildRender(
        application: Application,
        renderConfig: ClockFrameRenderConfig
    ) {
        // Existing renders keep their instance and only receive the new config.
        if (renderRegistry.contains(renderConfig.flag)) {
            LogUtils.debug(TAG, "reBuild flag:" + renderConfig.flag)
            val render = renderRegistry[renderConfig.flag]
            render?.updateConfig(application, renderConfig)
        } else {
            LogUtils.debug(TAG, "create flag:" + renderConfig.flag)
            val render = ClockFrameController(application, renderConfig)
            renderRegistry.put(renderConfig.flag, render)
        }
    }

    /**
     * Only logs; renders are built by setRenderConfigs.
     */
    fun init(application: Application) {
        LogUtils.debug(TAG, "init")
    }

    /**
     * Fields are set before forwarding so later surface events use the new scene.
     */
    fun onSceneChange(sceneInfo: SceneInfo) {
        sceneId = sceneInfo.sceneId
        isPanoramicAod = sceneInfo.isPanoramicAod
        renderRegistry.snapshot().forEach { (flag, render) ->
            LogUtils.debug(TAG, "onSceneChange [sceneInfo:$sceneInfo, flags:$flag]")
            render.onSceneChange(sceneInfo)
        }
    }

    fun release(application: Application) {
        // The keyguard clock manager is destroyed before the registry is flushed.
        KeyguardClockManager.getInstance(application).destroy()
        renderRegistry.flush()
        LogUtils.debug(TAG, "release")
    }
}
