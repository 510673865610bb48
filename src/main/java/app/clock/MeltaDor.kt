package app.clock

import android.app.Application
import app.clockframe.render.ClockFrameRenderConfig
import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import video4.VideoRenderer2

/**
 * One clock-frame render as ClockFrameRenderManager keeps it: scene and screen changes, config
 * updates, and the video renderer that takes its surface.
 */
interface MeltaDor {
    val videoRenderer: VideoRenderer2

    fun hide()

    fun show()

    fun onSceneChange(sceneInfo: SceneInfo)

    fun updateConfig(application: Application, renderConfig: ClockFrameRenderConfig)

    fun release()
}
