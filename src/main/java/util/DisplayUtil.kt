package util

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display

/**
 * Display sizes for the UI-engine wallpapers, in pixels.
 */
object DisplayUtil {
    /** The full size of the default display, system bars included, in its current rotation. */
    @JvmStatic
    fun getDisplaySize(context: Context): Point {
        val point = Point()
        val displayManager = context.getSystemService(DisplayManager::class.java)
        displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.getRealSize(point)
        return point
    }

    /** The same size as [getDisplaySize]; callers turn it to portrait themselves. */
    @JvmStatic
    fun getScreenSize(context: Context): Point = getDisplaySize(context)
}
