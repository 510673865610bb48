/*
 * Mutable wallpaper event carrying flag, description, optional SurfaceHolder, size, visibility,
 * scene and fold flags; every property has a default (1080x2400, scene -1), so senders set only
 * what changes.
 */
package app.wallpaper.message

import android.view.SurfaceHolder

data class WallpaperEventMessage(var flag: Int = 0,
                                 var description: String = "",
                                 var surfaceHolder: SurfaceHolder? = null,
                                 var width: Int = 1080,
                                 var height: Int = 2400,
                                 var visible: Boolean = false,
                                 var currentScene: Int = -1,
                                 var isFoldDevice: Boolean = false,
                                 var isFoldSmallScreen: Boolean = false)
