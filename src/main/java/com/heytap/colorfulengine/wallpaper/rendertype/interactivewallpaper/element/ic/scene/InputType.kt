/*
 * Maps a text key to an input mode id: "touch" gives 1, while "random" and any other key give 0.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.scene

object InputType {
    private const val RANDOM = 0

    private const val TOUCH = 1

    fun getValue(key: String) = when (key) {
        "random" -> {
            RANDOM
        }
        "touch" -> {
            TOUCH
        }
        else -> {
            RANDOM
        }

    }
}
