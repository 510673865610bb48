/*
 * Keeps the latest surface event for each surface name in a concurrent map, so a later message
 * with the same name replaces the earlier one.
 */
package app.wallpaper2

import app.common.LogUtils
import app.wallpaper.message.SurfaceEventMessage
import java.util.concurrent.ConcurrentHashMap

object SurfaceCacheManager {
    private val surfaceCaches = ConcurrentHashMap<String, SurfaceEventMessage>()

    @JvmStatic
    fun addSurfaceCache(surfaceEventMessage: SurfaceEventMessage) {
        LogUtils.debug("SurfaceCacheManager", "addSurfaceCache: $surfaceEventMessage")
        surfaceCaches[surfaceEventMessage.surfaceName] = surfaceEventMessage
    }

    @JvmStatic
    fun clearSurfaceCache() {
        LogUtils.debug("SurfaceCacheManager", "clearSurfaceCache")
        surfaceCaches.clear()
    }

    @JvmStatic
    fun getAllSurfaceCache(): Map<String, SurfaceEventMessage> {
        LogUtils.debug("SurfaceCacheManager", "getAllSurfaceCache")
        // Hands back the live map rather than a copy, so later adds and clears show through it.
        return surfaceCaches
    }
}
