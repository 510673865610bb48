package video.render.config

import coe.CoeOptions
import com.heytap.colorfulengine.video.model.LiveRetrieverData
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.EisInfo
import com.oplus.tblplayer.config.PlayerConfiguration

/**
 * 视频渲染配置
 */
data class VideoRenderConfig constructor(
    var flag: Int,
    val description: String,
    val coeOptions: CoeOptions,
    val cozPath: String,
    val coeRenderFps: Int,

    // player
    val videoPath: String,
    val liveRetrieverData: LiveRetrieverData,
    val playerConfiguration: PlayerConfiguration,
    val videoPlayStartTime: Long = 0,
    val videoPlayEndTime: Long = 0L,
    val microOffset: Long = 0L,
    val length: Long = 0L,
    var enableCoverAnim: Boolean = true,
    val coverPath: String? = null,
    val eisInfo: EisInfo? = null,
    val effectsKeys: List<String>? = null,
    val isMuting: Boolean = true,
    val isLooping: Boolean = false,
    val playbackRate: Float = 1.0f,
    
    // animation
    var enableMatrixAnim: Boolean = false,
    
    // 小屏动画参数（默认为 null）
    var defaultMatrixParam: WallpaperMatrixParam2? = null,
    var unlockMatrixParam: WallpaperMatrixParam2? = null,
    var desktopMatrixParam: WallpaperMatrixParam2? = null,
    
    // 横屏动画参数（默认为 null）
    var landDefaultMatrixParam: WallpaperMatrixParam2? = null,
    var landUnlockMatrixParam: WallpaperMatrixParam2? = null,
    var landDesktopMatrixParam: WallpaperMatrixParam2? = null,
    
    val depthFieldCoverPath: String = "",
    val depthField: Boolean = false,
    var isSmallScreen: Boolean = true,
    
    val isLandScreen: Boolean = false,
    val colorTransferType: Int = 1
)
