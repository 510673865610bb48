/*
 * Holds the live photo wallpaper state for a lock screen and a desktop. Most values are
 * PrefLiveData entries backed by one private SharedPreferences file; a few are MutableLiveData
 * values kept only in memory. The restore, attach and getRenderConfig methods each pass their work
 * to a single LivePhotoViewModelEditor, handing it this instance so it can read and write the
 * fields.
 */
package app.livephoto

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.common.LogUtils
import app.storage.PrefLiveData
import com.heytap.colorfulengine.video.model.LiveRetrieverData
import com.heytap.colorfulengine.wallpaper.livephoto.model.EngineWallpaperInfo
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.EisInfo
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.MatrixContentInfo
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.OLiveData
import video.render.config.VideoRenderConfig
import video.render.config.WallpaperMatrixParam2

class LivePhotoViewModel(private val application: Application) : AndroidViewModel(application) {
    /**
     * The lazy delegate defers opening the file, but the PrefLiveData initializers below read
     * prefs during construction. So in practice the file is opened when the view model is built.
     * MODE_PRIVATE keeps it to this app.
     */
    private val prefs: SharedPreferences by lazy {
        application.applicationContext.getSharedPreferences(
            "sp_live_photo_wallpaper",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Belongs to this instance; all three public methods go through it.
     */
    private val editor = LivePhotoViewModelEditor()
    
    // Basic settings
    val engineWallpaperInfo = PrefLiveData(
        prefs, "engine_wallpaper_info", EngineWallpaperInfo()
    )
    val wallpaperServiceName = PrefLiveData(prefs, "wallpaper_service_name", "")
    val cacheDirPath = PrefLiveData(prefs, "cache_dir_path", "")
    val shareThumbnailPath = PrefLiveData(prefs, "share_thumbnail_path", "")
    
    // Lock screen settings
    val unlockDesktopShow = PrefLiveData(prefs, "unlock_desktop_show", true)
    /**
     * Has no preference key, so it starts as true on every construction whatever unlockDesktopShow
     * holds on disk.
     */
    val unlockDesktopShowLive = MutableLiveData(true)
    val unlockVideoPath = PrefLiveData(prefs, "unlock_video_path", "")
    val unlockMatrix = PrefLiveData(prefs, "unlock_matrix", "")
    /**
     * Held in memory next to the string stored under unlock_matrix. It starts from these fixed
     * values rather than from the stored string.
     */
    val unlockMatrixLive = MutableLiveData(
        WallpaperMatrixParam2(1f, 0f, 0f)
    )
    /**
     * Object-typed entries pass their class along with the default, while string and boolean
     * entries pass only the default.
     */
    val unlockMatrixContent = PrefLiveData(
        prefs, "unlock_matrix_content", MatrixContentInfo(), MatrixContentInfo::class.java
    )
    val unlockShouldFovEffect = PrefLiveData(prefs, "unlock_should_fov_effect", true)
    /**
     * The effect type is kept as a string, with "0" as its default, not as a number.
     */
    val unlockFovEffectType = PrefLiveData(prefs, "unlock_fov_effect_type", "0")
    val unlockEisInfo = PrefLiveData(prefs, "unlock_eis_info", "")
    val unlockEisInfoLive = MutableLiveData(
        EisInfo()
    )
    val unlockOlive = PrefLiveData(prefs, "unlock_olive", OLiveData(), OLiveData::class.java)
    val unlockRetriever = PrefLiveData(
        prefs, "unlock_retriever", LiveRetrieverData(), LiveRetrieverData::class.java
    )
    val unlockImagePath = PrefLiveData(prefs, "unlock_image_path", "")
    val unlockShowLive = MutableLiveData(true)

    // Desktop settings
    val desktopVideoPath = PrefLiveData(prefs, "desktop_video_path", "")
    /**
     * Each desktop entry mirrors an unlock entry with a desktop_ key prefix. The desktop has no
     * counterpart to unlockDesktopShow, unlockDesktopShowLive or unlockShowLive.
     */
    val desktopMatrix = PrefLiveData(prefs, "desktop_matrix", "")
    val desktopMatrixLive = MutableLiveData(
        WallpaperMatrixParam2(1f, 0f, 0f)
    )
    val desktopMatrixContent = PrefLiveData(
        prefs, "desktop_matrix_content", MatrixContentInfo(), MatrixContentInfo::class.java
    )
    val desktopShouldFovEffect = PrefLiveData(prefs, "desktop_should_fov_effect", true)
    val desktopFovEffectType = PrefLiveData(prefs, "desktop_fov_effect_type", "0")
    val desktopEisInfo = PrefLiveData(prefs, "desktop_eis_info", "")
    val desktopEisInfoLive = MutableLiveData(
        EisInfo()
    )
    val desktopOlive = PrefLiveData(prefs, "desktop_olive", OLiveData(), OLiveData::class.java)
    val desktopRetriever = PrefLiveData(
        prefs, "desktop_retriever", LiveRetrieverData(), LiveRetrieverData::class.java
    )
    val desktopImagePath = PrefLiveData(prefs, "desktop_image_path", "")

    /**
     * Returns this through apply, so the call can be chained after construction or restore.
     */
    fun attach(context: Context) = this.apply {
        editor.refreshEisAndMatrix(context, this)
    }

    /**
     * Gives the editor the same preferences file that backs the fields above.
     */
    fun restore(context: Context, bundle: Bundle): LivePhotoViewModel {
        // Passes this view model so the editor can write the restored values into its fields.
        editor.edit(context, prefs, bundle, this)
        return this
    }

    /**
     * Builds from the view model passed in, which need not be this one, using this instance's
     * editor.
     */
    fun getRenderConfig(viewModel: LivePhotoViewModel): ArrayList<VideoRenderConfig> {
        val renderConfigList = editor.buildConfigs(viewModel)
        // Logs the whole list's string form at debug level before returning it unchanged.
        LogUtils.debug(TAG, "getLivePhotoRenderConfig: $renderConfigList")
        return renderConfigList
    }

    companion object {
        private const val TAG = "LivePhotoViewModel"
    }
}
