/*
 * Records a texture path for each integer key and tells registered listeners when a path changes
 * or when all paths are cleared. Paths sit in a concurrent map. Listeners sit in a plain list, are
 * added at most once by equality, and are called in registration order.
 */
package app.wallpaper2

import app.common.LogUtils
import java.util.concurrent.ConcurrentHashMap

object WallpaperComputeColors {

    private val computeColorsTextures = ConcurrentHashMap<Int, String>()

    private val listeners = ArrayList<ComputeColorsListener>()

    @JvmStatic
    fun addOnComputeColorsChangeListener(listener: ComputeColorsListener) {
        LogUtils.debug("WallpaperComputeColors", "addOnComputeColorsChangeListener: listener=$listener")
        if (listeners.contains(listener)) {
            LogUtils.warn("WallpaperComputeColors", "addOnComputeColorsChangeListener: listener=$listener already exists")
            return
        }
        listeners.add(listener)
    }


    @JvmStatic
    fun clearComputeColorsTexture() {
        LogUtils.debug("WallpaperComputeColors", "clearComputeColorsTexture")
        // A listener that does not override onComputeColorsCleared gets the empty default.
        computeColorsTextures.clear()
        for (listener in listeners) {
            listener.onComputeColorsCleared()
        }
    }

    @JvmStatic
    fun getComputeColorsTexture(wallpaperType: Int): String? {
        LogUtils.debug("WallpaperComputeColors", "getComputeColorsTexture: wallpaperType=$wallpaperType")
        // Returns null when nothing has been stored under that key.
        return computeColorsTextures[wallpaperType]
    }

    @JvmStatic
    fun removeOnComputeColorsChangeListener(listener: ComputeColorsListener) {
        LogUtils.debug("WallpaperComputeColors", "removeOnComputeColorsChangeListener: listener=$listener")
        // Removing an unknown listener only logs a warning.
        if (!listeners.contains(listener)) {
            LogUtils.warn("WallpaperComputeColors", "removeOnComputeColorsChangeListener: listener=$listener not exists")
            return
        }
        listeners.remove(listener)
    }

    @JvmStatic
    fun setComputeColorsTexture(wallpaperFlags: Int, texturePath: String) {
        // An empty path is neither stored nor announced.
        if (texturePath.isEmpty()) {
            LogUtils.warn("WallpaperComputeColors", "setComputeColorsTexture: wallpaperFlags=$wallpaperFlags, texturePath is empty")
            return
        }
        val oldPath = computeColorsTextures.put(wallpaperFlags, texturePath)
        // put returns the previous path, so repeating the same path notifies nobody. A first set
        // (old path null) or a new path notifies every listener.
        if (oldPath == texturePath) {
            return
        }
        LogUtils.debug("WallpaperComputeColors", "setComputeColorsTexture: wallpaperFlags=$wallpaperFlags, oldPath=$oldPath, newPath=$texturePath")
        for (listener in listeners) {
            listener.onComputeColorsTextureChanged(wallpaperFlags, texturePath)
        }
    }

    interface ComputeColorsListener {
        fun onComputeColorsTextureChanged(wallpaperFlags: Int, texturePath: String)
        fun onComputeColorsCleared() {
        }
    }
}
