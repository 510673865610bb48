/*
 * Keeps one video renderer per config flag and connects the renderers to surface, fold, display,
 * visibility, power and scene events. The constructor wires the group's listeners once. After
 * that, resetRenders creates or rebuilds renderers, and the listeners push surfaces and state into
 * each renderer's player controller. init registers the surface message handler on the shared
 * MessageBus and sets up the player globals. release removes that handler, flushes the group and
 * sets up the globals again with debug off.
 */
package app.video.render

import android.app.Application
import app.bus.MessageBus
import app.bus.MessageHandler
import app.common.LogUtils
import config.ConfigUtil
import app.render.RenderGroupImpl
import app.wallpaper.message.SurfaceEventMessage
import cache.KeyedCache
import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import com.oplus.tblplayer.TBLPlayerManager
import com.oplus.tblplayer.config.GlobalsConfig
import contract.VideoDisplay
import video.render.config.VideoRenderConfig
import video.view.VideoView2

class VideoRenderManager {
    companion object {
        private const val TAG = "VideoRenderManager"
    }

    /**
     * Refers to the RenderGroupImpl built in init, so the listener callbacks and the public
     * methods all act on the same renderers, keyed by flag.
     */
    private val renderers: KeyedCache<VideoDisplay>
    /**
     * Kept as a single instance so that the contains and remove checks in init and release find
     * the same object in the MessageBus list.
     */
    private val messageHandler = object : MessageHandler<SurfaceEventMessage>() {
        override fun handle(message: SurfaceEventMessage) {
            // Pick the renderer for the message flag, falling back to its paired flag
            when (message.flag) {
                // Each flag is checked against two renderer keys and the first present wins: flag
                // 0 uses key 2, else key 3. An unknown flag gives null, so no surface is set, but
                // the message is still logged.
                0 -> {
                    renderers[2] ?: renderers[3]
                }

                1 -> {
                    renderers[34] ?: renderers[35]
                }

                2 -> {
                    renderers[18] ?: renderers[19]
                }

                else -> null
            }?.run {
                playerController.setNamedSurface(message.surfaceName, message.surface)
            }
            LogUtils.debug(TAG, "setExternalSurface $message, flags:${message.flag}")
        }
    }

    init {
        val renderGroup = RenderGroupImpl<VideoDisplay>()
        renderGroup.create()

        renderGroup.setSurfaceListener { render, message, surface ->
            render.playerController.setSurface(surface, message.width, message.height)
            LogUtils.debug(TAG, "setSurface $message, flags:${message.flag}")
        }
        renderGroup.setReleaseListener { render ->
            render.playerController.release()
        }
        // Each renderer first gets the new fold info, then has its surface detached at size 0 by 0
        // until the surface listener supplies one again.
        renderGroup.setFoldListener { foldScreenInfo ->
            for ((flags, render) in renderGroup.snapshot()) {
                LogUtils.debug(TAG, "onFoldStateChange [foldScreenInfo:$foldScreenInfo, flags:${flags}]")
                render.onFoldStateChange(foldScreenInfo)
                render.playerController.setSurface(null, 0, 0)
            }
        }
        renderGroup.setDisplayStateListener(object : ConfigUtil.DisplayStateCallback {
            override fun onDisplayOn() {
            }

            override fun onDisplayOff() {
                for ((flags, render) in renderGroup.snapshot()) {
                    LogUtils.debug(TAG, "onDisplayOff [flags:${flags}]")
                    render.onDisplayOff()
                }
            }
        })
        renderGroup.setVisibleListener { view, wallpaperVisibleMessage ->
            LogUtils.debug(TAG, "onVisibleChange [visible:${wallpaperVisibleMessage.visible}, flags:${wallpaperVisibleMessage.flag}]")
            view.onVisibleChange(wallpaperVisibleMessage.visible)
        }
        renderGroup.setPowerDisplayListener(object : ConfigUtil.PowerDisplayListener {
            override fun onPowerDisplayEvent(eventType: Int) {
                for ((flags, render) in renderGroup.snapshot()) {
                    LogUtils.debug(TAG, "onPowerDisplayEvent [eventType:$eventType, flags:${flags}]")
                    render.onPowerDisplayEvent(eventType)
                }
            }
        })
        this.renderers = renderGroup
    }

    fun onSceneChange(sceneInfo: SceneInfo) {
        for ((flags, render) in renderers.snapshot()) {
            render.onSceneChange(sceneInfo)
            LogUtils.debug(TAG, "onSceneChange [sceneInfo:$sceneInfo, flags:${flags}]")
        }
    }

    /**
     * Looks up the renderer by config.flag. An existing renderer is rebuilt in place, and a
     * missing one is created as a VideoView2. If a flag appears twice in a list, the second config
     * rebuilds the renderer that the first one created.
     */
    private fun createOrRebuildRender(
        application: Application,
        config: VideoRenderConfig,
    ) {
        val log: String
        if (renderers.contains(config.flag)) {
            renderers[config.flag]?.rebuild(application, config)
            log = "reBuild flag:"
        } else {
            renderers.put(config.flag, VideoView2(application, config))
            log = "create flag:"
        }
        LogUtils.debug(TAG, "$log${config.flag}")
    }

    fun resetRenders(
        application: Application,
        renderConfigs: ArrayList<VideoRenderConfig>,
    ) {
        val flagMap = renderConfigs.map { it.flag }
        LogUtils.debug(TAG, "create flagMap:$flagMap")
        // Every current renderer is detached from its surface before the group is trimmed and
        // rebuilt, including renderers whose flag stays in the list.
        for ((_, render) in renderers.snapshot()) {
            render.playerController.setSurface(null, 0, 0)
        }
        // The new flag list goes to evictPages before any config is applied, so
        // createOrRebuildRender sees only the renderers that the group kept.
        renderers.evictPages(flagMap)
        renderConfigs.forEach { config ->
            createOrRebuildRender(application, config)
        }
    }

    fun init(application: Application) {
        LogUtils.debug(TAG, "init")
        // Register the surface message handler once
        synchronized(MessageBus.handlers) {
            val handlerList = MessageBus.handlers.getOrPut(SurfaceEventMessage::class.java) { ArrayList() }
            if (!handlerList.contains(messageHandler)) {
                handlerList.add(messageHandler)
            } else {
                LogUtils.warn("MessageRouter", "Handler already registered: $messageHandler")
            }
        }

        TBLPlayerManager.initGlobals(
            application,
            GlobalsConfig.Builder(application)
                .setDebug(true)
                .setEnableAssertions(false)
                .build()
        )

    }

    fun release(application: Application?) {
        LogUtils.debug(TAG, "release")
        // Unregister the surface message handler and drop the empty entry
        synchronized(MessageBus.handlers) {
            val handlerList = MessageBus.handlers[SurfaceEventMessage::class.java]
            if (handlerList != null) {
                if (handlerList.contains(messageHandler)) {
                    handlerList.remove(messageHandler)
                } else {
                    LogUtils.warn("MessageRouter", "Handler not found: $messageHandler")
                }
                if (handlerList.isEmpty()) {
                    MessageBus.handlers.remove(SurfaceEventMessage::class.java)
                }
            }
        }
        renderers.flush()
        // A null application skips the globals reset, but the handler is still removed and the
        // group flushed.
        application?.run {
            TBLPlayerManager.initGlobals(
                this,
                GlobalsConfig.Builder(this)
                    .setDebug(false)
                    .setEnableAssertions(false)
                    .build()
            )

        }
    }

}
