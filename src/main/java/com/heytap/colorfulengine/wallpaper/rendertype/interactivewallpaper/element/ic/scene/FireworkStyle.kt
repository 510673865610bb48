/*
 * Maps a fireworkStyle attribute string to the algorithm's integer style code. Keys must match
 * exactly, so an unknown key such as "Circle" maps to circle (0).
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene

object FireworkStyle
{
    private const val CIRCLE = 0
    private const val RANDOM = 2
    private const val RANDOM_MULTI = 3
    private const val TRAIL = 1

    fun getValue(key: String): Int {
        val pos =
            when (key) {
                "circle" -> CIRCLE
                "trail" -> TRAIL
                "random" -> RANDOM
                "randomMulti" -> RANDOM_MULTI
                else -> CIRCLE
            }
        return pos
    }
}
