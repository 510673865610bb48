/*
 * Manages a video playlist element. The constructor turns each source path into a VideoItem,
 * optionally carrying cipher data, and configures a builder with prepared, frame and completion
 * listeners; the playable content exists only after the suspending create() builds it. From then
 * on, the player reports its playlist through VideoResourceListener, which keeps preloadList and
 * preloadPending in step with it. Add, move, remove and play calls look paths up in these lists to
 * get playlist indices, so they succeed only for paths the player has already reported. Progress
 * near the end of an item and completion of an item both trigger the VideoSource mapped to that
 * item's path.
 */
package app.render.element

import fenlanex.ElementBuilder2
import fenlanex.VideoElement
import app.config.GameConfig
import app.scene3.SceneManager
import app.util2.LogUtils
import android.text.TextUtils
import app.video.VideoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VideoElement2(
    sceneManager: SceneManager,
    src: List<String>,
    x: Float = 0f,
    y: Float = 0f,
    angle: Float = 0f,
    loop: Boolean = true,
    autoPlay: Boolean = true,
    prepareCallback: VideoElement.PreparedListener? = null,
    progressCallback: VideoElement.FrameListener? = null,
    completeCallback: VideoElement.CompletionListener? = null
) : SceneElement<VideoElement>(sceneManager) {


    val tag = "XVideoElement"
    private var duration: Int = 0//视频时长
    private var prepared: Boolean = false//视频是否准备好
    /**
     * Replaced wholesale by VideoResourceListener with the player's list, so indices into it are
     * the player's playlist indices.
     */
    var preloadList = ArrayList<String>()//当前已预加载的列表
    /**
     * A mutable copy of the same list, exposed as curPreloadList. removeVideoAt and removeVideo
     * edit it directly, so it reflects local removals.
     */
    private var preloadPending = mutableListOf<String>()//当前预加载的列表
    private var playing: Boolean = false//是否播放中
    /**
     * Keyed only by the constructor's source paths. Paths added later through addVideo or
     * addVideos get no entry, so the frame and completion callbacks skip them.
     */
    val itemMap = mutableMapOf<String, VideoSource>()
    private var currentPath = ""
    val autoPlay: Boolean
    val curPreloadList get() = preloadPending
    val prepareListener: VideoElement.PreparedListener?
    val progressListener: VideoElement.FrameListener?
    val completeListener: VideoElement.CompletionListener?
    private var player: ElementBuilder2.VideoElementBuilder? = null

    init {
        this.prepareListener = prepareCallback
        this.progressListener = progressCallback
        this.completeListener = completeCallback
        isLoaded = false
        // src must be non-empty, because src[0] throws on an empty list.
        path = src[0]
        var resources = arrayListOf<VideoItem>()

        for (item in src) {
            resources.add(buildVideoItem(item))
            itemMap[item] = VideoSource(this, item)
        }

        player = ElementBuilder2.VideoElementBuilder()
            .withElementId("video$createTime")
            .withVideoSources(resources)
            .withLooping(loop)
            .withSize(GameConfig.designWidth(), GameConfig.designHeight())
            .withVolume(0f)
            .withPreparedListener(object : VideoElement.PreparedListener {
                override fun onPrepared(duration: Int) {
                    LogUtils.logTagged(
                        tag, "视频 onprepared:$duration,${sceneManager.sceneConfig?.isFirstScene},${sceneManager.sceneConfig?.isDestroyed},${sceneManager.isDestroyed}"
                    )
                    playing = false
                    // Only the first prepared callback does the setup; later ones only reset
                    // playing to false.
                    if (isLoaded) return

                    isLoaded = true
                    // Runs on the main dispatcher. It reapplies the stored rotation, position,
                    // alpha and scale to the content built by create(), reads the duration from
                    // it, and then starts display when autoPlay is set.
                    GlobalScope.launch(Dispatchers.Main) {
                        this@VideoElement2.prepareListener?.onPrepared(duration)
                        applyRotation(getRotation())
                        setPosition(x, y)
                        setAlpha(getAlpha())
                        applyScale()
                        setPrepared(true)
                        setDuration(content?.duration!!.toInt())
                        if (autoPlay) {
                            content?.onShow()
                        }
                    }
                }
            })
        player?.withFrameListener(object : VideoElement.FrameListener {
            override fun onProgress(index: Int, remaining: Long, timeDurationMs: Long) {
                this@VideoElement2.progressListener?.onProgress(
                    index, remaining, timeDurationMs
                )
                val path = getPathByIndex(index)
                // remaining is the playback position (FrameListener passes position, duration):
                // with timeDurationMs 10000 and a threshold of 1500, the source callback fires on
                // each progress tick once the position is past 8500.
                if (remaining > (timeDurationMs - GameConfig.preloadThreshold())) {
                    itemMap[path]?.callback()
                }
            }
        })
        player?.withCompletionListener(object : VideoElement.CompletionListener {
            override fun onCompletion(index: Int) {
                this@VideoElement2.completeListener?.onCompletion(index)
                // Completion also triggers the source callback, so the callback is reached at
                // completion even when no progress tick crossed the threshold.
                val path = getPathByIndex(index)
                itemMap[path]?.callback()
            }

        })
        // Position and rotation are only stored here; they reach the content in the prepared
        // callback.
        this.x = x
        this.y = y
        setRotation(angle)
        this.autoPlay = autoPlay
        LogUtils.logTagged(tag, "load video=$src")
    }


    private fun addVideo(src: String, dstPath: String): Boolean {
        LogUtils.logTagged(tag, "增加视频:$src 到 $dstPath")
        // Logging is turned off for this check, since a source that is not yet listed is the
        // normal case here.
        if (containsVideo(src, false)) {
            //源视频已在预加载列表中，则改为移动到目标视频之后
            LogUtils.logTagged(tag, "video extis add source change move")
            return moveVideo(src, dstPath)
        }
        //判断目标视频是否可以添加
        if (!containsVideo(dstPath)) {
            return false
        }
        // The new item goes right after the target. With preloadList [a, b, c] and dstPath b, it
        // is inserted at index 2.
        content?.addItem(
            buildVideoItem(src), preloadList.indexOf(dstPath) + 1
        )
        return true
    }

    private fun buildVideoItem(path: String): VideoItem {
        LogUtils.logInfoTagged(
            logTag,
            "getVideoItem:$path"
        )
        // 未配置凭证时只按路径创建
        if (TextUtils.isEmpty(sceneManager!!.aesKey)) {
            return VideoItem(path)
        }
        val credential = VideoItem.CipherData(
            sceneManager!!.cipherTransformation,
            sceneManager!!.aesKey,
            sceneManager!!.aesIv
        )
        return VideoItem(path, credential)
    }

    /**
     * 添加播放列表
     * @param pathList 要添加的视频路径列表，按顺序依次添加到目标视频后面
     * @param dstPath 目标视频路径，新添加的视频将按顺序紧接在该视频之后
     * @return 是否添加成功
     */
    fun addVideos(pathList: List<String>, dstPath: String): Boolean {
        LogUtils.logTagged(tag, "增加视频:$pathList 到 $dstPath")
        if (!containsVideo(dstPath)) {
            //判断目标视频是否可以添加
            return false
        }
        // A single path goes through addVideo, which turns an already-listed path into a move. The
        // batch branch below instead skips paths that are already listed.
        if (pathList.size == 1) {
            return addVideo(pathList[0], dstPath)
        }
        val items = arrayListOf<VideoItem>()
        // With an empty pathList the batch is empty, but the method still returns true.
        for (item in pathList) {
            if (preloadList.contains(item)) continue
            items.add(buildVideoItem(item))
        }
        // The whole batch lands after dstPath in the given order. For example, [x, y] added after
        // b in [a, b, c] starts at index 2.
        content?.insertPlaylistItems(items, 1 + preloadList.indexOf(dstPath))
        return true
    }

    suspend fun create(): VideoElement2 {
        // An element deleted before create() runs skips building, so content stays null and the
        // element is never added to the scene.
        if (isDeleted) {
            LogUtils.logTagged(this.logTag, "场景,视频已销毁才进线程创建,返回" + path)
            return this
        }
        content = player?.buildAsync(sceneManager?.context!!)
        content?.setPlaylistListener(VideoResourceListener(this))
        sceneManager?.addElement(this)
        return this
    }

    /**
     * 将视频移动到目标视频之后
     * @param fromPath 将要移动的视频
     * @param toPath 目标视频
     * @return 是否移动成功
     */
    fun moveVideo(fromPath: String, toPath: String): Boolean {
        LogUtils.logTagged(tag, "移动视频:$fromPath to $toPath")
        if (fromPath == toPath) {
            return false
        }
        if (!containsVideo(fromPath) || !containsVideo(toPath)) {
            return false
        }

        // dstIndex is the slot right after toPath. Moving a after c in [a, b, c, d] gives src 0
        // and dst 3; removing a shifts c left, so the target becomes 2 and the result is [b, c, a,
        // d]. Moving d after a gives src 3 and dst 1, producing [a, d, b, c].
        val dstIndex = preloadList.indexOf(toPath) + 1
        val srcIndex = preloadList.indexOf(fromPath)
        // Equal indices mean fromPath already sits right after toPath, so nothing moves but the
        // call still counts as a success.
        if (srcIndex == dstIndex) {
            return true
        }

        if (srcIndex > dstIndex) {
            content?.movePlaylistItem(srcIndex, dstIndex)
        } else {
            content?.movePlaylistItem(srcIndex, dstIndex - 1)
        }
        return true
    }


    fun getPathByIndex(index: Int): String {
        // An out-of-range index is logged and yields an empty path rather than throwing.
        if (index >= 0 && index < preloadList.size) {
            return preloadList[index]
        }
        LogUtils.logTagged(tag, "video not found index:$index")
        return ""
    }

    /**
     * 判断是否存在视频资源
     * @param path 视频资源路径
     * @return 视频资源是否存在
     */
    fun containsVideo(path: String, isPrint: Boolean = true): Boolean {
        if (!preloadList.contains(path)) {
            if (isPrint) LogUtils.logTagged(tag, "预加载列表里没有这个视频:$path")
            return false
        }
        return true
    }


    /**
     * 尝试播放视频
     * @param path 视频资源路径
     * @param loop 是否循环播放，false 则会播完当前视频
     */
    fun playVideo(path: String, loop: Boolean = true): Boolean {
        if (!containsVideo(path)) {
            return false
        }
        content?.setLooping(loop)
        this@VideoElement2.content?.skipToPlaylistItem(preloadList.indexOf(path))
        // playing is set to true here and reset to false by each prepared callback.
        playing = true
        LogUtils.logTagged(tag, "play video : $path")
        return true
    }

    override fun delete() {
        LogUtils.logTagged(tag, "基类删除视频:$path")
        setAlpha(0f)
        super.delete()
    }


    /**
     * 尝试切换视频
     * @param path 要播放的视频路径
     * @param loop 是否循环播放
     * @return 是否切换成功
     */
    fun tryPlayVideo(path: String, loop: Boolean): Boolean {
        if (!containsVideo(path)) {
            return false
        }
        // The return value is ignored, because playVideo can fail only on the same containsVideo
        // check that already passed above.
        playVideo(path, loop)
        return true
    }

    // 移除顺序
    fun removeVideoAt(index: Int) {
        // Negative indices are ignored. The player item is removed first, and preloadPending is
        // trimmed only when the index is within its size; otherwise the mismatch is logged.
        if (index > -1) {
            LogUtils.logTagged(tag, "移除视频序号$index")
            content?.removePlaylistItem(index)
            if (index < preloadPending.size) {
                preloadPending.removeAt(index)
            } else {
                LogUtils.logDebugTagged(
                    logTag,
                    "invalid index : $index, curPreloadList.size: ${preloadPending.size} "
                )
            }
        }
    }

    /**
     * 移除视频资源
     * @param path 视频资源路径
     */
    fun removeVideo(path: String) {
        LogUtils.logTagged(tag, "移除视频$path")
        // The index comes from preloadPending rather than preloadList, so it reflects earlier
        // local removals.
        val index: Int = preloadPending.indexOf(path)
        if (index > -1) {
            content?.removePlaylistItem(index)
            preloadPending.removeAt(index)
        }
    }

    fun setPrepared(prepared: Boolean) {
        this.prepared = prepared
    }

    fun setDuration(duration: Int) {
        this.duration = duration
    }

    /**
     * 设置循环
     * @param loop 是否循环播放
     */
    fun setLooping(loop: Boolean) {
        LogUtils.logInfoTagged(this.logTag, "setLooping=$loop")
        content?.setLooping(loop)
    }

    /**
     * 设置循环
     * @param loop 是否循环播放
     */
    fun setLoop(loop: Boolean) {
        setLooping(loop)
    }

    fun setPlaying(playing: Boolean) {
        this.playing = playing
    }

    class VideoResourceListener(
        private val videoElement: VideoElement2
    ) : VideoElement.PlaylistListener {

        override fun onPlaylist(list: ArrayList<String>) {
            LogUtils.logTagged(
                videoElement.tag, "预加载修改资源列表回调:$list,${videoElement.sceneManager?.sceneConfig?.isFirstScene}," + "${videoElement.sceneManager?.sceneConfig?.isDestroyed},${videoElement.sceneManager?.isDestroyed}"
            )
            // preloadList takes the player's list reference, while preloadPending is refilled as a
            // separate copy that local removals can edit.
            videoElement.preloadList = list
            videoElement.curPreloadList.clear()
            videoElement.curPreloadList.addAll(list)
        }
    }

    fun setVideoEventListener(listener: VideoElement.LoopListener) {
        // Before create() builds content, the listener is attached to the builder instead.
        if (content != null) {
            content?.setLoopListener(listener)
        } else {
            player?.withLoopListener(listener)
        }
    }

    override fun pause() {
        // Pausing mutes the content and cancels its pending work; resume only calls onShow.
        content?.setVolume(0f)
        content?.cancelPending()
    }

    override fun resume() {
        content?.onShow()
    }

}
