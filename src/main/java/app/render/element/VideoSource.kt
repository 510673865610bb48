package app.render.element

/**
 * 视频源
 */
class VideoSource(
    private val videoElement: VideoElement2,
    private val src: String,
    callback: VideoCallback? = null,
) {

    // 构造时传入的回调不会被保存，这里始终返回 null
    val callback: VideoCallback?
        get() = null

    /**
     * Marker interface with no members; any implementing object can be passed as callback.
     */
    /** Fired when the player nears or reaches the end of this source; the source keeps no callback to notify. */
    fun callback() = Unit

    interface VideoCallback

}
