package app.wallpaper

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The wallpaper flags that have a live engine, the scene that is showing (-1 before the first
 * scene), and the flag mappings of other screens (flag to isLargeScreen and the mapped flag).
 */
object WallpaperTypeRegistry {
    private val types = CopyOnWriteArrayList<Int>()
    private var currentType = -1

    @JvmStatic
    val typeMap = ConcurrentHashMap<Int, Pair<Boolean, Int>>()

    @JvmStatic
    fun currentType(): Int = currentType

    @JvmStatic
    fun setCurrentType(type: Int) {
        currentType = type
    }

    @JvmStatic
    fun getTypes(): List<Int> = types

    @JvmStatic
    fun addType(type: Int) {
        types.addIfAbsent(type)
    }

    @JvmStatic
    fun removeType(type: Int) {
        types.remove(type)
    }
}
