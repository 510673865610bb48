package video.config

// 视频配置
data class VideoConfig(
    val videoPath: String = "",             //原始视频文件路径
    val isLivePhoto: Boolean = false,       // 是否是LivePhoto
    val isOneMirror: Boolean = true
)
