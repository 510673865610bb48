/*
 * Maps a fireworkColorType attribute string to the algorithm's integer color-type code. Keys must
 * match exactly, including case, so an unknown key such as "Dual" falls back to single (0).
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene

object FireworkColorType {
    private const val DUAL = 1
    private const val DUAL_RANDOM = 5
    private const val MULTI = 3
    private const val MULTI_RANDOM = 4
    private const val RANDOM = 2
    private const val SINGLE = 0

    fun getValue(key: String): Int {
        val pos = when (key) {
            "single" -> SINGLE
            "dual" -> DUAL
            "random" -> RANDOM
            "multi" -> MULTI
            "multiRandom" -> MULTI_RANDOM
            "dualRandom" -> DUAL_RANDOM
            else -> SINGLE
        }
        return pos
    }
}
