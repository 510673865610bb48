/*
 * Immutable event holding an integer flag, surface name and optional Surface.
 */
package app.wallpaper.message

import android.view.Surface

data class SurfaceEventMessage(val flag: Int = 0, val surfaceName: String = "", val surface: Surface? = null) {

}
