/*
 * Plays a list of videos into an external OpenGL texture and draws that texture as a quad during
 * the sprite render pass. prepareShader takes an external texture from the cache, wraps it in a
 * SurfaceTexture and posts createPlayer to the main thread. createPlayer gives the player a
 * Surface over that SurfaceTexture and hands it the playlist. Each draw latches the newest decoded
 * frame and passes the frame's transform to the shader as uv_matrix. Volume, rate and looping are
 * kept in fields so that a player created later starts with them, and the listener fields are read
 * by the player's callbacks.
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
import com.oplus.tblplayer.IMediaPlayer
import com.oplus.tblplayer.TBLPlayerManager
import com.oplus.tblplayer.misc.MediaUrl
import effects.EffectsLogger
import app.render2.TextureQuad
import app.element.TextureCache
import shader.ShaderProgram
import render.Texture2
import app.video.VideoItem

/**
 * 透明视频元素：通过 TBLPlayer 把视频播放到外部纹理上并绘制
 */
class FenlaNexElement2(
    id: String, width: Float, height: Float, private val context: Context
) : Sprite(id) {

    /*
    光栅化状态参数
     */
    private var textureModel: TextureCache? = null
    /**
     * External texture looked up in the cache by getTextureKey(); its id backs surfaceTexture, and
     * dispose hands it back to the cache under the same key.
     */
    private var textureHandle: Texture2? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var program: ShaderProgram? = null
    private var surface: Surface? = null
    private var quad: TextureQuad? = null
    /**
     * Column-major 4x4 buffer reused on every frame: reset to identity, then overwritten with the
     * SurfaceTexture transform.
     */
    private val uvMatrix = FloatArray(16)
    /**
     * Set only when a video completes; the prepare-time log subtracts it from the current time.
     */
    private var prepareStartTime = 0L
    /**
     * Filled in by the video-size callbacks; draw uses both to build a quad when none exists.
     */
    private var videoHeight = 0
    private var videoWidth = 0
    /**
     * True from the end of createPlayer until releasePlayer; isPlayerActive returns it, and the
     * player-facing methods check it before touching player.
     */
    private var playerCreated = false
    /**
     * Replaced by the player's own playlist when it reports a playlist change; createPlayer
     * prefers it over pendingUrls when it is not empty.
     */
    private var mediaUrls: ArrayList<MediaUrl> = ArrayList()
    /**
     * Collects the items from setPlaylist until createPlayer passes them to the player and clears
     * the list.
     */
    private var pendingUrls: ArrayList<MediaUrl> = ArrayList()

    /*
    监听设置
     */
    private var volume = 0f //视频静音
    private var playbackRate = 1f //视频倍速
    private var looping = false //是否循环播放
    /**
     * Playlist index as last reported by the player's info events, starting at 0; completion and
     * frame callbacks report this value.
     */
    private var currentIndex = 0
    private var playlistListener: OnPlaylistChangedListener? = null
    private var indexListener: OnIndexChangeListener? = null
    private var completionListener: OnPlayCompleteListener? = null
    private var frameListener: OnFrameProgressListener? = null
    private var seekDoneListener: OnSeekDoneListener? = null
    private var videoSizeListener: OnVideoSizeListener? = null

    /**
     * Player creation and the rate, volume and looping setters are posted through this handler so
     * that those player calls run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var player: IMediaPlayer? = null

    init {
        setElementWidth(width)
        setElementHeight(height)
    }

    /**
     * The order matters: the SurfaceTexture wraps the external texture's id, and createPlayer
     * wraps the SurfaceTexture in a Surface, so both must exist before the posted createPlayer
     * runs, which is always after this method returns.
     */
    override fun prepareShader(program: ShaderProgram, textureModel: TextureCache) {
        synchronized(getLock()) {
            this.program = program
            this.textureModel = textureModel
            this.textureHandle = textureModel.getExternalTexture(getTextureKey())
            this.surfaceTexture = SurfaceTexture(this.textureHandle!!.textureId)
            mainHandler.post { createPlayer() }
            // A zero width or height skips the quad here; draw builds one from the video size once
            // the player reports it.
            if (getElementWidth() != 0f && getElementHeight() != 0f) {
                // Frees the previous quad when prepareShader runs again.
                quad?.dispose()
                quad = TextureQuad(false, getElementWidth(), getElementHeight()).apply {
                    // The program must declare a_position and a_texCoord attributes for the quad
                    // to feed them.
                    setAttributes(
                        program.getAttribLocation("a_position"), program.getAttribLocation("a_texCoord")
                    )
                }
            }
        }
    }

    override fun resize(newWidth: Int, newHeight: Int) {
        // The super call gets the element's own width and height rather than newWidth and
        // newHeight.
        super.resize(getElementWidth().toInt(), getElementHeight().toInt())
        // A quad is rebuilt only if one already exists; if program is still null, the new quad's
        // attributes are left unset.
        quad?.let {
            it.dispose()
            quad = TextureQuad(false, getElementWidth(), getElementHeight()).apply {
                this@FenlaNexElement2.program?.let { shader ->
                    setAttributes(
                        shader.getAttribLocation("a_position"), shader.getAttribLocation("a_texCoord")
                    )
                }
            }
        }
    }

    override fun draw(shaderProgram: ShaderProgram, textureModel: TextureCache) {
        super.draw(shaderProgram, textureModel)
        // Fallback quad once the video size is known: half the video width by the full height, so
        // a 1080x1920 video gives a 540 by 1920 quad.
        if (quad == null && videoWidth != 0 && videoHeight != 0) {
            quad = TextureQuad(false, videoWidth * 0.5f, videoHeight * 1f).apply {
                this@FenlaNexElement2.program?.let { shader ->
                    setAttributes(
                        shader.getAttribLocation("a_position"), shader.getAttribLocation("a_texCoord")
                    )
                }
            }
        }

        // With blending on, depth testing is turned off and source-alpha-over blending is used;
        // both are put back after the quad is drawn.
        if (isBlendEnabled()) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        } else {
            GLES20.glDisable(GLES20.GL_BLEND)
        }

        // Starting from identity means the shader still gets a usable matrix when surfaceTexture
        // is null.
        Matrix.setIdentityM(uvMatrix, 0)
        // updateTexImage latches the newest frame into the external texture and needs the GL
        // context current on this thread; the transform read next belongs to that frame.
        surfaceTexture?.updateTexImage()
        surfaceTexture?.getTransformMatrix(uvMatrix)
        shaderProgram.bind()
        shaderProgram.setUniformMatrix("uv_matrix", uvMatrix)

        // The external texture is bound on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        textureHandle!!.bind()

        // Element alpha goes to the shader as u_alpha.
        shaderProgram.setUniformFloat("u_alpha", getAlpha())
        quad?.draw()

        shaderProgram.unbind()

        // Restores a fixed state, blend off and depth test on, whatever state was there before
        // draw.
        if (isBlendEnabled()) {
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        }
    }

    override fun init() {
        // Nothing: prepareShader sets up the texture and the player
    }

    override fun onShow() {
        // Starts the player only when it exists and reports itself playable.
        if (isPlayerActive()) {
            player?.let {
                if (it.isPlayable()) {
                    it.start()
                    EffectsLogger.debug("FenlaNexElement", "start")
                }
            }
        }
    }

    override fun onHide() {
        // Stops the player only if it was created.
        if (isPlayerActive()) {
            player?.stop()
            EffectsLogger.debug("FenlaNexElement", "stop")
        }
    }

    override fun cancelPending() {
        // Pauses only while the player is actually playing.
        if (isPlayerActive()) {
            player?.let {
                if (it.isPlaying()) {
                    it.pause()
                    EffectsLogger.debug("FenlaNexElement", "pause")
                }
            }
        }
    }

    override fun release() {
        // The lock is the one createPlayer holds, so releasing the player cannot interleave with
        // building it.
        synchronized(getLock()) {
            releasePlayer()
        }
    }

    override fun dispose() {
        // Frees the Surface, the cached texture, the SurfaceTexture and the quad. The disposed
        // flag makes a createPlayer that is still queued return without building a player. The
        // player itself is released by release, not here.
        synchronized(getLock()) {
            surface?.let {
                it.release()
            }
            surface = null
            textureModel?.releaseTexture(getTextureKey())
            surfaceTexture?.release()
            surfaceTexture = null
            quad?.dispose()
            quad = null
            setContentReady(false)
            setDisposed(true)
        }
    }

    private fun releasePlayer() {
        if (isPlayerActive()) {
            // Leaves foreground mode, resets, detaches the surface and releases, in that order,
            // then clears playerCreated so the guarded methods skip the player.
            player?.setForegroundMode(false)
            player?.reset()
            player?.clearVideoSurface()
            player?.release()
            playerCreated = false
        }
    }

    fun getDuration(): Long {
        // Returns 0 when there is no player or it is not yet playable; otherwise returns the
        // player's own duration value.
        if (isPlayerActive()) {
            player?.let {
                if (it.isPlayable()) {
                    return it.getDuration()
                }
            }
        }
        return 0
    }

    private fun createPlayer() {
        synchronized(getLock()) {
            // prepareShader posts this call, so the element may already be disposed by the time it
            // runs.
            if (isDisposed()) return
            val mediaPlayer = TBLPlayerManager.createPlayer(context, 0, 1, 1)
            // Frames decoded to this Surface land in the external texture that draw samples.
            surface = Surface(surfaceTexture)
            mediaPlayer.setSurface(surface)
            mediaPlayer.setForegroundMode(true)
            // Applies the looping, rate and volume values stored by the setters before the player
            // existed.
            mediaPlayer.setLooping(looping)
            mediaPlayer.setPlaybackRate(playbackRate)
            mediaPlayer.setVolume(volume)
            mediaPlayer.setOnPreparedListener {
                indexListener?.onIndexChanged(mediaPlayer.getCurrentMediaItemIndex())
            }
            mediaPlayer.setOnCompletionListener {
                // Stamps the time used by the prepare-time log, then reports the index that just
                // finished.
                prepareStartTime = System.currentTimeMillis()
                completionListener?.onPlayComplete(currentIndex)
            }
            mediaPlayer.setOnSeekCompleteListener { seekDoneListener?.onSeekDone() }
            // Reports the current index, position and duration each time a new frame reaches the
            // SurfaceTexture.
            surfaceTexture?.setOnFrameAvailableListener {
                mediaUrls.size
                frameListener?.onFrameProgress(
                    currentIndex, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()
                )
            }
            // Stores the reported size so draw can build its fallback quad, then tells the size
            // listener.
            mediaPlayer.setOnVideoSizeChangedListener { mp, _, _, _, _ ->
                videoWidth = mp.getVideoWidth()
                videoHeight = mp.getVideoHeight()
                videoSizeListener?.onVideoSize(videoWidth, videoHeight)
            }
            // Three info codes are acted on and all others are ignored; returning true marks each
            // event as handled.
            mediaPlayer.setOnInfoListener { _, what, _ ->
                if (what == 20003) {
                    // Marks the element's content as ready to show.
                    setContentReady(true)
                    Log.d(
                        "FenlaNexElement",
                        "prepare time : ${System.currentTimeMillis() - prepareStartTime}"
                    )
                }
                // The index listener hears of this event only when the player is not looping;
                // currentIndex is updated either way.
                if (what == 20002) {
                    if (!mediaPlayer.isLooping()) {
                        indexListener?.onIndexChanged(mediaPlayer.getCurrentMediaItemIndex())
                    }
                    currentIndex = mediaPlayer.getCurrentMediaItemIndex()
                }
                if (what == 20008) {
                    currentIndex = mediaPlayer.getCurrentMediaItemIndex()
                    //playlist
                    val paths = ArrayList<String>()
                    // Takes the player's playlist as the new mediaUrls and reports the path of
                    // each URI; the path!! throws for a URI that has no path.
                    mediaUrls = mediaPlayer.getPlaylist() as ArrayList<MediaUrl>
                    for (url in mediaUrls) {
                        val path = url.getUri().path!!
                        paths.add(path)
                    }
                    playlistListener?.onPlaylistChanged(paths)
                }
                true
            }
            // Errors are consumed by returning true, with no other action.
            mediaPlayer.setOnErrorListener { _, _, _, _ ->
                true
            }
            // A rebuilt player keeps the playlist last reported by the player; a first player gets
            // the items gathered by setPlaylist.
            mediaPlayer.setPlaylist(
                if (mediaUrls.isNotEmpty()) mediaUrls else pendingUrls
            )
            mediaPlayer.prepareAsync()
            // Flags are set only after prepareAsync has been requested, so isPlayerActive stays
            // false while the player is being set up.
            playerCreated = true
            pendingUrls.clear()
            player = mediaPlayer
        }
    }

    /**
     * 是否初始化 解码器
     */
    fun isPlayerActive(): Boolean {
        return playerCreated
    }

    /**
     * 设置视频列表
     */
    fun setPlaylist(videoItems: List<VideoItem>) {
        // Each item becomes a MediaUrl; items with cipher data also get its transformation, key
        // and iv. Items are appended, so calling this twice queues both lists.
        for (item in videoItems) {
            val builder = MediaUrl.Builder(item.uri)
            item.cipherData?.let {
                builder.setCipherConfiguration(it.transformation, it.key, it.iv)
            }
            pendingUrls.add(builder.build())
        }
    }

    /**
     * 设置 视频播放完成 监听器
     */
    fun setCompletionListener(listener: OnPlayCompleteListener?) {
        // The field is always stored; a playable player also gets a new completion callback, which
        // reports the index but does not stamp prepareStartTime.
        completionListener = listener
        if (isPlayerActive()) {
            player?.let {
                if (it.isPlayable()) {
                    it.setOnCompletionListener {
                        listener?.onPlayComplete(currentIndex)
                    }
                }
            }
        }
    }

    /**
     * 设置 播放进度 监听器
     */
    fun setFrameListener(listener: OnFrameProgressListener?) {
        // With a playable player, the SurfaceTexture frame callback is replaced with one that
        // calls this listener.
        frameListener = listener
        if (isPlayerActive()) {
            player?.let {
                if (it.isPlayable()) {
                    surfaceTexture?.setOnFrameAvailableListener {
                        listener?.onFrameProgress(
                            currentIndex,
                            player!!.getCurrentPosition(),
                            player!!.getDuration()
                        )
                    }
                }
            }
        }
    }

    /**
     * 设置 列表改变 监听器
     */
    fun setPlaylistListener(listener: OnPlaylistChangedListener?) {
        // Read only when the player reports a playlist change.
        this.playlistListener = listener
    }

    /**
     * 设置 索引改变 监听器
     */
    fun setIndexListener(listener: OnIndexChangeListener?) {
        // With a playable player, its prepared callback is swapped for one that calls this
        // listener; in every case the field is updated.
        if (isPlayerActive()) {
            player?.let {
                if (it.isPlayable()) {
                    it.setOnPreparedListener {
                        listener?.onIndexChanged(player?.currentMediaItemIndex ?: 0)
                    }
                    indexListener = listener
                    return
                }
            }
        }
        indexListener = listener
    }

    /**
     * 设置 视频尺寸 监听器
     */
    fun setVideoSizeListener(listener: OnVideoSizeListener?) {
        // With a playable player, the size callback is replaced; it still stores the size for
        // draw.
        videoSizeListener = listener
        if (isPlayerActive()) {
            player?.let {
                if (it.isPlayable()) {
                    it.setOnVideoSizeChangedListener { mp, _, _, _, _ ->
                        videoWidth = mp.getVideoWidth()
                        videoHeight = mp.getVideoHeight()
                        listener?.onVideoSize(videoWidth, videoHeight)
                    }
                }
            }
        }
    }

    /**
     * 设置 信息 监听器（空实现）
     */
    fun setInfoListener(listener: OnPlayerInfoListener?) {
    }

    /**
     * 设置 状态 监听器（空实现）
     */
    fun setStateListener(listener: OnPlayerStateListener?) {
    }

    /**
     * 设置 拖动完成 监听器
     */
    fun setSeekDoneListener(listener: OnSeekDoneListener?) {
        // With a playable player, its seek-complete callback is replaced with one that calls this
        // listener.
        seekDoneListener = listener
        if (isPlayerActive()) {
            player?.let {
                if (it.isPlayable()) {
                    it.setOnSeekCompleteListener {
                        listener?.onSeekDone()
                    }
                }
            }
        }
    }

    /**
     * 设置 播放倍速
     */
    fun setPlaybackRate(rate: Float) {
        // Posted, so both the player call and the stored value change on the main looper, in the
        // order the setters were called.
        mainHandler.post {
            if (isPlayerActive()) {
                player?.setPlaybackRate(rate)
            }
            playbackRate = rate
        }
    }

    /**
     * 设置 静音效果
     */
    fun setVolume(volume: Float) {
        mainHandler.post {
            if (isPlayerActive()) {
                player?.setVolume(volume)
            }
            this.volume = volume
        }
    }

    /**
     * 设置 循环播放
     */
    fun setLooping(isLoop: Boolean) {
        mainHandler.post {
            if (isPlayerActive()) {
                player?.setLooping(isLoop)
            }
            looping = isLoop
        }
    }


    /**
     * Marker interfaces with no methods, accepted by the setters that do nothing.
     */
    interface OnPlayerStateListener

    interface OnPlayerInfoListener

    /**
     * 视频播放完成 监听器
     */
    interface OnPlayCompleteListener {
        fun onPlayComplete(index: Int)
    }

    fun interface OnSeekDoneListener {
        fun onSeekDone()
    }

    fun interface OnVideoSizeListener {
        fun onVideoSize(width: Int, height: Int)
    }

    fun interface OnPlaylistChangedListener {
        fun onPlaylistChanged(paths: ArrayList<String>)
    }

    fun interface OnIndexChangeListener {
        fun onIndexChanged(index: Int)
    }

    fun interface OnFrameProgressListener {
        fun onFrameProgress(index: Int, position: Long, duration: Long)
    }

    companion object {
        /** Tells [listener] that [player]'s video finished, with the playlist index it was at. */
        @JvmStatic
        fun notifyPlayComplete(listener: OnPlayCompleteListener?, player: FenlaNexElement2, mediaPlayer: IMediaPlayer) {
            // Reports the element's current playlist index to the listener.
            listener?.onPlayComplete(player.currentIndex)
        }

        /** Records the new video size on [player] and tells [listener]. */
        @JvmStatic
        fun notifyVideoSize(
            player: FenlaNexElement2, listener: OnVideoSizeListener?, mediaPlayer: IMediaPlayer,
            width: Int, height: Int, rotationDegrees: Int, pixelRatio: Float
        ) {
            // Stores the given width and height on the element, which draw then uses for its
            // fallback quad, and forwards them to the listener.
            player.videoWidth = width
            player.videoHeight = height
            listener?.onVideoSize(width, height)
        }
    }

    /**
     * Tells the renderer which kind of element this is.
     */
    override fun getRenderType(): RenderType {
        return RenderType.FENLANEX
    }
}
