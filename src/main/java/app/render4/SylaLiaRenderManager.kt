/*
 * Keeps one SylaLiaView per flag in a RenderGroupImpl and wires the group's surface, release, fold
 * and display callbacks to those views. createRenders detaches every current surface, passes the
 * incoming flags to evictPages, then rebuilds or adds one view per config. Surfaces that arrive
 * later through the surface listener take the scene id and panoramic AOD state cached by
 * onSceneChange. release flushes the whole group.
 */
package app.render4

import android.app.Application
import app.common.LogUtils
import app.graffiti.SylaLiaView
import app.render.RenderGroupImpl
import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import config.ConfigUtil
import screen.ScreenControlUtil
import wallpaper.graffiti.PhotoGraffitiConfig

/**
 * 同一个桌面不同flags使用不同的PhotoGraffitiView
 */
class SylaLiaRenderManager {
    /**
     * Cached from the latest onSceneChange so that surfaces attached afterwards start in the
     * current scene. It stays -1 until the first scene change.
     */
    private var sceneId = -1
    private var isPanoramicAod = false
    private val renderMap = RenderGroupImpl<SylaLiaView>()

    /**
     * A flag already in the map keeps its view and reinitializes it with the new config, while an
     * unseen flag gets a fresh view. If the configs repeat a flag, the later config reinitializes
     * the view that the earlier one created.
     */
    private fun applyRenderConfig(application: Application, renderConfig: PhotoGraffitiConfig) {
        if (renderMap.contains(renderConfig.flag)) {
            renderMap.get(renderConfig.flag)?.initialize(application, renderConfig)
            LogUtils.debug(TAG, "reBuild flag:${renderConfig.flag}")
        } else {
            renderMap.put(renderConfig.flag, SylaLiaView(application, renderConfig))
            LogUtils.debug(TAG, "create flag:${renderConfig.flag}")
        }
    }

    fun createRenders(application: Application, renderConfigs: ArrayList<PhotoGraffitiConfig>) {

        val validFlags = ArrayList<Int>(renderConfigs.size)
        renderConfigs.forEach {
            validFlags.add(it.flag)
        }
        LogUtils.debug(TAG, "create flagMap:$validFlags")

        // Before eviction and rebuilding, every existing view gets a null 0 by 0 surface with
        // scene -1, the same detach that fold changes use.
        renderMap.snapshot().forEach { (_,render) ->
            render.setSurface(null, 0, 0, -1, false)
        }

        renderMap.evictPages(validFlags)

        renderConfigs.forEach {
            applyRenderConfig(application, it)
        }
    }

    fun onSceneChange(sceneInfo: SceneInfo) {
        sceneId = sceneInfo.sceneId
        isPanoramicAod = sceneInfo.isPanoramicAod
        renderMap.snapshot().forEach { (flags, render) ->
            LogUtils.debug(TAG, "onSceneChange [sceneInfo:$sceneInfo, flags:$flags]")
            render.setScene(sceneInfo)
        }
    }

    fun release() {
        renderMap.flush()
        LogUtils.debug(TAG, "release")
    }

    init {
        renderMap.create()
        renderMap.setSurfaceListener { render, surfaceInfo, surface ->
            render.setSurface(
                surface,
                surfaceInfo.width,
                surfaceInfo.height,
                sceneId,
                isPanoramicAod
            )
            LogUtils.debug(TAG, "setSurface $surfaceInfo, flags:${surfaceInfo.flag}")
        }
        // Releasing a view also releases its engine, with the view released first.
        renderMap.setReleaseListener { render ->
            render.release()
            render.getEngine().release()
        }
        renderMap.setFoldListener { foldScreenInfo ->
            renderMap.snapshot().forEach { (flags, render) ->
                LogUtils.debug(
                    TAG,
                    "onFoldStateChange [foldScreenInfo:$foldScreenInfo, flags:$flags]"
                )
                render.setSurface(null, 0, 0, -1, false)
            }
        }

        renderMap.setDisplayStateListener(object : ConfigUtil.DisplayStateCallback {
            override fun onDisplayOn() {

            }

            // The freeze task is cancelled once per stored view, so with no views it is not
            // cancelled at all.
            override fun onDisplayOff() {
                renderMap.snapshot().forEach { (flags, render) ->
                    LogUtils.debug(TAG, "onDisplayOff [flags:$flags]")
                    ScreenControlUtil.cancelFreezeTask()
                }
            }
        })
    }

    companion object {
        private const val TAG = "SylaLiaRenderManager"
    }
}
