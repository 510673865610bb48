package contract

import android.app.Application
import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import screeninfo.FoldScreenInfo
import video.playback.PlaybackController
import video.render.config.VideoRenderConfig

/**
 * One live-photo video on one wallpaper flag, as VideoRenderManager keeps it.
 */
interface VideoDisplay {
    val playerController: PlaybackController

    fun onDisplayOff()

    fun onFoldStateChange(foldScreenInfo: FoldScreenInfo)

    fun onSceneChange(sceneInfo: SceneInfo)

    fun onVisibleChange(visible: Boolean)

    fun rebuild(application: Application, renderConfig: VideoRenderConfig)

    fun onPowerDisplayEvent(eventType: Int)
}
