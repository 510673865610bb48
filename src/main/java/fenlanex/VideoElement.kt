/*
 * Plays a list of video sources into an OpenGL external (OES) texture and draws each frame as a
 * textured quad within a sprite scene. prepareShader takes an external texture from the cache,
 * wraps it in a SurfaceTexture, and posts preparePlayer to the main thread. preparePlayer builds a
 * player that decodes into a Surface over that SurfaceTexture, queues the pending sources and
 * starts asynchronous preparation. The frame-available callback sets a flag that draw consumes on
 * the GL thread to latch the newest frame and its transform before drawing. Playlist edits and
 * volume, rate and looping changes are posted to the main handler, while prepare, init and dispose
 * run under the sprite's lock.
 */
package fenlanex

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import app.element.TextureCache
import shader.ShaderProgram
import render.Texture2
import app.render2.TextureQuad
import app.video.VideoItem
import com.oplus.tblplayer.IMediaPlayer
import com.oplus.tblplayer.TBLPlayerManager
import com.oplus.tblplayer.misc.MediaUrl
import effects.EffectsLogger

/**
 * VideoElement
 * 使用TBLPlayer驱动使用
 */
class VideoElement(id: String, width: Float, height: Float, private val context: Context) :
    Sprite(id) {
    // OpenGL渲染结构
    private var quadDrawer: TextureQuad? = null
    /**
     * Kept from prepareShader so that draw and resize can look up the quad's attribute locations
     * later.
     */
    private var shaderProgram: ShaderProgram? = null
    /**
     * Created over the external texture's id; the player writes into a Surface wrapped around it,
     * and updateTexture latches its frames on the GL thread.
     */
    private var surfaceTexture: SurfaceTexture? = null
    private var texture: Texture2? = null

    // 播放属性
    private var surface: Surface? = null
    /**
     * Set to true as soon as prepareAsync is called, not when the player reports readiness, and
     * back to false in releasePlayer; callers that need a usable player also check isPlayable.
     */
    private var prepared = false
    private var looping = false
    /**
     * Starts at 0, so a player built before setVolume runs is given volume 0.
     */
    private var volume: Float = 0f
    /**
     * Index handed to loop, completion and frame listeners; refreshed from the player in the info
     * events and in skipToPlaylistItem.
     */
    private var currentIndex: Int = 0
    /**
     * Written by the SurfaceTexture frame callback and read and cleared by updateTexture during
     * draw.
     */
    private var frameAvailable: Boolean = false
    private var mediaPlayer: IMediaPlayer? = null
    /**
     * Reset when an item completes; the 20003 info event logs the time elapsed since it.
     */
    private var prepareStartTime = 0L
    /**
     * Filled by the video-size callback; draw sizes its quad from these when no override-sized
     * quad exists.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    private var preparedListener: PreparedListener? = null
    private var frameListener: FrameListener? = null
    private var completionListener: CompletionListener? = null
    private var loopListener: LoopListener? = null
    private var playlistListener: PlaylistListener? = null
    private var textureModel: TextureCache? = null
    /**
     * 4x4 texture transform from the SurfaceTexture, passed to the shader as uv_matrix.
     */
    private val transformMatrix = FloatArray(16)
    private var playbackRate = 1f
    /**
     * Last playlist the player reported in event 20008; a newly built player gets it again with
     * the pending sources appended.
     */
    private var playlist: ArrayList<MediaUrl> = arrayListOf()
    /**
     * Sources queued by addSources before a player exists; handed to the player and cleared in
     * preparePlayer.
     */
    private val pendingPlaylist = ArrayList<MediaUrl>()
    /**
     * Player creation and most player mutations are posted here, so they run in posting order on
     * the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // When both are non-zero, prepareShader builds a quad of this size, and resize always
        // passes these values to the superclass.
        widthOverride = width
        heightOverride = height
    }

    companion object {
        private const val TAG = "VideoElement"
    }

    /********************************************  init parameters   *********************************************/

    /**
     * 播放器是否已初始化
     */
    val isPlayerReady: Boolean
        get() = this.prepared

    /**
     * 获取视频总时长
     */
    val duration: Long
        get() = if (isPlayerReady && mediaPlayer != null && mediaPlayer!!.isPlayable) {
            // Reports 0 until the prepared flag is set and the player says it is playable.
            mediaPlayer?.duration ?: 0L
        } else {
            0L
        }

    /********************************************  Interface   *********************************************/

    override fun getRenderType(): RenderType = RenderType.OES

    /**
     * Returns at once while isActive is true, which dispose sets. Otherwise it replaces any
     * earlier SurfaceTexture and posts preparePlayer, which then waits for this lock before
     * building the player.
     */
    override fun prepareShader(program: ShaderProgram, textureModel: TextureCache) {
        synchronized(lock) {
            if (Sprite@ this.isActive) return
            shaderProgram = program
            this.textureModel = textureModel
            texture = textureModel.getExternalTexture(spriteId)
            surfaceTexture?.release()
            // A null texture from the cache throws here.
            surfaceTexture = SurfaceTexture(this.texture!!.textureId)
            mainHandler.post {
                preparePlayer()
            }
            // create new quadDrawer if width and height have been set
            if (this@VideoElement.widthOverride != 0f && this@VideoElement.heightOverride != 0f) {
                // When either override is 0, no quad is built here, and draw later sizes one from
                // the video once its size is known.
                quadDrawer?.dispose()
                quadDrawer = TextureQuad(rotated = false, width = widthOverride, height = heightOverride).apply {
                    setAttributes(program.getAttributeLocation("a_position"), program.getAttributeLocation("a_texCoord"))
                }
            }
        }
    }

    /**
     * Runs on the GL thread each frame. It builds a video-sized quad if none exists, latches the
     * newest decoded frame, and draws with alpha blending. For a visible element, depth testing is
     * off during the draw and restored afterwards. When the element is hidden, blending is
     * disabled but the quad is still drawn.
     */
    override fun draw(shaderProgram: ShaderProgram, textureModel: TextureCache) {
        super.draw(shaderProgram, textureModel)

        // For example, with no overrides and a reported 1920x1080 video, the quad is 1920 by 1080;
        // attributes are set only if prepareShader has stored a program.
        if (quadDrawer == null && (videoWidth != 0 && videoHeight != 0)) {
            quadDrawer = TextureQuad(rotated = false, width = videoWidth.toFloat(), height = videoHeight.toFloat()).apply {
                if (this@VideoElement.shaderProgram != null) {
                    setAttributes(
                        this@VideoElement.shaderProgram!!.getAttributeLocation("a_position"),
                        this@VideoElement.shaderProgram!!.getAttributeLocation("a_texCoord")
                    )
                }
            }
        }
        if (isVisible()) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        } else {
            GLES20.glDisable(GLES20.GL_BLEND)
        }
        // The frame is latched before binding, so the sampled image and uv_matrix belong to the
        // same frame.
        updateTexture()

        shaderProgram.use()
        shaderProgram.setUniformMatrix4("uv_matrix", transformMatrix)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Needs prepareShader to have set the texture first.
        texture!!.bind()
        // Opacity goes to u_alpha and is applied by the SRC_ALPHA / ONE_MINUS_SRC_ALPHA blend set
        // above.
        shaderProgram.setUniformFloat("u_alpha", getOpacity())
        quadDrawer?.draw()
        shaderProgram.unuse()

        if (isVisible()) {
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        }
    }

    /**
     * Ignores the requested size in favour of the override size, and rebuilds the quad only if one
     * already existed.
     */
    override fun resize(width: Int, height: Int) {
        super.resize(this.widthOverride.toInt(), this.heightOverride.toInt())
        quadDrawer?.let { oldDrawer ->
            oldDrawer.dispose()
            quadDrawer = TextureQuad(rotated = false, width = widthOverride, height = heightOverride).apply {
                if (shaderProgram != null) {
                    setAttributes(shaderProgram!!.getAttributeLocation("a_position"), shaderProgram!!.getAttributeLocation("a_texCoord"))
                }
            }
        }
    }

    /**
     * Releases any current player under the lock; the next prepareShader builds a fresh one.
     */
    override fun init() {
        synchronized(lock) {
            releasePlayer()
        }
    }

    /**
     * Pauses only a playing player and keeps it prepared, so onShow can resume it.
     */
    override fun cancelPending() {
        if (isPlayerReady) {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
            }
            EffectsLogger.debug(TAG, "pause")
        }
    }

    /**
     * Frees the Surface, the cached texture, the SurfaceTexture and the quad; the player itself is
     * released only by init or the next preparePlayer. Setting isActive to true makes
     * prepareShader and preparePlayer return early afterwards.
     */
    override fun dispose() {
        synchronized(lock) {
            if (surface != null) {
                surface!!.release()
            }
            surface = null
            textureModel?.releaseTexture(spriteId)
            surfaceTexture?.release()
            surfaceTexture = null
            quadDrawer?.dispose()
            quadDrawer = null
            isAttached = false
            isActive = true
            EffectsLogger.debug(TAG, "$spriteId release~")
        }
    }

    /**
     * Does nothing until the player is playable, so showing during asynchronous preparation does
     * not start playback.
     */
    override fun onShow() {
        if (isPlayerReady && mediaPlayer != null && mediaPlayer!!.isPlayable) {
            mediaPlayer?.start()
            EffectsLogger.debug(TAG, "start")
        }
    }

    /**
     * Pauses whenever the prepared flag is set, whether or not the player is playing.
     */
    override fun onHide() {
        if (isPlayerReady) {
            mediaPlayer?.pause()
            EffectsLogger.debug(TAG, "pause")
        }
    }

    /********************************************  Inner Function   *********************************************/

    private fun updateTexture() {
        // Check and clear: several frames arriving between two draws cause a single
        // updateTexImage, which latches the most recent image.
        if (frameAvailable) {
            frameAvailable = false
            // The matrix is reset first, so if no SurfaceTexture exists it stays identity rather
            // than keeping a stale transform.
            Matrix.setIdentityM(transformMatrix, 0)
            surfaceTexture?.updateTexImage()
            surfaceTexture?.getTransformMatrix(transformMatrix)
        }
    }

    /**
     * Acts only while the prepared flag is set, clearing it before tearing the player down.
     */
    private fun releasePlayer() {
        if (isPlayerReady) {
            EffectsLogger.debug(TAG, "release player in thread: ${Thread.currentThread().name}")
            prepared = false
            mediaPlayer?.setForegroundMode(false)
            mediaPlayer?.reset()
            mediaPlayer?.clearVideoSurface()
            mediaPlayer?.release()
        }
    }

    /**
     * Runs on the main thread from prepareShader's post. Order: release the old player, create
     * one, attach the Surface, apply the cached rate and volume, install callbacks, set the
     * playlist and looping, call prepareAsync, mark as prepared, clear pending sources, then
     * publish the player in mediaPlayer.
     */
    private fun preparePlayer() {
        synchronized(lock) {
            if (this@VideoElement.isActive) return
            releasePlayer()

            TBLPlayerManager.createPlayer(context, 0, 1, 1).let { player ->
                surface = Surface(this.surfaceTexture)
                player.setSurface(surface)
                player.setForegroundMode(true)
                player.isLooping = player.isLooping
                player.setPlaybackRate(playbackRate)
                player.setVolume(volume)
                // Callbacks read the listener fields when each event fires, so listeners set
                // before preparation still take effect.
                player.setOnPreparedListener {
                    this@VideoElement.preparedListener?.onPrepared(player.currentMediaItemIndex)
                }
                player.setOnCompletionListener {
                    // Restarts the timer that the 20003 log reports against.
                    prepareStartTime = System.currentTimeMillis()
                    this@VideoElement.completionListener?.onCompletion(currentIndex)
                }
                player.setOnSeekCompleteListener { }
                // Registered on the SurfaceTexture rather than the player; progress is reported
                // only once the prepared flag is set.
                surfaceTexture?.setOnFrameAvailableListener {
                    frameAvailable = true
                    if (prepared) {
                        frameListener?.onProgress(currentIndex, player.currentPosition, player.duration)
                    }
                }
                player.setOnVideoSizeChangedListener { mp, width, height, sar, rotation ->
                    videoWidth = mp.videoWidth
                    videoHeight = mp.videoHeight
                }
                player.setOnInfoListener { mp, infoId, extra ->
                    when (infoId) {
                        // mark as attached and log how long preparing took
                        20003 -> {
                            // Set here and cleared again by dispose.
                            isAttached = true
                            Log.d(TAG, "prepare time : ${System.currentTimeMillis() - prepareStartTime}")
                        }

                        // an item of the playlist finished
                        20002 -> {
                            if (prepared) {
                                // previousIndex holds the player's index at this event. Loop and
                                // completion callbacks receive the old currentIndex, then
                                // currentIndex takes the new value. For example, if item 0 ends
                                // and the player is on 1: onCompletion(0), onPrepared(1), then
                                // currentIndex = 1.
                                val previousIndex = player.currentMediaItemIndex
                                if (player.isLooping) {
                                    loopListener?.onLoop(currentIndex)
                                } else {
                                    this@VideoElement.completionListener?.onCompletion(currentIndex)
                                    this@VideoElement.preparedListener?.onPrepared(previousIndex)
                                }
                                currentIndex = previousIndex
                            }
                        }

                        // the playlist changed
                        20008 -> {
                            // Copies the player's list into playlist so a later preparePlayer
                            // queues it again, and reports the path of each source's uri.
                            currentIndex = player.currentMediaItemIndex
                            val paths = arrayListOf<String>()
                            if (player.playlist != null) {
                                playlist = player.playlist as ArrayList<MediaUrl>
                                playlist.forEach { item -> paths.add(item.uri.path!!) }
                                playlistListener?.onPlaylist(paths)
                            } else {
                                Log.d(TAG, "playlist update is null ")
                            }
                        }
                    }
                    true
                }
                player.setOnErrorListener { mp, what, extra, description ->
                    true
                }

                // if media empty , replace media
                if (playlist.isNotEmpty()) {
                    // For example, 3 remembered items plus 2 pending give the new player 5; a
                    // first player gets only the pending sources.
                    player.playlist = playlist + pendingPlaylist
                } else {
                    player.playlist = pendingPlaylist
                }
                // Looping is applied after the playlist is in place.
                player.isLooping = looping
                player.prepareAsync()
                // Set before preparation finishes, so isPlayerReady is true while preparation is
                // still running.
                prepared = true
                pendingPlaylist.clear()
                this.mediaPlayer = player
            }
        }
    }

    /**
     * Runs after any earlier posts, including preparePlayer; with no player the safe call yields
     * null and the failure is logged.
     */
    fun movePlaylistItem(fromIndex: Int, toIndex: Int) {
        mainHandler.post {
            if (mediaPlayer?.movePlaylistItem(fromIndex, toIndex) != true) {
                EffectsLogger.debug(TAG, "move data failed")
            }
        }
    }

    /**
     * 播放playlist的指定资源
     */
    fun skipToPlaylistItem(index: Int) {
        // Runs on the caller's thread. A playable player skips then starts; otherwise it starts
        // then skips. currentIndex becomes -1 if no player exists.
        if (isPlayerReady) {
            EffectsLogger.debug(TAG, "PLAYER IS INITIALIZED")
            if (mediaPlayer != null && mediaPlayer!!.isPlayable) {
                EffectsLogger.debug(TAG, "PLAYABLE")
                mediaPlayer?.skipToPlaylistItem(index)
                mediaPlayer?.start()
            } else {
                mediaPlayer?.start()
                mediaPlayer?.skipToPlaylistItem(index)
            }
            currentIndex = mediaPlayer?.currentMediaItemIndex ?: -1
        }
    }

    /**
     * 移除列表资源
     */
    fun removePlaylistItem(index: Int) {
        // Posted like the other playlist edits; a missing player or a false result is logged.
        mainHandler.post {
            if (mediaPlayer?.removePlaylistItem(index) != true) {
                EffectsLogger.debug(TAG, "remove data failed")
            }
        }
    }

    /**
     * 添加资源链接
     */
    fun addSources(items: List<VideoItem>) {
        // Only queues into pendingPlaylist on the caller's thread; sources reach a player at the
        // next preparePlayer, with cipher settings when present.
        items.forEach { source ->
            val srcBuilder = MediaUrl.Builder(source.uri)
            source.cipherData?.apply { srcBuilder.setCipherConfiguration(transformation, key, iv) }
            pendingPlaylist.add(srcBuilder.build())
        }
    }

    /**
     * Builds the source inside the post and inserts it at index on the main thread.
     */
    fun addItem(video: VideoItem, index: Int) {
        mainHandler.post {
            val srcBuilder = MediaUrl.Builder(video.uri)
            video.cipherData?.apply { srcBuilder.setCipherConfiguration(transformation, key, iv) }
            if (mediaPlayer?.addPlaylistItem(index, srcBuilder.build()) != true) {
                EffectsLogger.error(TAG, "add data failed")
            }
        }
    }

    /**
     * The list is built on the caller's thread, handed to the player on the main thread, then
     * cleared after the call.
     */
    fun insertPlaylistItems(sources: List<VideoItem>, index: Int) {
        val mediaList = arrayListOf<MediaUrl>()
        sources.forEach { source ->
            val srcBuilder = MediaUrl.Builder(source.uri)
            source.cipherData?.apply { srcBuilder.setCipherConfiguration(transformation, key, iv) }
            mediaList.add(srcBuilder.build())
        }
        mainHandler.post {
                if (mediaPlayer?.addPlaylistItems(index, mediaList) != true) {
                    EffectsLogger.debug(TAG, "add data failed")
                }
                mediaList.clear()
        }
    }

    /**
     * 是否循环播放
     */
    fun setLooping(looping: Boolean) {
        // The value is cached so a later preparePlayer applies it; it is pushed to a player only
        // while the prepared flag is set.
        mainHandler.post {
            if (prepared) {
                mediaPlayer?.isLooping = looping
            }
            this.looping = looping
        }
    }

    fun setCompletionListener(listener: CompletionListener?) {
        // The listener goes into the field that preparePlayer's callbacks read on each event;
        // once the player is playable it also replaces the player's callback directly.
        completionListener = listener
        if (!isPlayerReady || mediaPlayer == null || !mediaPlayer!!.isPlayable) {
            return
        }
        mediaPlayer?.setOnCompletionListener {
            listener?.onCompletion(currentIndex)
        }
    }

    fun setEmptyListener(listener: EmptyListener?) {
    }

    /**
     * Read in the 20002 handler when the event fires, so it works before or after preparation.
     */
    fun setLoopListener(listener: LoopListener?) {
        loopListener = listener
    }

    /**
     * Before the player is playable, the listener goes to the field read by preparePlayer's
     * callback. After that, it replaces the SurfaceTexture callback directly, without updating the
     * field and without the prepared check.
     */
    fun setFrameListener(listener: FrameListener?) {
        if (!isPlayerReady || mediaPlayer == null || !mediaPlayer!!.isPlayable) {
            frameListener = listener
            return
        }
        surfaceTexture?.setOnFrameAvailableListener {
            frameAvailable = true
            listener?.onProgress(currentIndex, mediaPlayer!!.currentPosition, mediaPlayer!!.duration)
        }
    }

    /**
     * Same split as setFrameListener; a replaced callback reports the player's current index, or 0
     * if there is no player.
     */
    fun setPreparedListener(listener: PreparedListener?) {
        if (!isPlayerReady || mediaPlayer == null || !mediaPlayer!!.isPlayable) {
            preparedListener = listener
            return
        }
        mediaPlayer?.setOnPreparedListener {
            listener?.onPrepared(mediaPlayer?.currentMediaItemIndex ?: 0)
        }
    }

    /**
     * Cached like volume so a player created later starts at this rate.
     */
    fun setPlaybackRate(playbackRate: Float) {
        mainHandler.post {
            if (prepared) {
                mediaPlayer?.setPlaybackRate(playbackRate)
            }
            this.playbackRate = playbackRate
        }
    }

    /**
     * Takes effect only on a playable player; an earlier call is dropped and the empty seek
     * callback from preparePlayer remains.
     */
    fun setSeekCompleteListener(listener: SeekCompleteListener?) {
        if (isPlayerReady && mediaPlayer != null && mediaPlayer!!.isPlayable) {
            mediaPlayer?.setOnSeekCompleteListener {
                listener?.onSeekComplete()
            }
        }
    }

    /**
     * Read when event 20008 fires.
     */
    fun setPlaylistListener(listener: PlaylistListener?) {
        playlistListener = listener
    }

    /**
     * Takes effect only on a playable player, replacing preparePlayer's size callback while still
     * updating videoWidth and videoHeight.
     */
    fun setVideoSizeListener(listener: VideoSizeListener?) {
        if (isPlayerReady && mediaPlayer != null && mediaPlayer!!.isPlayable) {
            mediaPlayer?.setOnVideoSizeChangedListener { mp, width, height, sar, rotation ->
                videoWidth = mp.videoWidth
                videoHeight = mp.videoHeight
                listener?.onVideoSize(videoWidth, videoHeight)
            }
        }
    }

    /**
     * 设置音量
     */
    fun setVolume(volume: Float) {
        // Cached so the next preparePlayer applies it; pushed now only while the prepared flag is
        // set.
        mainHandler.post {
            if (prepared) {
                mediaPlayer?.setVolume(volume)
            }
            this.volume = volume
        }
    }

    /**************************************************   Listener   **********************************************************/

    interface LoopListener {
        /**
         * Receives currentIndex as it was before the 20002 event updated it.
         */
        fun onLoop(index: Int)
    }

    interface FrameListener {
        /**
         * @param index The index in the playlist.
         * @param position The playback position.
         * @param duration The duration of the video.
         */
        fun onProgress(index: Int, position: Long, duration: Long)
    }

    interface CompletionListener {
        /**
         * Called from the player's completion callback and, when not looping, from the 20002
         * event.
         */
        fun onCompletion(index: Int)
    }

    interface SeekCompleteListener {
        fun onSeekComplete()
    }

    interface PlaylistListener {
        /**
         * Holds the path of each source's uri in playlist order.
         */
        fun onPlaylist(newPlaylist: ArrayList<String>)
    }

    interface PreparedListener {
        fun onPrepared(index: Int)
    }

    interface EmptyListener

    interface VideoSizeListener {
        /**
         * Receives the player's videoWidth and videoHeight.
         */
        fun onVideoSize(width: Int, height: Int)
    }
}
