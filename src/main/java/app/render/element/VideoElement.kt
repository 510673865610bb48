/*
 * Builds a muted playlist video element in two phases. The constructor only prepares a builder
 * with the items, looping and listeners; create() must then be called from a coroutine to build
 * the content, attach a playlist listener and register with the scene manager. On the first
 * index-change callback, setup finishes on the main thread: transform, alpha, scale and duration
 * are applied, and playback starts if autoPlay is set. pause mutes and cancels pending work, while
 * resume shows the content again.
 */
package app.render.element

import fenlanex.FenlaNexElement2
import fenlanex.ElementBuilder2
import app.scene3.SceneManager
import app.util2.LogUtils
import app.video.VideoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VideoElement(
    sceneManager: SceneManager,
    src: List<String>,
    x: Float,
    y: Float,
    rotation: Float,
    looping: Boolean,
    val autoPlay: Boolean,
    val preparedListener: FenlaNexElement2.OnIndexChangeListener?,
    frameListener: FenlaNexElement2.OnFrameProgressListener?,
    completeListener: FenlaNexElement2.OnPlayCompleteListener?
) : SceneElement<FenlaNexElement2>(
    sceneManager
) {
    var name = ""
    var videoBuilder: ElementBuilder2.FenlaNexElementBuilder? = null
    var prepared = false
    /**
     * Content length truncated to Int; it stays 0 until the first prepared callback has run.
     */
    var duration = 0
    /**
     * Replaced as a whole by PreloadListListener whenever the player reports a changed playlist.
     */
    var resourceList = ArrayList<String>()

    init {
        isLoaded = false
        // Only the first source is kept as path; an empty list throws here.
        path = src[0]
        val videoItem = arrayListOf<VideoItem>()
        for (item in src) {
            videoItem.add(VideoItem(item))
        }
        // Built muted, at volume 0.
        this.videoBuilder = ElementBuilder2.FenlaNexElementBuilder()
            .withElementId("video${createTime}")
            .withItems(videoItem)
            .withLooping(looping)
            .withVolume(0f)
            .withIndexChangeListener(object : FenlaNexElement2.OnIndexChangeListener {
                override fun onIndexChanged(index: Int) {
                    LogUtils.logInfo("视频 onprepared:${index}")
                    // Only the first prepared callback sets the element up
                    if (isLoaded) return
                    isLoaded = true
                    // prepared becomes true only after transform, alpha and duration are applied,
                    // so code reading prepared sees a positioned element.
                    GlobalScope.launch(Dispatchers.Main) {
                        preparedListener?.run { this.onIndexChanged(index) }
                        applyRotation(getRotation())
                        setPosition(x, y)
                        setAlpha(getAlpha())
                        applyScale()
                        prepared = true
                        duration = getContent()?.getDuration()!!.toInt()
                        if (autoPlay) getContent()?.onShow()
                    }
                }
            })
        if (frameListener != null) videoBuilder?.withFrameListener(frameListener)
        if (completeListener != null) videoBuilder?.withCompletionListener(completeListener)
        // These are stored now and applied again in the prepared callback, because content only
        // exists after create() runs.
        this.x = x
        this.y = y
        setRotation(rotation)
        LogUtils.logInfo("load video=${src}")
    }


    /**
     * Single-source form that wraps src in a one-item list and defaults to the origin, no
     * rotation, looping and autoplay.
     */
    constructor(
        sceneManager: SceneManager, src: String, x: Float = 0f, y: Float = 0f, rotation: Float = 0f,
        looping: Boolean = true, autoPlay: Boolean = true,
        preparedListener: FenlaNexElement2.OnIndexChangeListener? = null,
        frameListener: FenlaNexElement2.OnFrameProgressListener? = null,
        completeListener: FenlaNexElement2.OnPlayCompleteListener? = null
    ) : this(
        sceneManager,
        listOf(src),
        x,
        y,
        rotation,
        looping,
        autoPlay,
        preparedListener,
        frameListener,
        completeListener
    )


    suspend fun create(): VideoElement {
        // If the element was deleted before this coroutine ran, no content is built and nothing is
        // registered.
        if (isDeleted) {
            LogUtils.logInfo("场景,视频已销毁才进线程创建,返回${path}")
            return this
        }
        setContent(videoBuilder?.run {
            buildAsync(sceneManager?.context!!)
        })

        getContent()?.setPlaylistListener(PreloadListListener())
        sceneManager?.addElement(this)
        return this
    }

    inner class PreloadListListener : FenlaNexElement2.OnPlaylistChangedListener {
        override fun onPlaylistChanged(list: ArrayList<String>) {
            LogUtils.logInfo("预加载修改资源列表回调:${list}")
            resourceList = list
        }
    }

    override fun delete() {
        LogUtils.logInfo("基类删除视频:${path}")
        // The video is hidden before the base class deletion runs.
        setAlpha(0f)
        super.delete()
    }

    override fun pause() {
        // Volume goes to 0, matching the builder's initial volume; resume does not raise it.
        getContent()?.setVolume(0f)
        getContent()?.cancelPending()
    }

    override fun resume() {
        getContent()?.onShow()
    }

}
