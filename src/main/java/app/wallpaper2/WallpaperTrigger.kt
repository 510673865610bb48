/*
 * Keeps three registries keyed by wallpaper type: lifecycle callbacks, boolean flags and a
 * type-to-type mapping. notifyWallpaperFinish and notifyWallpaperSurface call onCreate and
 * onTerminate on every registered callback. notifyClearSurface sends one WallpaperEventMessage
 * with no surface holder per registry type to the MessageBus handlers for that message class.
 */
package app.wallpaper2

import android.app.Application
import android.content.Context
import android.os.Looper
import app.bus.MessageBus
import app.bus.MessageHandler
import app.common.LogUtils
import app.lifecycle.AppLifecycleCallback
import app.wallpaper.WallpaperTypeRegistry
import app.wallpaper.message.WallpaperEventMessage
import java.util.concurrent.ConcurrentHashMap

object WallpaperTrigger {

    /**
     * Holds one callback per type; registering again for a type replaces the earlier callback.
     */
    private val wallpaperTriggers = ConcurrentHashMap<Int, AppLifecycleCallback>()

    private val booleanFlags = ConcurrentHashMap<Int, Boolean>()

    private val wallpaperTypeMap = HashMap<Int, Int>()

    @JvmStatic
    fun clearWallpaperTypeMap() {
        wallpaperTypeMap.clear()
    }

    @JvmStatic
    fun getMappedWallpaperType(wallpaperType: Int): Int {
        // Falls back to the given type: with 2 mapped to 5, type 2 gives 5 and type 3 gives 3.
        return wallpaperTypeMap[wallpaperType] ?: wallpaperType
    }

    @JvmStatic
    fun getWallpaperTypeMap(): HashMap<Int, Int> {
        // Returns the live map, so changes made by callers affect later lookups.
        return wallpaperTypeMap
    }

    @JvmStatic
    fun getBooleanFlag(wallpaperType: Int): Boolean {
        // A type with no stored flag reads as false.
        return booleanFlags[wallpaperType] ?: false
    }

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun notifyClearSurface(context: Context) {
        LogUtils.debug("WallpaperTrigger", "notifyClearSurface")
        for (wallpaperType in WallpaperTypeRegistry.getTypes()) {
            val message = WallpaperEventMessage(wallpaperType, surfaceHolder = null)
            val isValidMessage = WallpaperEventMessage::class.java.isInstance(message)
            if (!isValidMessage) {
                LogUtils.warn("MessageRouter", "Invalid message type: " + WallpaperEventMessage::class.java.name)
            }
            if (isValidMessage) {
                LogUtils.debug("MessageRouter", "route [sender: WallpaperTrigger, message: $message]")
                // On the main thread the handlers are called directly, otherwise the dispatch is posted there
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // Handlers are looked up by the message class while holding the
                    // MessageBus.handlers lock; if there is no list for that class, nothing
                    // handles the message.
                    synchronized(MessageBus.handlers) {
                        val handlers = MessageBus.handlers[WallpaperEventMessage::class.java]
                        if (handlers != null) {
                            for (handler in handlers) {
                                (handler as MessageHandler<WallpaperEventMessage>).handle(message)
                            }
                        }
                    }
                    // Skips the posting path below, so the handlers run only once for this type.
                    continue
                }
                // The posted block looks the handlers up only when it runs on the main thread, so
                // handlers registered in between receive the message.
                MessageBus.mainHandler.post {
                    synchronized(MessageBus.handlers) {
                        val handlers = MessageBus.handlers[WallpaperEventMessage::class.java]
                        if (handlers != null) {
                            for (handler in handlers) {
                                (handler as MessageHandler<WallpaperEventMessage>).handle(message)
                            }
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    fun notifyWallpaperFinish(application: Application) {
        LogUtils.debug("WallpaperTrigger", "notifyWallpaperFinish")
        for (trigger in wallpaperTriggers.values) {
            // Every registered callback gets onCreate with the given application. Iterating over
            // the concurrent map does not throw if callbacks are registered or removed meanwhile.
            trigger.onCreate(application)
        }
    }

    @JvmStatic
    fun notifyWallpaperSurface(application: Application) {
        LogUtils.debug("WallpaperTrigger", "notifyWallpaperSurface")
        for (trigger in wallpaperTriggers.values) {
            trigger.onTerminate(application)
        }
    }

    @JvmStatic
    fun registerWallpaperTrigger(wallpaperType: Int, wallpaperTrigger: AppLifecycleCallback) {
        LogUtils.debug("WallpaperTrigger", "register:$wallpaperType")
        wallpaperTriggers[wallpaperType] = wallpaperTrigger
    }

    @JvmStatic
    fun removeWallpaperTypeMapping(wallpaperType: Int) {
        wallpaperTypeMap.remove(wallpaperType)
    }

    @JvmStatic
    fun putWallpaperTypeMapping(wallpaperType: Int, mappedType: Int) {
        wallpaperTypeMap[wallpaperType] = mappedType
    }

    @JvmStatic
    fun putBooleanFlag(wallpaperType: Int, value: Boolean) {
        booleanFlags[wallpaperType] = value
    }

    @JvmStatic
    fun unregisterWallpaperTrigger(wallpaperType: Int) {
        LogUtils.debug("WallpaperTrigger", "unregister:$wallpaperType")
        wallpaperTriggers.remove(wallpaperType)
    }
}
