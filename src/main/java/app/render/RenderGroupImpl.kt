/*
 * Keeps renderers keyed by integer flags and routes wallpaper events to them. create() clears the
 * map, adds the two message handlers to the shared MessageBus handler lists under a lock, and
 * registers fold, display, power and rotation callbacks with ConfigUtil. flush() releases every
 * renderer and undoes all of those registrations, so the two calls belong in pairs. Surface and
 * visibility messages find their renderer by the message flag and hand it to a listener set by the
 * caller, while device-state callbacks are forwarded unchanged. evictPages moves renderers onto a
 * new flag list and releases any whose flag is no longer valid.
 */
package app.render

import android.view.Surface
import app.bus.MessageBus
import config.ConfigUtil
import app.bus.MessageHandler
import app.common.LogUtils
import app.wallpaper.message.WallpaperEventMessage
import app.wallpaper.message.WallpaperVisibleMessage
import cache.KeyedCache
import screeninfo.FoldScreenInfo
import screeninfo.ScreenRotationInfo

/**
 * Reads and writes of the renderer map take no lock; only access to MessageBus.handlers is
 * synchronized.
 */
class RenderGroupImpl<T> : KeyedCache<T> {
    companion object {
        private const val TAG = "RenderGroupImpl"
    }

    /**
     * mutableMapOf keeps insertion order, and evictPages relies on that order when it moves
     * renderers onto new flags.
     */
    private val renders = mutableMapOf<Int, T>()

    /**
     * A message whose flag has no renderer is dropped with a warning. When the holder or its
     * surface is null, the listener is still called, with a null surface, instead of being
     * skipped.
     */
    private val surfaceHandler = object : MessageHandler<WallpaperEventMessage>() {
        override fun handle(message: WallpaperEventMessage) {
            LogUtils.debug(TAG, "setSurface flags:" + message.flag)
            val flags = message.flag
            val surfaceHolder = message.surfaceHolder
            val surface = surfaceHolder?.surface
            val render = renders[flags]
            if (render == null) {
                LogUtils.warn(TAG, "setSurface render is null, flags:" + flags)
                return
            }
            if (surface != null) {
                surfaceListener?.invoke(render, message, surface)
                LogUtils.debug(TAG, "setSurface $surface, flags:$flags")
            } else {
                surfaceListener?.invoke(render, message, null)
                LogUtils.warn(TAG, "setSurface surface is null, flags:" + flags)
            }
        }
    }

    /**
     * Calls the visibility listener only when a renderer is registered for the message flag.
     */
    private val visibleHandler = object : MessageHandler<WallpaperVisibleMessage>() {
        override fun handle(message: WallpaperVisibleMessage) {
            LogUtils.debug(TAG, "onVisible flags:" + message.flag + " visible:" + message.visible)
            val flags = message.flag
            val render = renders[flags]
            if (render == null) {
                LogUtils.warn(TAG, "setSurface render is null, flags:" + flags)
                return
            }
            visibleListener?.invoke(render, message)
        }
    }

    /**
     * Each listener stays null until its setter runs; messages that arrive earlier find the
     * renderer but invoke nothing.
     */
    private var surfaceListener: ((render: T, message: WallpaperEventMessage, surface: Surface?) -> Unit)? = null
    private var visibleListener: ((render: T, message: WallpaperVisibleMessage) -> Unit)? = null
    private var releaseListener: ((render: T) -> Unit)? = null

    /**
     * These are the caller's listeners. The handler objects below are what ConfigUtil holds, and
     * they forward to these fields, so a listener can be swapped without registering again.
     */
    private var foldListener: ((FoldScreenInfo) -> Unit)? = null
    private var displayStateListener: ConfigUtil.DisplayStateCallback? = null
    private var powerDisplayListener: ConfigUtil.PowerDisplayListener? = null
    private var rotationListener: ConfigUtil.ScreenRotationListener? = null

    /**
     * Each of the four ConfigUtil handlers logs the event and then forwards it unchanged, or does
     * nothing if no listener is set.
     */
    private val foldHandler = object : ConfigUtil.FoldStateListener {
        override fun onFoldStateChange(foldScreenInfo: FoldScreenInfo) {
            LogUtils.debug(TAG, "onFoldStateChange foldScreenInfo:" + foldScreenInfo)
            foldListener?.invoke(foldScreenInfo)
        }
    }
    private val displayHandler = object : ConfigUtil.DisplayStateCallback {
        override fun onDisplayOff() {
            LogUtils.debug(TAG, "onDisplayOff")
            displayStateListener?.onDisplayOff()
        }

        override fun onDisplayOn() {
            LogUtils.debug(TAG, "onDisplayOn")
            displayStateListener?.onDisplayOn()
        }
    }
    private val powerHandler = object : ConfigUtil.PowerDisplayListener {
        override fun onPowerDisplayEvent(eventType: Int) {
            LogUtils.debug(TAG, "onPowerDisplayEvent eventType:" + eventType)
            powerDisplayListener?.onPowerDisplayEvent(eventType)
        }
    }

    private val rotationHandler = object : ConfigUtil.ScreenRotationListener {
        override fun onScreenRotation(screenRotationInfo: ScreenRotationInfo) {
            LogUtils.debug(TAG, "onScreenRotation screenRotationInfo:$screenRotationInfo")
            rotationListener?.onScreenRotation(screenRotationInfo)
        }
    }

    /**
     * When there are no more renderers than valid flags, renderers are taken in map order and
     * given validFlags by position. For example, {3:A, 7:B} with [1,2,5] becomes {1:A, 2:B} and
     * nothing is released. With more renderers than flags, no move happens: {1:A, 2:B, 3:C} with
     * [2,3] keeps B and C and releases A.
     */
    override fun evictPages(validFlags: List<Int>) {
        if (renders.keys.size <= validFlags.size) {
            //把现有的render按顺序重新对应到有效的flag上
            val tempList = mutableListOf<T?>()
            for (entry in renders.entries) {
                tempList.add(entry.value)
            }
            renders.clear()
            if (tempList.size <= validFlags.size) {
                for (index in 0 until tempList.size) {
                    val render = tempList[index]
                    // T may itself be nullable; a null value is dropped here and never reaches the
                    // release listener.
                    if (render == null) {
                        LogUtils.warn(TAG, "clearInvalidFlag add render is null, flag:" + index)
                        continue
                    }
                    renders[validFlags[index]] = render
                }
            }
        }
        // The keys are copied because the loop removes entries, and removing while iterating
        // renders.keys directly would throw ConcurrentModificationException.
        val currentFlags = renders.keys.toMutableList()
        LogUtils.debug(TAG, "clearInvalidFlag flags:$validFlags, currentFlags:$currentFlags")
        for (tempFlag in currentFlags) {
            // After a move every key comes from validFlags, so renderers are released here only
            // when there were more renderers than flags.
            if (!validFlags.contains(tempFlag)) {
                val render: T? = renders[tempFlag]
                if (render != null) {
                    releaseListener?.invoke(render)
                } else {
                    LogUtils.warn(TAG, "release render is null, flag:" + tempFlag)
                }
                renders.remove(tempFlag)
                LogUtils.debug(TAG, "release flag:" + tempFlag)
            }
        }
    }

    /**
     * The release listener sees every renderer before the map is emptied; if no listener is set,
     * the renderers are simply dropped.
     */
    override fun flush() {
        LogUtils.debug(TAG, "destroy")
        for (entry in renders.entries) {
            val render = entry.value
            releaseListener?.invoke(render)
        }
        renders.clear()
        // This uses the same lock as create. A list left empty is removed, so the bus keeps no
        // entry for a message type with no handlers. Calling flush a second time only logs the
        // missing handler.
        synchronized(MessageBus.handlers) {
            val handlers = MessageBus.handlers[WallpaperEventMessage::class.java]
            if (handlers != null) {
                if (handlers.contains(surfaceHandler)) {
                    handlers.remove(surfaceHandler)
                } else {
                    LogUtils.warn("MessageRouter", "Handler not found: $surfaceHandler")
                }
                if (handlers.isEmpty()) {
                    MessageBus.handlers.remove(WallpaperEventMessage::class.java)
                }
            }
        }
        synchronized(MessageBus.handlers) {
            val handlers = MessageBus.handlers[WallpaperVisibleMessage::class.java]
            if (handlers != null) {
                if (handlers.contains(visibleHandler)) {
                    handlers.remove(visibleHandler)
                } else {
                    LogUtils.warn("MessageRouter", "Handler not found: $visibleHandler")
                }
                if (handlers.isEmpty()) {
                    MessageBus.handlers.remove(WallpaperVisibleMessage::class.java)
                }
            }
        }
        // These mirror the four registrations made at the end of create.
        ConfigUtil.unregisterFoldStateListener(foldHandler)
        ConfigUtil.unregisterDisplayStateCallback(displayHandler)
        ConfigUtil.unregisterPowerDisplayListener(powerHandler)
        ConfigUtil.unregisterScreenRotationListener(rotationHandler)
    }

    /**
     * Returns the live map, not a copy, so later puts, evictions and flushes show through it.
     */
    override fun snapshot() = renders

    /**
     * The first value for a key wins. A duplicate is logged and ignored, so a renderer must be
     * evicted before its flag can take a new one.
     */
    override fun put(key: Int, value: T) {
        if (renders.containsKey(key)) {
            LogUtils.warn(TAG, "addRender flags:" + key + " already exist")
            return
        }
        renders[key] = value
        LogUtils.debug(TAG, "addRender flags:" + key)
    }

    override fun get(key: Int): T? {
        return renders[key]
    }

    override fun contains(key: Int): Boolean {
        return renders.containsKey(key)
    }

    /**
     * Each setter replaces any earlier listener, so only one listener of each kind is kept.
     */
    fun setReleaseListener(listener: (render: T) -> Unit) {
        this.releaseListener = listener
    }

    fun setDisplayStateListener(displayState: ConfigUtil.DisplayStateCallback) {
        displayStateListener = displayState
    }

    fun setFoldListener(listener: (FoldScreenInfo) -> Unit) {
        foldListener = listener
    }

    fun setPowerDisplayListener(powerDisplayEvent: ConfigUtil.PowerDisplayListener) {
        this.powerDisplayListener = powerDisplayEvent
    }

    fun setScreenRotationListener(listener: ConfigUtil.ScreenRotationListener) {
        this.rotationListener = listener
    }

    fun setSurfaceListener(listener: (render: T, message: WallpaperEventMessage, surface: Surface?) -> Unit) {
        this.surfaceListener = listener
    }

    fun setVisibleListener(listener: (render: T, message: WallpaperVisibleMessage) -> Unit) {
        this.visibleListener = listener
    }

    /**
     * Clearing here does not call the release listener, so renderers left from before create are
     * dropped without release. The contains check means a second create does not add a handler
     * twice, which would deliver each message twice.
     */
    fun create() {
        LogUtils.debug(TAG, "create")
        renders.clear()
        synchronized(MessageBus.handlers) {
            // getOrPut creates the handler list for this message type the first time any handler
            // registers for it.
            val handlers = MessageBus.handlers.getOrPut(WallpaperEventMessage::class.java) { ArrayList() }
            if (!handlers.contains(surfaceHandler)) {
                handlers.add(surfaceHandler)
            } else {
                LogUtils.warn("MessageRouter", "Handler already registered: $surfaceHandler")
            }
        }
        synchronized(MessageBus.handlers) {
            val handlers = MessageBus.handlers.getOrPut(WallpaperVisibleMessage::class.java) { ArrayList() }
            if (!handlers.contains(visibleHandler)) {
                handlers.add(visibleHandler)
            } else {
                LogUtils.warn("MessageRouter", "Handler already registered: $visibleHandler")
            }
        }
        // These registrations are undone by the matching unregister calls in flush.
        ConfigUtil.registerFoldStateListener(foldHandler)
        ConfigUtil.registerDisplayStateCallback(displayHandler)
        ConfigUtil.registerPowerDisplayListener(powerHandler)
        ConfigUtil.registerScreenRotationListener(rotationHandler)
    }
}
