/*
 * Immutable visibility event whose flag defaults to 3 and visible to true.
 */
package app.wallpaper.message

data class WallpaperVisibleMessage(val flag: Int = 3, val visible: Boolean = true)
