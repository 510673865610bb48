/*
 * Holds a list of wallpaper entries, empty when none is given.
 */
package com.heytap.colorfulengine.lifecycle.model

import androidx.annotation.Keep
import java.util.ArrayList

@Keep
data class ColorfulEngineInfo(val wallpaperInfo: ArrayList<WallpaperInfo> = arrayListOf())
