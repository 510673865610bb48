/*
 * Holds wallpaper metadata whose engine payload stays untyped until a caller decodes it into a
 * class it chooses.
 */
package com.heytap.colorfulengine.lifecycle.model

import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
data class WallpaperInfo(
    var flag: Int = 3,
    var description: String? = "",
    var templateType: String? = "",
    var engineWallpaperInfo: Any? = "",
) {
    fun <T> decodeEngineWallpaperInfo(classOfT: Class<T>): T? {
        // Round-tripping through JSON lets any payload shape, such as a generic map, fill
        // classOfT's fields.
        val jsonWallpaperInfo = Gson().toJson(engineWallpaperInfo)
        return Gson().fromJson(jsonWallpaperInfo, classOfT)
    }
}
