/*
 * Holds an optional Bundle together with a mutable list of WallpaperInfo objects.
 */
package app.bundle

import android.os.Bundle
import com.heytap.colorfulengine.lifecycle.model.WallpaperInfo

data class BundleInfo(
    var bundle: Bundle? = null,
    var wallpaperInfos: ArrayList<WallpaperInfo> = ArrayList()
)
