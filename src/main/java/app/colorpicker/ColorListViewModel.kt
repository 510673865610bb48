/*
 * Builds and caches two lists of WidgetColorEntity from integer-array resources. One holds solid
 * colours (colorType 1) and one holds start/end pairs (colorType 2), each with its hue and
 * lightness stored in defaultH and defaultL. Each list is filled on its first call and the same
 * mutable list is returned after that.
 */
package app.colorpicker

import android.content.Context
import androidx.lifecycle.ViewModel

class ColorListViewModel(private val context: Context) : ViewModel() {

    companion object

    /**
     * 缓存默认颜色列表
     */
    private val defaultList = mutableListOf<WidgetColorEntity>()
    /**
     * 缓存预制颜色列表
     */
    private val specialList = mutableListOf<WidgetColorEntity>()

    /**
     * 加载预制颜色
     */
    fun loadSpecialColors(startRes: Int, endRes: Int): List<WidgetColorEntity> {
        // Filled only while empty, so a later call with different resource ids still returns the
        // first result.
        if (specialList.isEmpty()) {
            val startColor = context.resources.getIntArray(startRes)
            val endColor = context.resources.getIntArray(endRes)
            val change: Int = 2
            // endColor is read with startColor's indices, so the end array must be at least as
            // long as the start array or this throws.
            for (i in startColor.indices) {
                val entity = WidgetColorEntity()
                entity.startColor = startColor[i]
                entity.endColor = endColor[i]
                entity.colorType = change
                val hsl = startColor[i].toHsl()
                entity.defaultL = hsl[2]
                entity.defaultH = hsl[0]
                // Indices 10 and up are flagged special, and ColorAdapter then draws them from
                // startColor alone.
                if (i > 9) {
                    entity.isSpecial = true
                }
                specialList.add(entity)
            }
        }
        return specialList
    }

    /**
     * 加载默认颜色
     * @param middleIndex seekbar居中的段数
     */
    fun loadDefaultColors(arrayRes: Int, middleIndex: Int): List<WidgetColorEntity> {
        if (defaultList.isEmpty()) {
            // 从资源数组读取默认颜色
            val color = context.resources.getIntArray(arrayRes)
            val changeWay: Int = 1
            for (i in color.indices) {
                val entity = WidgetColorEntity()
                entity.color = color[i]
                entity.colorType = changeWay
                val hsl = color[i].toHsl()
                entity.defaultL = hsl[2]
                entity.defaultH = hsl[0]
                entity.middleIndex = middleIndex
                entity.progress = middleIndex
                defaultList.add(entity)
            }
        }
        return defaultList
    }
}
